package com.elsalin.ime.ime

/**
 * What the last commit changed: the text it replaced (a selection, or "") and how many
 * characters it inserted, so undo can delete them and put the replaced text back.
 */
data class UndoSnapshot(
    val replacedOriginalText: String,
    val insertedTextLength: Int,
)
