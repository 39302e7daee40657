/*
 * Forwards each JevDraftEditorTarget call to an Android InputConnection. Any exception becomes
 * false or an empty string, so callers never see a throw.
 */
package com.elsalin.ime.ime.jev

import android.view.inputmethod.InputConnection

class InputConnectionDraftTarget(
    private val ic: InputConnection,
) : JevDraftEditorTarget {
    override fun beginBatchEdit(): Boolean = runCatching { ic.beginBatchEdit() }.getOrDefault(false)

    override fun endBatchEdit(): Boolean = runCatching { ic.endBatchEdit() }.getOrDefault(false)

    override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean =
        runCatching { ic.setComposingText(text, newCursorPosition) }.getOrDefault(false)

    override fun finishComposingText(): Boolean =
        runCatching { ic.finishComposingText() }.getOrDefault(false)

    override fun getTextBeforeCursor(maxChars: Int): String =
        runCatching { ic.getTextBeforeCursor(maxChars, 0)?.toString() ?: "" }.getOrDefault("")

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
        runCatching { ic.deleteSurroundingText(beforeLength, afterLength) }.getOrDefault(false)
}
