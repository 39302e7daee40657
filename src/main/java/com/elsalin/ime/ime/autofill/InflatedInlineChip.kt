package com.elsalin.ime.ime.autofill

import android.widget.inline.InlineContentView

/**
 * Result of inflating one suggestion into an [InlineContentView].
 *
 * [view] is null when no view was inflated.
 */
data class InflatedInlineChip(
    val descriptor: InlineSuggestionDescriptor,
    val view: InlineContentView? = null,
    val widthPx: Int = 0,
    val heightPx: Int = 0,
)
