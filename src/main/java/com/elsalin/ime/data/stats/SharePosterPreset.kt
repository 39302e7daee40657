package com.elsalin.ime.data.stats

/**
 * Each modules list keeps the listed order; HERO leads every preset except PERSONA.
 */
enum class SharePosterPreset(
    val label: String,
    val modules: List<SharePosterModule>,
) {
    EFFICIENCY(
        label = "效率战报",
        modules = listOf(
            SharePosterModule.HERO,
            SharePosterModule.RHYTHM_24H,
            SharePosterModule.MILESTONES,
        ),
    ),
    ANNUAL(
        label = "年度手账",
        modules = listOf(
            SharePosterModule.HERO,
            SharePosterModule.DUAL_TRACK,
            SharePosterModule.MONTHLY_TREND,
            SharePosterModule.MILESTONES,
        ),
    ),
    KEYBOARD(
        label = "键盘战报",
        modules = listOf(
            SharePosterModule.HERO,
            SharePosterModule.DUAL_TRACK,
            SharePosterModule.SHORTCUTS,
            SharePosterModule.RHYTHM_24H,
        ),
    ),
    /**
     * Only preset that includes JEV_DNA, and the only one without HERO.
     */
    PERSONA(
        label = "沟通人格",
        modules = listOf(
            SharePosterModule.JEV_DNA,
            SharePosterModule.RHYTHM_24H,
            SharePosterModule.MILESTONES,
        ),
    ),
}
