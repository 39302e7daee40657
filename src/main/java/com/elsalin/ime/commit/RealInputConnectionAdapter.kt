package com.elsalin.ime.commit

import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

/**
 * 把 [AndroidCommitExecutor] 的 `EditorBatchConnection` 介面對到真實 InputConnection。
 */
class RealInputConnectionAdapter(private val ic: InputConnection) : EditorBatchConnection {

    override fun beginBatchEdit(): Boolean = ic.beginBatchEdit()

    override fun endBatchEdit(): Boolean = ic.endBatchEdit()

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean =
        ic.commitText(text, newCursorPosition)

    /**
     * 走 `getExtractedText(ExtractedTextRequest(), 0)` 取 selectionStart：
     * 無 extracted text 或 selectionStart 為負時回 null。
     */
    override fun getExtractedSelectionStart(): Int? = try {
        // A negative selectionStart maps to null, so callers never receive a negative offset as a
        // real position. A default ExtractedTextRequest is used only to read the selection.
        ic.getExtractedText(ExtractedTextRequest(), 0)?.takeIf { it.selectionStart >= 0 }?.selectionStart
    } catch (_: Throwable) {
        // Hosts may throw during extraction; treat it as an unknown position instead of crashing.
        null
    }

    override fun setSelection(start: Int, end: Int): Boolean = ic.setSelection(start, end)

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
        ic.deleteSurroundingText(beforeLength, afterLength)

    override fun sendDpadLeftKeyEvent() {
        // Down and up are sent together so the host sees one complete press per call. The executor
        // repeats this call once per code point.
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
    }
}
