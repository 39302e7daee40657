/*
 * Applies the typing method picked during onboarding. Each OnboardingTypingChoice does one of
 * three things: it calls applyBuiltinScheme with a fixed InputScheme, rewrites the settings for
 * English-only input, or installs a preset codetable and switches to the custom RIME scheme.
 * Success moves the onboarding step to 2. Any Exception is shown as a localized toast and leaves
 * the step unchanged. isApplyingScheme is cleared on every path.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyTypingChoice(
    repository: AppRepository,
    rimeDataManager: RimeDataManager,
    selectedDoublePinyinLayout: DoublePinyinLayout,
    orderedPresets: List<PresetSchemaCatalog.PresetSchemaInfo>,
    context: Context,
    appLang: AppLang,
    selectedTypingChoice: MutableState<OnboardingTypingChoice>,
    selectedPresetId: MutableState<String>,
    currentStep: MutableIntState,
    isApplyingScheme: MutableState<Boolean>
) {
    try {
        when (selectedTypingChoice.value) {
            OnboardingTypingChoice.PINYIN_26 ->
                applyBuiltinScheme(
                    repository = repository,
                    rimeDataManager = rimeDataManager,
                    scheme = InputScheme.RIME_PINYIN
                )
            OnboardingTypingChoice.PINYIN_T9 ->
                applyBuiltinScheme(
                    repository = repository,
                    rimeDataManager = rimeDataManager,
                    scheme = InputScheme.RIME_T9_PINYIN
                )
            // Only the double-pinyin choice passes the selected layout; the other builtin schemes
            // leave layout at applyBuiltinScheme's default.
            OnboardingTypingChoice.DOUBLE_FLYPY ->
                applyBuiltinScheme(
                    repository = repository,
                    rimeDataManager = rimeDataManager,
                    scheme = InputScheme.RIME_DOUBLE_PINYIN_FLYPY,
                    layout = selectedDoublePinyinLayout
                )
            // English-only input selects no InputScheme here; one settings update turns off both
            // RIME and custom schemas instead.
            OnboardingTypingChoice.ENGLISH_QWERTY ->
                repository.updateSettings {
                    it.copy(
                        rimeEnabled = false,
                        customSchemaEnabled = false,
                        englishOnlyInput = true,
                        chineseModeEnabled = true
                    )
                }
            OnboardingTypingChoice.CODETABLE -> {
                // An already imported zip package needs no preset installation.
                if (selectedPresetId.value != "__imported_zip__") {
                    // If no preset has this id, nothing is installed, but the custom scheme is
                    // still selected below.
                    val selected = orderedPresets.firstOrNull { it.id == selectedPresetId.value }
                    if (selected != null) {
                        // The preset install runs on the IO dispatcher; if it throws, the engine
                        // and settings are not touched and the catch shows the error.
                        withContext(Dispatchers.IO) {
                            rimeDataManager.installPresetSchema(context, selected.assetPath)
                        }
                    }
                }
                // The running engine is switched first, and then the settings are saved with RIME
                // and custom schemas both enabled.
                TypeFreeApp.instance.rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)
                repository.updateSettings { settings ->
                    settings.copy(
                        inputScheme = InputScheme.RIME_CUSTOM,
                        rimeEnabled = true,
                        customSchemaEnabled = true
                    )
                }
            }
        }
        // This is reached only when the chosen branch finished without throwing, so a failed apply
        // keeps the user on the current step.
        currentStep.intValue = 2
    } catch (e: Exception) {
        // The toast text comes from the exception message, picked in simplified Chinese, English
        // or traditional Chinese according to appLang.
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                zhCn = "切换方案失败：${e.message}",
                en = "Failed to switch layout: ${e.message}",
                zhTw = "切換方案失敗：${e.message}"
            ),
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // This runs after success, failure or cancellation alike, so the applying flag cannot stay
        // set.
        isApplyingScheme.value = false
    }
}
