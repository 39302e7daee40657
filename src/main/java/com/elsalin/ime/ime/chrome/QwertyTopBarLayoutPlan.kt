/*
 * Records which QWERTY top-bar buttons and banner appear, and which shrink to icons.
 */
package com.elsalin.ime.ime.chrome

/**
 * Only the three compact flags have defaults; every visibility flag must be passed explicitly.
 */
data class QwertyTopBarLayoutPlan(
    val bannerTakesOverMiddle: Boolean,
    val showClipboardIconButton: Boolean,
    val showRightAskAi: Boolean,
    val showRightJevCopilot: Boolean,
    val showRightVoicePen: Boolean,
    val showLeftInlineBanner: Boolean,
    val compactAskAiIconOnly: Boolean = false,
    val compactJevIconOnly: Boolean = false,
    val compactVoicePenIconOnly: Boolean = false,
)
