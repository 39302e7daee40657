package com.elsalin.ime.ime.jev

/** Abstraction for injecting previewed / committed draft text into the host editor. */
interface JevDraftEditorTarget {
    /**
     * Boolean results mirror Android InputConnection; JevDraftSession ignores every one of them.
     */
    fun beginBatchEdit(): Boolean
    fun endBatchEdit(): Boolean
    fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean
    fun finishComposingText(): Boolean
    fun getTextBeforeCursor(maxChars: Int): String
    fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean
}
