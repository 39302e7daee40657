/*
 * Sealed phases of the bubble, so `when` checks over them are exhaustive.
 */
package com.elsalin.ime.bubble

internal sealed interface BubblePhase {
    data object Idle : BubblePhase

    data object Recording : BubblePhase

    data class Processing(
        val label: String,
    ) : BubblePhase

    /**
     * isError defaults to false.
     */
    data class Feedback(
        val message: String,
        val isError: Boolean = false,
    ) : BubblePhase
}
