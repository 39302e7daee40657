/*
 * Draws one filter chip per selectable haptic preset, with the chip for the effective preset shown
 * as selected. Tapping a chip does three things in order. It updates the caller's slider and
 * last-preview states, saves the preset and its strength through the repository, and plays a
 * sample vibration unless the preset is OFF. The two mutable states come from the parent, so the
 * slider redraws with the new strength straight away, before the saved settings come back.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackController
import android.view.View
import kotlin.ranges.coerceIn

internal class HapticPresetChipContent(
    private val effectiveHapticPreset: HapticPreset,
    private val settingsDelegate: State<AppSettings>,
    private val strengthSliderValueDelegate: MutableFloatState,
    private val repository: AppRepository,
    private val previewController: KeyFeedbackController,
    private val hostView: View,
    private val lastPreviewStrengthDelegate: MutableIntState,
    private val appLang: AppLang,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Only presets in SELECTABLE_PRESETS get a chip. If effectiveHapticPreset is not in that
        // list, no chip appears selected.
        HapticSettingsUiHelper.SELECTABLE_PRESETS.forEach { preset ->
                val chipSelected = effectiveHapticPreset == preset
                // A preset whose defaultStrength is zero or less keeps the current hapticStrength.
                // For example, with a default of 0 and a stored 40, the slider shows 40. The local
                // states are clamped to 10..100, but the saved hapticStrength and the preview
                // strength use the unclamped value. The label looks up the option spec whose key
                // equals preset.name with first, which throws if no spec matches.
                FilterChip(
                    selected = chipSelected,
                    onClick = {
                        val defaultStrength =
                            preset.defaultStrength.takeIf { it > 0 }
                                ?: settingsDelegate.value.hapticStrength
                        strengthSliderValueDelegate.floatValue =
                            defaultStrength.coerceIn(10, 100).toFloat()
                        lastPreviewStrengthDelegate.intValue =
                            defaultStrength.coerceIn(10, 100)
                        repository.updateSettings { s ->
                            s.copy(
                                hapticFeedback = preset != HapticPreset.OFF,
                                hapticPreset = preset,
                                hapticStrength = preset.defaultStrength.takeIf { it > 0 } ?: s.hapticStrength,
                            )
                        }
                        if (preset != HapticPreset.OFF) {
                            // The preview always uses the ALPHA_KEY tier and plays on hostView, so
                            // the sample sounds like an ordinary letter key at the chosen
                            // strength.
                            previewController.previewInSettings(
                                preset = preset,
                                strengthPercent = defaultStrength,
                                tier = HapticTier.ALPHA_KEY,
                                view = hostView,
                            )
                        }
                    },
                    label = {
                        PresetChipLabel(
                            isChosen = chipSelected,
                            chipLabel = AppSettingsScreenOptionSpecs.hapticPreset(appLang).first { it.key == preset.name }.label,
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                )
        }
    }
}
