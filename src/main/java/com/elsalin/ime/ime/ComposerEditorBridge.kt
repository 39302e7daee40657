/*
 * Declares the editor operations a composer needs, matching a subset of Android InputConnection
 * calls by name and parameters; each edit call returns a Boolean result.
 */
package com.elsalin.ime.ime

interface ComposerEditorBridge {
    fun beginBatchEdit(): Boolean
    fun finishComposingText(): Boolean
    fun setComposingRegion(start: Int, end: Int): Boolean
    fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean
    fun commitText(text: CharSequence, newCursorPosition: Int): Boolean
    fun endBatchEdit(): Boolean
    fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean
    fun getTextBeforeCursor(n: Int, flags: Int): CharSequence?
}
