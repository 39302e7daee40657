/*
 * Holds what the candidate bar shows; the default values describe the idle, non-composing bar, and
 * the view model restores them on reset.
 */
package com.elsalin.ime.ui

import com.elsalin.ime.ime.flypy.FlypyCandidate

data class CandidateBarRenderState(
    val isComposing: Boolean = false,
    val modeBadge: String? = null,
    val rawCode: String = "",
    val preeditText: String = "",
    val candidates: List<FlypyCandidate> = emptyList(),
    val isReverseSplit: Boolean = false,
    val hasMore: Boolean = false,
    val isOrqDateActive: Boolean = false,
    val orqDateOffsetDays: Int = 0,
)
