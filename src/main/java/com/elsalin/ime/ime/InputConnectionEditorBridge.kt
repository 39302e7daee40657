/*
 * Forwards each composer editing call to whatever InputConnection the supplier returns at that
 * moment, so no connection is ever cached here. A missing connection or any thrown Throwable comes
 * back as false for edit operations and null for text reads, so callers see failure as a plain
 * return value.
 */
package com.elsalin.ime.ime

import android.view.inputmethod.InputConnection

/**
 * [ComposerEditorBridge] backed by an [InputConnection] host supplier.
 *
 * Safe for use when the IME receives null when no connection is active.
 */
class InputConnectionEditorBridge(
    private val connectionProvider: () -> InputConnection?,
) : ComposerEditorBridge {
    /**
     * The provider is asked again on every call, so a begin and its matching end can reach
     * different connections if the host switches them in between.
     */
    override fun beginBatchEdit(): Boolean = runSafely { connectionProvider()?.beginBatchEdit() ?: false }
    override fun endBatchEdit(): Boolean = runSafely { connectionProvider()?.endBatchEdit() ?: false }

    override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean =
        runSafely { connectionProvider()?.setComposingText(text, newCursorPosition) ?: false }

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean =
        runSafely { connectionProvider()?.commitText(text, newCursorPosition) ?: false }

    override fun finishComposingText(): Boolean =
        runSafely { connectionProvider()?.finishComposingText() ?: false }

    override fun setComposingRegion(start: Int, end: Int): Boolean =
        runSafely { connectionProvider()?.setComposingRegion(start, end) ?: false }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
        runSafely { connectionProvider()?.deleteSurroundingText(beforeLength, afterLength) ?: false }

    override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence? =
        runSafelyValue { connectionProvider()?.getTextBeforeCursor(n, flags) }

    /**
     * Catches Throwable rather than just Exception, so even Errors from the host become false.
     */
    private inline fun runSafely(block: () -> Boolean): Boolean = try {
        block()
    } catch (_: Throwable) {
        false
    }

    private inline fun runSafelyValue(block: () -> CharSequence?): CharSequence? = try {
        block()
    } catch (_: Throwable) {
        null
    }
}
