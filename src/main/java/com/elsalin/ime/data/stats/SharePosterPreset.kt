/*
 * Defines fixed share-poster presets, each a label plus an ordered list of SharePosterModule
 * entries. Several presets reuse the same modules, such as HERO, RHYTHM_24H and MILESTONES.
 * localizedPosterPresetLabel localizes the label the way module chips are localized: it passes
 * label, an English string and a traditional-script string to AppStrings.pick.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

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
     * PERSONA is the only preset without HERO and starts with JEV_DNA instead.
     */
    PERSONA(
        label = "沟通人格",
        modules = listOf(
            SharePosterModule.JEV_DNA,
            SharePosterModule.RHYTHM_24H,
            SharePosterModule.MILESTONES,
        ),
    );

    /** [label] in the given language. */
    fun localizedPosterPresetLabel(lang: AppLang): String = when (this) {
        // There is no else branch, so a new preset must add its own case here.
        EFFICIENCY -> AppStrings.pick(lang, label, "Efficiency Report", "效率戰報")
        ANNUAL -> AppStrings.pick(lang, label, "Annual Journal", "年度手帳")
        KEYBOARD -> AppStrings.pick(lang, label, "Keyboard Report", "鍵盤戰報")
        PERSONA -> AppStrings.pick(lang, label, "Communication Persona", "溝通人格")
    }
}
