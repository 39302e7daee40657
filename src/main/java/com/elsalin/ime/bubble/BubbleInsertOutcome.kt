/*
 * Lists the possible results of a bubble insert attempt.
 */
package com.elsalin.ime.bubble

enum class BubbleInsertOutcome {
    INSERTED,
    TARGET_MISMATCH_COPIED,
    COPIED_FALLBACK,
}
