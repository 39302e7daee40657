/*
 * Holds one inline suggestion's data only: index, kind, source (AUTOFILL by default), pinned flag
 * and hints.
 */
package com.elsalin.ime.ime.autofill

/**
 * 内联建议项（仅 descriptor，不承载 view）。
 */
data class InlineSuggestionDescriptor(
    val index: Int,
    val kind: InlineSuggestionKind,
    val source: InlineSuggestionSource = InlineSuggestionSource.AUTOFILL,
    val isPinned: Boolean = false,
    val autofillHints: List<String> = emptyList(),
) {
    /**
     * ACTION items count here even when unpinned.
     */
    val isPinnedOrAction: Boolean get() = isPinned || kind == InlineSuggestionKind.ACTION
}
