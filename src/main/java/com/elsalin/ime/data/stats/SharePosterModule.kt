/*
 * Lists the modules a share poster can include, each with a simplified-Chinese title and chip
 * label. localizedPosterModuleChip gets chip text for a language by handing chipLabel, an English
 * string and a traditional-script string to AppStrings.pick, which makes the choice from lang. The
 * title has no localized variant here, so only the chip text changes with language.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

enum class SharePosterModule(val title: String, val chipLabel: String) {
    HERO("解放双手大字账单", "大字账单"),
    DUAL_TRACK("语音 × 键盘双轨", "双轨占比"),
    SHORTCUTS("短语与联想省键", "省键账单"),
    HEATMAP("陪伴热力足迹", "热力足迹"),
    MONTHLY_TREND("12 月成长走势", "月度走势"),
    RHYTHM_24H("24h 双色作息节律", "24h 节律"),
    JEV_DNA("✦ Jev 沟通 DNA", "沟通 DNA"),
    SCENES("主要表达场景", "场景分布"),
    MILESTONES("离线护航与印记", "离线印记");

    /** [chipLabel] in the given language. */
    fun localizedPosterModuleChip(lang: AppLang): String = when (this) {
        // The when is exhaustive with no else branch, so a new constant without its own case fails
        // to compile.
        HERO -> AppStrings.pick(lang, chipLabel, "Big Numbers", "大字帳單")
        DUAL_TRACK -> AppStrings.pick(lang, chipLabel, "Voice × Keys", "雙軌佔比")
        SHORTCUTS -> AppStrings.pick(lang, chipLabel, "Saved Keys", "省鍵帳單")
        HEATMAP -> AppStrings.pick(lang, chipLabel, "Heatmap", "熱力足跡")
        MONTHLY_TREND -> AppStrings.pick(lang, chipLabel, "Monthly Trend", "月度走勢")
        RHYTHM_24H -> AppStrings.pick(lang, chipLabel, "24h Rhythm", "24h 節律")
        JEV_DNA -> AppStrings.pick(lang, chipLabel, "Style DNA", "溝通 DNA")
        SCENES -> AppStrings.pick(lang, chipLabel, "Scenes", "場景分佈")
        MILESTONES -> AppStrings.pick(lang, chipLabel, "Milestones", "離線印記")
    }
}
