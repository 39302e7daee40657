/*
 * Turns insights data into display strings, picking among three language variants with
 * AppStrings.pick. It holds no state and only reads the items passed in.
 */
package com.elsalin.ime.ui.screens.insights

import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.MilestoneItem
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** Title, description and status line of a milestone. */
internal fun localizedMilestoneTexts(item: MilestoneItem, snapshot: InsightsSnapshot, lang: AppLang): Triple<String, String, String> {
    // A locked milestone shows its progressText, or when that is blank shows the percentage. For
    // example, an empty progressText with progressPercent 40 gives "40%". Title and description
    // pass through unchanged.
    val status = if (item.unlocked) {
        AppStrings.pick(lang, "已解锁", "Unlocked", "已解鎖")
    } else {
        item.progressText.ifBlank { "${item.progressPercent}%" }
    }
    return Triple(item.title, item.description, status)
}

/**
 * The first language variant is the skin's own label, and the other two are fixed here. The
 * exhaustive when forces a new skin to get its labels.
 */
internal fun localizedPosterSkinLabel(skin: SharePosterSkin, lang: AppLang): String = when (skin) {
    SharePosterSkin.OBSIDIAN_DARK -> AppStrings.pick(lang, skin.label, "Obsidian", "曜石黑")
    SharePosterSkin.PAPER_LIGHT -> AppStrings.pick(lang, skin.label, "Paper", "紙感白")
    SharePosterSkin.EMERALD_NIGHT -> AppStrings.pick(lang, skin.label, "Emerald night", "暗夜翠")
}
