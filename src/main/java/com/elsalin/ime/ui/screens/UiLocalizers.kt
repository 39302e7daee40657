/*
 * Turns enums, byte counts, timings and stored names into the display strings the screens show.
 * Localized labels come from AppStrings.pick with three language variants each. Many helpers take
 * a lang argument but return the stored text unchanged or fall back from a blank display name to
 * an id or package name. The two timing helpers grade a duration against fixed millisecond
 * thresholds.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.theme.CustomSoundPackId
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.GrammarModelPreset
import java.util.Locale

/*
 * Display texts of the screens for the app language. Names that come from the catalogs or the
 * user (model names, app names, schema names, planner reasons) are shown as stored.
 */

internal fun offlineModelDisplayName(model: LocalModelDescriptor, lang: AppLang): String = model.displayName

internal fun offlineModelSubtitle(model: LocalModelDescriptor, lang: AppLang): String = model.subtitle

/**
 * Tasks without a label fall back to the enum name, lowercased with underscores turned into
 * spaces. For example, SOME_TASK gives "some task". Locale.ROOT keeps the lowercasing independent
 * of the device locale.
 */
internal fun taskShortName(task: AiTask, lang: AppLang): String = when (task) {
    AiTask.DICTATE -> AppStrings.pick(lang, "听写", "Dictate", "聽寫")
    AiTask.SPEAK_TO_EDIT -> AppStrings.pick(lang, "语音改写", "Voice edit", "語音改寫")
    AiTask.HELP_ME_WRITE -> AppStrings.pick(lang, "帮写", "Write", "幫寫")
    AiTask.TRANSLATE -> AppStrings.pick(lang, "翻译", "Translate", "翻譯")
    AiTask.JEV_COPILOT -> AppStrings.pick(lang, "军师", "Copilot", "軍師")
    AiTask.ASK_AI_CARD -> AppStrings.pick(lang, "问 AI", "Ask AI", "問 AI")
    AiTask.TEXT_TRANSFORM -> AppStrings.pick(lang, "文本改写", "Rewrite", "文字改寫")
    AiTask.NOTE_TRANSCRIBE -> AppStrings.pick(lang, "笔记转写", "Notes", "筆記轉寫")
    AiTask.SENTENCE_COMPLETION -> AppStrings.pick(lang, "补全", "Complete", "補全")
    else -> task.name.lowercase(Locale.ROOT).replace('_', ' ')
}

/** Sizes as B / KB / MB / GB with one decimal. */
internal fun formatByteSize(bytes: Long): String {
    // Negative sizes clamp to 0. Units step by 1024, not 1000.
    val b = bytes.coerceAtLeast(0L).toDouble()
    return when {
        // Locale.US fixes the decimal point, so 1536 bytes prints "1.5 KB" on every device.
        b >= 1024.0 * 1024 * 1024 -> String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024 * 1024))
        b >= 1024.0 * 1024 -> String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024))
        // Anything below 1024 prints as whole bytes, for example "1023 B".
        b >= 1024.0 -> String.format(Locale.US, "%.1f KB", b / 1024.0)
        else -> "${bytes.coerceAtLeast(0L)} B"
    }
}

/**
 * An empty or whitespace-only name becomes the unknown-app label.
 */
internal fun localizeHistoryTargetAppName(appName: String, lang: AppLang): String =
    appName.ifBlank { AppStrings.pick(lang, "未知应用", "Unknown app", "未知應用") }

internal fun localizeModeLabel(modeLabel: String, lang: AppLang): String = modeLabel

/**
 * A blank display name shows the schema id instead.
 */
internal fun localizeProfileDisplayName(schemaId: String, displayName: String, lang: AppLang): String =
    displayName.ifBlank { schemaId }

/**
 * The prefix is localized, while the name after it falls back to the schema id when blank.
 */
internal fun formatCustomSchemaChipLabel(schemaId: String, displayName: String, lang: AppLang): String =
    AppStrings.pick(lang, "自定义 · ", "Custom · ", "自訂 · ") + displayName.ifBlank { schemaId }

