/*
 * Supplies the strings and preset choices for the haptic and sound settings section: header,
 * preset labels, a collapsed-section summary and a device capability hint. The summary resolves
 * the effective preset through HapticFeedbackPlanner and joins a haptic part with a sound part;
 * the hint queries the platform vibrator on each call.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.HapticFeedbackPlanner

object HapticSettingsUiHelper {
    /**
     * Initial expanded state for the section; false means it starts collapsed.
     */
    const val DEFAULT_EXPANDED: Boolean = false

    /**
     * CUSTOM is left out of this list, so it can appear in the summary but is not offered as a
     * choice here.
     */
    val SELECTABLE_PRESETS: List<HapticPreset> = listOf(
        HapticPreset.OFF,
        HapticPreset.SYSTEM,
        HapticPreset.SOFT,
        HapticPreset.CRISP,
        HapticPreset.STRONG,
    )

    fun sectionHeaderLabel(lang: AppLang): String {
        return AppStrings.pick(lang, "震感与音效精细调节", "Haptic & Sound Fine-Tuning", "震感與音效精細調節")
    }

    fun presetLabel(preset: HapticPreset, lang: AppLang): String {
        return when (preset) {
            HapticPreset.OFF -> AppStrings.pick(lang, "关闭", "Off", "關閉")
            HapticPreset.SYSTEM -> AppStrings.pick(lang, "跟随系统", "System", "跟隨系統")
            HapticPreset.SOFT -> AppStrings.pick(lang, "轻柔", "Soft", "輕柔")
            HapticPreset.CRISP -> AppStrings.pick(lang, "清脆", "Crisp", "清脆")
            HapticPreset.STRONG -> AppStrings.pick(lang, "强劲", "Strong", "強勁")
            HapticPreset.CUSTOM -> AppStrings.pick(lang, "自定义", "Custom", "自訂")
        }
    }

    fun formatCollapsedSummary(settings: AppSettings, lang: AppLang): String {
        // The label follows the effective preset, not the stored one; a CUSTOM result adds
        // hapticStrength clamped to 10..100, so a stored 150 shows as 100%.
        val preset = HapticFeedbackPlanner.resolveEffectivePreset(settings)
        val hapticText = when (preset) {
            HapticPreset.OFF -> presetLabel(HapticPreset.OFF, lang)
            HapticPreset.SYSTEM -> presetLabel(HapticPreset.SYSTEM, lang)
            else -> {
                if (preset == HapticPreset.CUSTOM) {
                    "${presetLabel(HapticPreset.CUSTOM, lang)} ${settings.hapticStrength.coerceIn(10, 100)}%"
                } else {
                    presetLabel(preset, lang)
                }
            }
        }

        // Sounds off and volume 0 give the same muted label; volume is clamped to 0..100 first, so
        // a negative stored value also reads as muted.
        val soundText = if (settings.interactionSounds) {
            val volume = settings.keySoundVolume.coerceIn(0, 100)
            if (volume == 0) {
                AppStrings.pick(lang, "静音", "Muted", "靜音")
            } else {
                AppStrings.pick(lang, "音效 $volume%", "Sound $volume%", "音效 $volume%")
            }
        } else {
            AppStrings.pick(lang, "静音", "Muted", "靜音")
        }

        return "$hapticText · $soundText"
    }

    /**
     * One line under the haptic controls: whether this device can scale vibration strength, so the
     * intensity slider has an effect.
     */
    fun compactControlHint(context: android.content.Context, lang: AppLang): String {
        // On API 31 and later the vibrator comes from VibratorManager; older releases use the
        // deprecated VIBRATOR_SERVICE lookup.
        val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            context.getSystemService(android.os.VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(android.content.Context.VIBRATOR_SERVICE) as? android.os.Vibrator
        }
        // A missing vibrator counts as having no amplitude control and gets the second hint.
        return if (vibrator?.hasAmplitudeControl() == true) {
            AppStrings.pick(lang, "本机支持震感强度调节，拖动滑块即时预览。", "This device supports vibration strength; drag the slider to preview.", "本機支援震感強度調節，拖動滑桿即時預覽。")
        } else {
            AppStrings.pick(lang, "本机马达不支持强度调节，仅能开关与切换预设。", "This device's motor has no strength control; only on/off and presets apply.", "本機馬達不支援強度調節，僅能開關與切換預設。")
        }
    }
}
