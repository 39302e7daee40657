/*
 * Renders the feedback-tuning part of general settings: haptic preset buttons, a vibration
 * strength slider, a key sound volume slider, three quick preview buttons and a hardware
 * capability hint. Preset taps and slider releases write through AppRepository.updateSettings,
 * then call KeyFeedbackController so the user feels or hears the result at once. Slider positions
 * live in caller-owned MutableFloatState objects, so dragging only changes local state and the
 * repository is written once per release. lastPreviewStrength is shared by drag and release to
 * throttle vibration previews, and the preset buttons read the same strength state, so a preset is
 * saved with whatever strength the slider shows.
 */
package com.elsalin.ime.ui.screens

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackController
import com.elsalin.ime.ime.KeySoundType
import kotlin.math.abs
import kotlin.math.roundToInt

// Haptic preset selection, strength and sound volume sliders, and preview buttons
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GeneralSettingsPreviewContent(
    previewController: KeyFeedbackController,
    effectiveHapticPreset: HapticPreset,
    settings: State<AppSettings>,
    strengthSliderValue: MutableFloatState,
    repository: AppRepository,
    hostView: View,
    lastPreviewStrength: MutableIntState,
    appLang: AppLang,
    soundSliderValue: MutableFloatState
) {
    // These locals only rename parameters. The State and MutableFloatState objects are read inside
    // the lambdas at event time, so a click or release sees the latest value rather than the value
    // from composition.
    val controller = previewController
    val selectedHapticEffectivePreset = effectiveHapticPreset
    val repositoryInstance = repository
    val hostViewInstance = hostView
    val settingsSnapshot = settings
    val strengthSlider = strengthSliderValue

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── Haptic preset selection ──
        Text(
            tr("震感档位（点击立即试震）", "Haptic Profile (Tap to Preview)", "震感檔位（點擊立即試震）"),
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
        // FlowRow wraps the preset buttons onto further lines when they do not fit the width.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PresetFlowContent(
                selectedHapticPreset = selectedHapticEffectivePreset,
                settings = settingsSnapshot,
                strengthSliderValue = strengthSlider,
                repository = repositoryInstance,
                previewController = controller,
                hostView = hostViewInstance,
                lastPreviewStrength = lastPreviewStrength,
                lang = appLang
            )
        }

        // ── Vibration strength slider (preview throttled to steps of 6) ──
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(tr("震动强度", "Vibration Strength", "震動強度"), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
                // OFF and SYSTEM show a word instead of a number. Any other preset shows the
                // slider value rounded to a whole percent, so 47.6 displays as "48%".
                Text(
                    text = when (selectedHapticEffectivePreset) {
                        HapticPreset.OFF -> tr("已关闭", "Off", "已關閉")
                        HapticPreset.SYSTEM -> tr("系统默认（拖动自定义）", "System (drag to customize)", "系統預設（拖動自訂）")
                        else -> "${strengthSlider.floatValue.roundToInt()}%"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Dragging snaps the raw position to a whole number in 10..100 and vibrates only after
            // moving at least 6 from the last previewed value. For example, if the last preview
            // was 50, then 55 stays silent and 56 vibrates and becomes the new reference. Drag
            // previews always use CUSTOM, matching what the release handler stores. The slider is
            // disabled while the preset is OFF.
            Slider(
                value = strengthSlider.floatValue,
                onValueChange = { raw ->
                    val snapped = raw.roundToInt().coerceIn(10, 100)
                    strengthSlider.floatValue = snapped.toFloat()
                    if (abs(snapped - lastPreviewStrength.intValue) >= 6) {
                        lastPreviewStrength.intValue = snapped
                        controller.previewInSettings(HapticPreset.CUSTOM, snapped, HapticTier.ALPHA_KEY, hostViewInstance)
                    }
                },
                enabled = selectedHapticEffectivePreset != HapticPreset.OFF,
                valueRange = 10f..100f,
                onValueChangeFinished = {
                    val snapped = strengthSlider.floatValue.roundToInt().coerceIn(10, 100)
                    lastPreviewStrength.intValue = snapped
                    // Lock custom preset and persist strength
                    repositoryInstance.updateSettings {
                        // Releasing the slider forces hapticFeedback on and the preset to CUSTOM,
                        // so dragging from SOFT or SYSTEM replaces the stored preset.
                        // lastPreviewStrength is reset to the released value, so the next drag
                        // measures its 6-step gap from here. The closing preview plays even when
                        // the last move was under 6.
                        it.copy(
                            hapticFeedback = true,
                            hapticPreset = HapticPreset.CUSTOM,
                            hapticStrength = snapped
                        )
                    }
                    controller.previewInSettings(HapticPreset.CUSTOM, snapped, HapticTier.ALPHA_KEY, hostViewInstance)
                },
            )
        }

        // ── Key sound volume slider ──
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(tr("按键音效音量", "Key Sound Volume", "按鍵音效音量"), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
                // When interaction sounds are off, the label asks the user to enable them.
                // Otherwise the value is clamped to 0..100, and 0 is labelled as muted rather than
                // shown as a bare percent.
                Text(
                    text = if (!settingsSnapshot.value.interactionSounds) tr("请先开启上方提示音", "Enable sounds above", "請先開啟上方提示音") else {
                        val snapped = soundSliderValue.floatValue.roundToInt().coerceIn(0, 100)
                        if (snapped == 0) tr("0%（静音）", "0% (Muted)", "0%（靜音）") else "$snapped%"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Unlike the strength slider, dragging here only updates the local value and plays
            // nothing. On release the volume is saved even when it is 0, but the preview sound
            // plays only if interaction sounds are on and the volume is above 0, so muting never
            // plays a sample.
            Slider(
                value = soundSliderValue.floatValue,
                onValueChange = { raw ->
                    soundSliderValue.floatValue = raw.roundToInt().coerceIn(0, 100).toFloat()
                },
                enabled = settingsSnapshot.value.interactionSounds,
                valueRange = 0f..100f,
                onValueChangeFinished = {
                    val snapped = soundSliderValue.floatValue.roundToInt().coerceIn(0, 100)
                    repositoryInstance.updateSettings { it.copy(keySoundVolume = snapped) }
                    if (settingsSnapshot.value.interactionSounds && snapped > 0) {
                        controller.previewSoundInSettings(snapped)
                    }
                },
            )
        }

        // ── Quick preview buttons ──
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each triple pairs a label with the haptic tier and key sound type to try. Swipe Up
            // uses KeySoundType.NONE, so it only vibrates.
            listOf(
                Triple(tr("试按字母键", "Letter", "試按字母鍵"), HapticTier.ALPHA_KEY, KeySoundType.STANDARD),
                Triple(tr("试按空格键", "Space", "試按空格鍵"), HapticTier.FUNCTION_KEY, KeySoundType.SPACEBAR),
                Triple(tr("试按上滑确认", "Swipe Up", "試按上滑確認"), HapticTier.GESTURE_CONFIRM, KeySoundType.NONE)
            ).forEach { (tipText, previewTier, soundType) ->
                OutlinedButton(
                    onClick = {
                        // With haptics off, preview using the system curve
                        controller.previewInSettings(
                            when (selectedHapticEffectivePreset) {
                                // Mapping OFF to SYSTEM lets the buttons still vibrate while
                                // haptics are off. Every other preset is previewed as it is, with
                                // the slider's current rounded strength.
                                HapticPreset.OFF -> HapticPreset.SYSTEM
                                else -> selectedHapticEffectivePreset
                            },
                            strengthSlider.floatValue.roundToInt(), previewTier, hostViewInstance
                        )
                        // Key sound plays only when interaction sounds are on
                        if (settingsSnapshot.value.interactionSounds && soundType != KeySoundType.NONE) {
                            // The sound is played separately from the haptic call, so a preview
                            // with haptics off can still make a sound, and vice versa.
                            controller.playKeySound(soundType)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(6.dp, 6.dp),
                    shape = RoundedCornerShape(10.dp),
                ) { with(OutlinedButtonLabel(tipText)) { invoke() } }
            }
        }

        // Hardware capability status hint
        Text(
            text = if (!controller.hardwareCaps.supportsLowTick && !controller.hardwareCaps.supportsClick)
                tr("已自动适配短促瞬态脉冲（4–13ms）与系统触感曲线", "Adaptive short crisp pulse (4–13ms) and system haptic curve active", "已自動適配短促瞬態脈衝（4–13ms）與系統觸感曲線")
            else
                tr("当前设备支持硬件线性马达瞬态原语，已启用主动刹停波形", "Linear motor primitives detected — active-braked waveforms enabled", "目前裝置支援硬體線性馬達瞬態原語，已啟用主動刹停波形"),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Haptic preset buttons: tapping one saves that preset and previews it.
 */
@Composable
internal fun PresetFlowContent(
    selectedHapticPreset: HapticPreset,
    settings: State<AppSettings>,
    strengthSliderValue: MutableFloatState,
    repository: AppRepository,
    previewController: KeyFeedbackController,
    hostView: View,
    lastPreviewStrength: MutableIntState,
    lang: AppLang
) {
    // One button is emitted per HapticPreset entry, in declaration order. The when blocks below
    // must cover every entry, so adding a preset requires new labels in both.
    HapticPreset.entries.forEach { p ->
        val selected = selectedHapticPreset == p
        // These simplified Chinese base and hint strings are fed as the first argument to tr in
        // the next block.
        val (base, hint) = when (p) {
            HapticPreset.OFF -> "关"  to "无震感"
            HapticPreset.SOFT -> "轻"  to "细脉冲"
            HapticPreset.CRISP -> "中"  to "标准积分"
            HapticPreset.STRONG -> "强"  to "厚重强度"
            HapticPreset.SYSTEM -> "系统" to "拖动档位"
            HapticPreset.CUSTOM -> "自定义" to "音效条微调"
        }
        // tr receives simplified Chinese, English and traditional Chinese forms in that order,
        // matching the other tr calls here. The pair becomes the two-line button label.
        val (pBase, pHint) = when (p) {
            HapticPreset.OFF -> tr(base, "Off", "關") to tr(hint, "None", "無震感")
            HapticPreset.SOFT -> tr(base, "Light", "輕") to tr(hint, "Thin", "細脈衝")
            HapticPreset.CRISP -> tr(base, "Med", "中") to tr(hint, "Std", "標準積分")
            HapticPreset.STRONG -> tr(base, "Strong", "強") to tr(hint, "Heavy", "厚重強度")
            HapticPreset.SYSTEM -> tr(base, "Sys", "系統") to tr(hint, "Drag", "拖動檔位")
            HapticPreset.CUSTOM -> tr(base, "Custom", "自訂") to tr(hint, "Tweak", "音效條微調")
        }
        // Tapping saves the preset, turns hapticFeedback off only for OFF, stores the slider's
        // rounded strength, then previews that preset at that strength. The selected preset's
        // button is disabled, so tapping it again does nothing. Filled colors and the missing
        // border mark the selected button.
        OutlinedButton(
            onClick = {
                repository.updateSettings {
                    it.copy(
                        hapticFeedback = p != HapticPreset.OFF,
                        hapticPreset = p,
                        hapticStrength = strengthSliderValue.floatValue.roundToInt()
                    )
                }
                previewController.previewInSettings(p, strengthSliderValue.floatValue.roundToInt(), HapticTier.ALPHA_KEY, hostView)
            },
            modifier = Modifier.padding(end = 4.dp),
            enabled = selected == false,
            colors = if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors(),
            border = if (selected) null else ButtonDefaults.outlinedButtonBorder(true),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
            shape = RoundedCornerShape(10.dp),
        ) { with(OutlinedButtonLabel("$pBase\n$pHint")) { invoke() } }
    }
}
