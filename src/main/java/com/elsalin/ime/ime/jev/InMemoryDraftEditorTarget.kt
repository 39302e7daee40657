/*
 * Keeps editor text in memory as a committed prefix followed by a composing string, so
 * JevDraftEditorTarget users can run without a real input connection. The cursor is always at the
 * end of the combined text, batch-edit calls do nothing, and every method returns true.
 */
package com.elsalin.ime.ime.jev

/**
 * 在内存中模拟的草稿编辑目标。
 *
 * `simulateAutoCommitQuirk` 为 true 时，设置组合文本会直接追加到已提交前缀。
 */
class InMemoryDraftEditorTarget(
    initialPrefixText: String = "",
    private val simulateAutoCommitQuirk: Boolean = false,
) : JevDraftEditorTarget {
    private val committedPrefix = StringBuilder(initialPrefixText)
    var composingText: String = ""
        private set

    fun getFullEditorText(): String = committedPrefix.toString() + composingText

    fun getBufferText(): String = getFullEditorText()

    /**
     * Composing text starts right after the prefix; -1 means there is none.
     */
    fun getComposingStart(): Int = if (composingText.isEmpty()) -1 else committedPrefix.length

    override fun beginBatchEdit(): Boolean = true

    override fun endBatchEdit(): Boolean = true

    override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
        val s = text.toString()
        // Quirk mode commits the text at once, so composingText stays empty and getComposingStart
        // returns -1.
        if (simulateAutoCommitQuirk) {
            committedPrefix.append(s)
            composingText = ""
        } else {
            composingText = s
        }
        return true
    }

    override fun finishComposingText(): Boolean {
        if (composingText.isNotEmpty()) {
            committedPrefix.append(composingText)
            composingText = ""
        }
        return true
    }

    override fun getTextBeforeCursor(maxChars: Int): String {
        val all = getFullEditorText()
        return if (all.length <= maxChars) all else all.takeLast(maxChars)
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (beforeLength <= 0) return true
        // Only the prefix is trimmed, and composing text and afterLength are ignored: for example,
        // prefix "abc" with beforeLength 5 becomes empty.
        val n = beforeLength.coerceAtMost(committedPrefix.length)
        if (n > 0) {
            committedPrefix.delete(committedPrefix.length - n, committedPrefix.length)
        }
        return true
    }
}
