package com.elsalin.ime.ime.autofill

/**
 * Static size envelope (Dimension-lite) for suggestion chips.
 *
 * The spec models variable intrinsic widths as `[minPx, maxPx]` and a single fixed height.
 */
data class InlineChipSizeBoundsPx(
    val minWidthPx: Int,
    val maxWidthPx: Int,
    val heightPx: Int,
)
