/*
 * Holds the result of finalizing a composition: editor effect, raw and final text, optional undo
 * snapshot.
 */
package com.elsalin.ime.ime

data class ComposerFinalizeOutcome(
    val appliedToEditor: Boolean,
    val wasFrozen: Boolean,
    val rawWrittenText: String,
    val finalCommittedText: String,
    val undoSnapshot: UndoSnapshot?
)
