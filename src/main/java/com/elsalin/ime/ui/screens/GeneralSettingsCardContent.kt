/*
 * Renders the general settings card: switches for remembering the keyboard mode, interaction
 * sounds and haptics, followed by a collapsible haptic section with a preset list and sliders.
 * Every control reads from the settings State and writes back only through
 * repository.updateSettings with a copy of the current AppSettings, so the card shows whatever the
 * repository publishes next instead of holding its own copy. The haptic switch and the enabled
 * flags of the haptic controls follow the preset resolved by HapticFeedbackPlanner, while the
 * preset subtitle and the advanced block follow the stored preset. The only local state is whether
 * the haptic section is expanded.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.HapticFeedbackPlanner

/**
 * Reading settings.value inside the body ties recomposition to the State, so each repository
 * update redraws the switches, labels and sliders.
 */
@Composable
internal fun GeneralSettingsCardContent(
    repository: AppRepository,
    settings: State<AppSettings>,
    appLang: AppLang,
    context: Context,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            tr("面板记忆与声音振动", "Mode Memory, Sound & Haptics", "面板記憶與聲音震動"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        // The checked value comes straight from the stored field, and toggling rewrites only that
        // field of the settings copy.
        PreferenceSwitchRow(
            title = tr("记忆上一次使用的键盘模式", "Remember Last Keyboard Mode", "記憶上一次使用的鍵盤模式"),
            subtitle = tr(
                "收起键盘或切换应用后自动恢复上次面板；密码框临时切英文后自动还原",
                "Restore your last active Voice or QWERTY panel across apps (password fields auto-restore)",
                "收起鍵盤或切換應用後自動恢復上次面板；密碼框臨時切英文後自動還原"
            ),
            checked = settings.value.rememberLastKeyboardMode,
            onCheckedChange = { value ->
                repository.updateSettings { it.copy(rememberLastKeyboardMode = value) }
            }
        )

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

        PreferenceSwitchRow(
            title = tr("按键与录音提示音", "Key & Mic Sounds", "按鍵與錄音提示音"),
            subtitle = tr(
                "点击麦克风开始聆听、结束录音及按键反馈轻音效",
                "Subtle audio cues when starting/stopping voice dictation and tapping keys",
                "點擊麥克風開始聆聽、結束錄音及按鍵回饋輕音效"
            ),
            checked = settings.value.interactionSounds,
            onCheckedChange = { value ->
                repository.updateSettings { it.copy(interactionSounds = value) }
            }
        )

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

        // The switch reflects the preset resolved from the whole settings object, not the
        // hapticFeedback field alone. The same resolved value is handed to HapticSettingsContent
        // and gates the intensity slider, the preset list and the advanced block below.
        val effectiveHapticPreset = HapticFeedbackPlanner.resolveEffectivePreset(settings.value)
        val hapticsEnabled = effectiveHapticPreset != HapticPreset.OFF
        PreferenceSwitchRow(
            title = tr("触觉振动反馈", "Haptic Feedback", "觸覺震動回饋"),
            subtitle = tr(
                "按下瞬间 0ms 触觉响应，区分字母键、功能键与上滑确认手感",
                "Instant 0ms touch-down vibration tuned per key tier and swipe gesture",
                "按下瞬間 0ms 觸覺回應，區分字母鍵、功能鍵與上滑確認手感"
            ),
            checked = hapticsEnabled,
            onCheckedChange = { value ->
                repository.updateSettings { current ->
                    current.copy(
                        hapticFeedback = value,
                        // Re-enabling from OFF falls back to the system preset; otherwise the chosen preset is kept.
                        hapticPreset = when {
                            // Turning the switch off writes OFF into the stored preset as well, so
                            // a user on CRISP who switches off and on again ends up on SYSTEM, not
                            // CRISP.
                            !value -> HapticPreset.OFF
                            current.hapticPreset == HapticPreset.OFF -> HapticPreset.SYSTEM
                            else -> current.hapticPreset
                        }
                    )
                }
            }
        )

        // rememberSaveable keeps the expanded flag across configuration changes and saved-state
        // restoration. The section starts collapsed.
        var hapticExpanded by rememberSaveable { mutableStateOf(false) }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))
        // The whole header row is the tap target. clip comes before clickable so the press
        // indication follows the rounded corners, and the padding after clickable sits inside the
        // touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { hapticExpanded = !hapticExpanded }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = HapticSettingsUiHelper.sectionHeaderLabel(appLang),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The summary stays visible while collapsed, so the current haptic setup can be
                // read without expanding.
                Text(
                    text = HapticSettingsUiHelper.formatCollapsedSummary(settings.value, appLang),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f)
                )
                // The arrow glyph only mirrors hapticExpanded and has no handler of its own.
                Text(
                    text = if (hapticExpanded) "▾" else "▸",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // When collapsed, the content below leaves the composition once the exit animation
        // finishes, including HapticSettingsContent.
        AnimatedVisibility(visible = hapticExpanded) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    HapticSettingsUiHelper.compactControlHint(context, appLang),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A new HapticSettingsContent is built from the current inputs on each
                // recomposition, and its invoke is called inside this column.
                with(HapticSettingsContent(context, repository, settings, effectiveHapticPreset, appLang)) { invoke() }
                // Assuming steps counts interior stops as in a Material slider, the 13 steps split
                // 30..100 into 14 gaps of 5, so the positions are 30, 35, …, 100.
                PreferenceSliderRow(
                    title = tr("测力震感强度", "Haptic Intensity", "測力震感強度"),
                    value = settings.value.hapticStrength.toFloat(),
                    valueLabel = "${settings.value.hapticStrength}%",
                    enabled = hapticsEnabled,
                    range = 30f..100f,
                    steps = 13,
                    onValueChange = { next ->
                        repository.updateSettings {
                            // toInt truncates rather than rounds: 64.9 is stored as 64. coerceIn
                            // keeps the stored value inside 30..100 even if the slider reports a
                            // value past its ends.
                            it.copy(hapticStrength = next.toInt().coerceIn(30, 100))
                        }
                    }
                )
                // selectedKey is the enum constant's name, and onSelect turns the option key back
                // into a HapticPreset. The keys from AppSettingsScreenOptionSpecs.hapticPreset
                // must therefore match those names exactly.
                SettingsOptionSection(
                    title = tr("触感预设", "Haptic Preset", "觸感預設"),
                    options = AppSettingsScreenOptionSpecs.hapticPreset(appLang),
                    selectedKey = settings.value.hapticPreset.name,
                    onSelect = { option ->
                        repository.updateSettings {
                            // valueOf throws IllegalArgumentException for a key that names no
                            // HapticPreset constant.
                            it.copy(hapticPreset = HapticPreset.valueOf(option.key))
                        }
                    },
                    enabled = hapticsEnabled,
                    subtitle = when (settings.value.hapticPreset) {
                        // The subtitle follows the stored preset, not the resolved one. Because
                        // this when is used as an expression without an else, every HapticPreset
                        // constant needs a branch, and adding a constant requires one here.
                        HapticPreset.OFF ->
                            tr(
                                "保留按握一致的短震弹，随强度滑块实时调节。",
                                "Uses the legacy tap waveform and follows the intensity slider.",
                                "保留按鍵一致的短震彈，隨強度滑桿即時調節。"
                            )

                        HapticPreset.SYSTEM ->
                            tr(
                                "通过 Android 系统稳定映射，无厂商音效回灌。",
                                "Stable Android system haptics without vendor audio cues.",
                                "通過 Android 系統穩定映射，無廠商音效回灌。"
                            )

                        HapticPreset.SOFT, HapticPreset.CRISP, HapticPreset.STRONG ->
                            tr(
                                "预设波形，随强度滑块实时调节。",
                                "Preset waveform that follows the intensity slider.",
                                "預設波形，隨強度滑桿即時調節。"
                            )

                        HapticPreset.CUSTOM ->
                            tr(
                                "单脉冲高频噼啵脉冲，不抖夹战。",
                                "Single high-frequency impact pulse without buzz gripping.",
                                "單脈衝高頻噼啵脈衝，不抖夾戰。"
                            )
                    },
                    itemActiveToggle = false
                )
                // Advanced tuning needs both haptics on by the resolved preset and CUSTOM as the
                // stored preset. If either is false, the block animates out.
                val showAdvancedHapticTuning =
                    hapticsEnabled && settings.value.hapticPreset == HapticPreset.CUSTOM
                // Visibility depends on both the resolved and the stored preset, so picking CUSTOM
                // while haptics resolve to OFF keeps these sliders hidden.
                AnimatedVisibility(visible = showAdvancedHapticTuning) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // enabled repeats the visibility flag, so the sliders are also disabled
                        // while the block animates out.
                        PreferenceSliderRow(
                            title = tr("保险丝效能 (默认 50%)", "Safety Default", "保險絲效能 (預設 50%)"),
                            value = settings.value.hapticNativeFuseStrength.toFloat(),
                            valueLabel = "${settings.value.hapticNativeFuseStrength}%",
                            enabled = showAdvancedHapticTuning,
                            range = 0f..100f,
                            onValueChange = { value ->
                                repository.updateSettings {
                                    // The fuse strength is stored as a whole percent from 0 to
                                    // 100; 49.7 becomes 49.
                                    it.copy(hapticNativeFuseStrength = value.toInt().coerceIn(0, 100))
                                }
                            }
                        )
                        // The duration scale runs from 50% to 200%, so a stored value never
                        // shortens the pulse below half.
                        PreferenceSliderRow(
                            title = tr("震动时长缩放 (默认 50%)", "Duration Scale", "震動時長縮放 (預設 50%)"),
                            value = settings.value.hapticNativeDurationPct.toFloat(),
                            valueLabel = "${settings.value.hapticNativeDurationPct}%",
                            enabled = showAdvancedHapticTuning,
                            range = 50f..200f,
                            onValueChange = { value ->
                                repository.updateSettings {
                                    // Same truncation and clamp as the other sliders: 199.6 is
                                    // stored as 199, and anything past the ends is pulled back
                                    // into 50..200.
                                    it.copy(hapticNativeDurationPct = value.toInt().coerceIn(50, 200))
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
