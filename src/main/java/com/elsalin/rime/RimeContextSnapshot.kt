/*
 * Immutable view of one RIME composition and candidate page.
 */
package com.elsalin.rime

data class RimeContextSnapshot(
    val preedit: String = "",
    val rawInput: String = "",
    val candidates: List<RimeCandidate> = emptyList(),
    val highlightedIndex: Int = 0,
    val pageNo: Int = 0,
    val isLastPage: Boolean = true,
    val hasNextPage: Boolean = false,
) {
    /**
     * Alias of hasNextPage, not derived from isLastPage.
     */
    val hasMore: Boolean
        get() = hasNextPage
}