internal fun localizedGrammarPresetName(preset: GrammarModelPreset, lang: AppLang): String = preset.displayName

internal fun localizedSubDictDisplayName(descriptor: SubDictToggleManager.SubDictDescriptor, lang: AppLang): String =
    descriptor.displayName.ifBlank { descriptor.name }

/**
 * A rule with no app name is shown by its package name.
 */
internal fun localizedRuleAppName(rule: AppToneRule, lang: AppLang): String = rule.appName.ifBlank { rule.packageName }

internal fun localizeDiscoveredBadge(badge: String, lang: AppLang): String = badge

internal fun localizeNotReadyReason(reason: String, lang: AppLang): String = reason

internal fun localizeRouteShortLabel(shortLabel: String, lang: AppLang): String = shortLabel

/**
 * This forwards the language so the badge text follows the app language.
 */
internal fun formatLocalizedPipelineBadge(settings: AppSettings, snapshot: LocalModelRegistrySnapshot, lang: AppLang): String =
    SetupStatsHelper.formatActivePipelineBadge(settings, snapshot, lang)

/**
 * Sound packs without a label show their wire code.
 */
internal fun soundPackShortLabel(soundPackId: CustomSoundPackId, lang: AppLang): String = when (soundPackId) {
    CustomSoundPackId.SYSTEM -> AppStrings.pick(lang, "系统音", "System", "系統音")
    CustomSoundPackId.HIFI_THOCKY -> AppStrings.pick(lang, "厚重", "Thocky", "厚重")
    CustomSoundPackId.CHERRY_BLUE -> AppStrings.pick(lang, "青轴", "Blue", "青軸")
    CustomSoundPackId.TOPRE_SILENT -> AppStrings.pick(lang, "静电容", "Topre", "靜電容")
    CustomSoundPackId.RETRO_TYPEWRITER -> AppStrings.pick(lang, "打字机", "Typewriter", "打字機")
    CustomSoundPackId.WATER_DROP -> AppStrings.pick(lang, "水滴", "Water", "水滴")
    else -> soundPackId.wireCode
}

/** One-line summary of a voice run's time from release to text on screen. */
internal fun kpiSummaryText(lang: AppLang, postReleaseTotalMs: Long): String = when {
    // The bounds are inclusive: 800 ms reads fast, 801 ms normal, 2000 ms normal and 2001 ms slow.
    postReleaseTotalMs <= 800L -> AppStrings.pick(lang, "松手到上屏 ${postReleaseTotalMs} ms · 极速", "Release to text ${postReleaseTotalMs} ms · fast", "放手到上屏 ${postReleaseTotalMs} ms · 極速")
    postReleaseTotalMs <= 2000L -> AppStrings.pick(lang, "松手到上屏 ${postReleaseTotalMs} ms · 正常", "Release to text ${postReleaseTotalMs} ms · normal", "放手到上屏 ${postReleaseTotalMs} ms · 正常")
    else -> AppStrings.pick(lang, "松手到上屏 ${postReleaseTotalMs} ms · 偏慢", "Release to text ${postReleaseTotalMs} ms · slow", "放手到上屏 ${postReleaseTotalMs} ms · 偏慢")
}

/** A short reading of one stage's duration. */
internal fun generateStageTechSense(stageName: String, durationMs: Long, lang: AppLang): String = when {
    // Bounds are inclusive here as well: 150 ms is near-instant, 151 to 800 ms normal, and above
    // 800 ms the main cost.
    durationMs <= 150L -> AppStrings.pick(lang, "$stageName 几乎无感", "$stageName is near-instant", "$stageName 幾乎無感")
    durationMs <= 800L -> AppStrings.pick(lang, "$stageName 处于正常范围", "$stageName is within the normal range", "$stageName 處於正常範圍")
    else -> AppStrings.pick(lang, "$stageName 是主要耗时环节", "$stageName is the main time cost", "$stageName 是主要耗時環節")
}
