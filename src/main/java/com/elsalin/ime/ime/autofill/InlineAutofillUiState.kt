/*
 * Immutable snapshot published by the controller, splitting chips into regular and pinned lists; a
 * user dismissal hides chips without removing them.
 */
package com.elsalin.ime.ime.autofill

data class InlineAutofillUiState(
    val sessionId: Long = 0L,
    val isEligibleEditor: Boolean = false,
    val hasPendingInflation: Boolean = false,
    val regularChips: List<InflatedInlineChip> = emptyList(),
    val pinnedActionChips: List<InflatedInlineChip> = emptyList(),
    val isDismissedByUser: Boolean = false,
) {
    val totalChipCount: Int
        get() = regularChips.size + pinnedActionChips.size

    val hasVisibleSuggestions: Boolean
        get() = !isDismissedByUser && totalChipCount > 0
}
