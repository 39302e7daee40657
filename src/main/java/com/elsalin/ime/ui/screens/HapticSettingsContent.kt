/*
 * Builds the haptic and key-sound settings panel inside an animated visibility block. It creates a
 * feedback controller for previews and the slider states, then passes them with the settings and
 * repository to GeneralSettingsPreviewContent inside a tinted rounded surface. The strength and
 * volume states are rebuilt from the stored settings whenever those values change. Child controls
 * can also write to these states directly for quick feedback.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ime.KeyFeedbackController
import kotlin.ranges.coerceIn

internal class HapticSettingsContent(
    private val context: Context,
    private val repository: AppRepository,
    private val settingsDelegate: State<AppSettings>,
    private val effectiveHapticPreset: HapticPreset,
    private val appLang: AppLang,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        val view = LocalView.current
        // The controller is created again only when context changes. Its settings lambda reads
        // repository.settings.value on each call, so previews follow the latest saved settings,
        // not a copy taken here.
        val controller = remember(context) {
            KeyFeedbackController(context) { repository.settings.value }
        }
        // Keyed on the stored strength, so a saved change resets the slider. For example, a stored
        // 5 is clamped to 10f.
        val strengthSliderValueDelegate = remember(settingsDelegate.value.hapticStrength) {
            mutableFloatStateOf(settingsDelegate.value.hapticStrength.coerceIn(10, 100).toFloat())
        }
        // Has no key, so it keeps its starting value for as long as this composition lives. Only
        // writes from children, such as a preset chip tap, change it.
        val lastPreviewStrengthDelegate = remember {
            mutableIntStateOf(settingsDelegate.value.hapticStrength.coerceIn(10, 100))
        }
        // Volume is clamped to 0..100, so unlike strength it can reach zero.
        val volumeSliderValueDelegate = remember(settingsDelegate.value.keySoundVolume) {
            mutableFloatStateOf(settingsDelegate.value.keySoundVolume.coerceIn(0, 100).toFloat())
        }
        Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        ) {
            GeneralSettingsPreviewContent(
                    previewController = controller,
                    effectiveHapticPreset = effectiveHapticPreset,
                    settings = settingsDelegate,
                    strengthSliderValue = strengthSliderValueDelegate,
                    repository = repository,
                    hostView = view,
                    lastPreviewStrength = lastPreviewStrengthDelegate,
                    appLang = appLang,
                    soundSliderValue = volumeSliderValueDelegate,
                    )
        }
    }
}
