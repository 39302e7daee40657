/*
 * Applies each settings emission to the Rime engine, the codetable enhanced engine, the typing
 * controller and the service's IME state. observe suspends for as long as the settings flow
 * collects. It keeps the last applied scheme, double pinyin layout and flypy setting in local
 * variables. The scheme and layout start from initialSettings, so the first emission counts as a
 * change only if it differs from them. A layout change under the flypy double pinyin scheme calls
 * setInputScheme on an IO coroutine. Every other case calls it inline, and this always comes
 * before the enhanced engine is rebound and state is published.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.CodetableEnhancedInputEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SettingsObserver(
    private val initialSettings: AppSettings,
    private val service: TypeFreeInputMethodService
) {
    suspend fun observe() {
        var lastScheme = initialSettings.inputScheme
        var lastDoublePinyinLayout = initialSettings.doublePinyinLayout
        // Null until the first emission, so the first emission only records the flypy setting and
        // never triggers the toggle handling at the end.
        var lastFlypySetting: Boolean? = null
        service.repository.settings.collect { settings ->
            val rimeDataManager = TypeFreeApp.instance.rimeDataManager
            // Both flags compare against the values last recorded, which are only overwritten
            // further down after everything else has been applied.
            val schemeChanged = lastScheme != settings.inputScheme
            val layoutChanged = lastDoublePinyinLayout != settings.doublePinyinLayout
            if (layoutChanged && settings.inputScheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY) {
                // Switching the double pinyin layout may redeploy, so it runs off the main thread.
                val previousLayout = lastDoublePinyinLayout
                service.serviceScope.launch(Dispatchers.IO) {
                    // A failed background switch restores the previous layout as the last applied one,
                    // so a later emission tries again; the synchronous branch below lets failures propagate.
                    runCatching {
                        TypeFreeApp.instance.rimeInputEngine.setInputScheme(settings.inputScheme, settings.doublePinyinLayout)
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            // Restores only if the recorded layout is still the one this attempt
                            // applied, so a newer layout recorded in the meantime is not
                            // overwritten.
                            if (lastDoublePinyinLayout == settings.doublePinyinLayout) {
                                lastDoublePinyinLayout = previousLayout
                            }
                        }
                    }
                }
            } else {
                TypeFreeApp.instance.rimeInputEngine.setInputScheme(settings.inputScheme, settings.doublePinyinLayout)
            }
            if (rimeDataManager.isReady() && rimeDataManager.isSchemeHandledByEnhancedEngine(settings.inputScheme)) {
                // FLYPY_TABLE always targets the "flypy" schema; any other enhanced scheme targets
                // whatever custom schema id the data manager resolves.
                val targetSchemaId: String = if (settings.inputScheme == InputScheme.FLYPY_TABLE) "flypy" else rimeDataManager.resolveCustomSchemaId()
                // Reactivation is skipped only when the scheme is unchanged, an engine is bound
                // and the bridge already runs the target schema; even then the engine's profile is
                // checked below.
                if (!schemeChanged && service.typingController.codetableEnhancedEngine != null && rimeDataManager.rimeBridge.activeSchemaId == targetSchemaId) {
                    val codetableEnhancedEngine = service.typingController.codetableEnhancedEngine
                    val activeProfile = codetableEnhancedEngine?.activeProfile
                    val schemaId = activeProfile?.schemaId
                    // A missing profile gives a null schemaId, which never equals the target, so
                    // that case also reactivates and rebinds.
                    if (schemaId != targetSchemaId) {
                        rimeDataManager.activateEnhancedSchemeSync(settings.inputScheme)
                        service.bindCodetableEnhancedEngineIfAvailable()
                    }
                } else {
                    rimeDataManager.activateEnhancedSchemeSync(settings.inputScheme)
                    service.bindCodetableEnhancedEngineIfAvailable()
                }
            }
            // Snippets, key feedback and candidate order are pushed on every emission, changed or
            // not.
            service.typingController.updateSnippets(settings.snippets)
            service.applyThemeKeyFeedback(settings)
            service.typingController.setFixedCandidateOrder(settings.fixedCandidateOrder)
            // Read after the possible rebind above, so the settings land on the engine that is
            // bound now.
            val currentEngine = service.typingController.codetableEnhancedEngine
            if (currentEngine != null) {
                service.applyCodetableV362Settings(currentEngine, settings)
            }
            // Composing text is cleared only when the scheme or layout actually changed, after the
            // new engine setup is done.
            if (schemeChanged || layoutChanged) {
                lastScheme = settings.inputScheme
                lastDoublePinyinLayout = settings.doublePinyinLayout
                service.typingController.resetComposing()
            }
            // Recomputed on every emission from the current editor's imeOptions and inputType plus
            // the manual incognito flag.
            val incognitoImeOptions = ImeLogic.isIncognitoImeOptions(service._imeState.value.currentImeOptions, service._imeState.value.currentInputType, settings.manualIncognitoMode)
            service.typingController.setIncognitoMode(incognitoImeOptions)
            // isRimeDeploying is true only when the scheme uses Rime and the controller reports
            // Rime as not ready yet.
            service._imeState.update { state ->
                state.copy(
                    activeInputScheme = settings.inputScheme,
                    codetableEnhancerActive = service.typingController.activeEngine is CodetableEnhancedInputEngine,
                    singleCharModeEnabled = service.typingController.codetableEnhancedEngine?.singleCharModeEnabled ?: false,
                    pinnedWordsForCurrentCode = service.typingController.codetableEnhancedEngine?.currentPinnedWordsForBuffer() ?: emptySet(),
                    isRimeDeploying = settings.inputScheme.usesRime && !service.typingController.isRimeReady,
                    isIncognitoMode = incognitoImeOptions,
                    activeHeightLevel = settings.keyboardHeightLevel,
                    activeHeightMode = settings.keyboardHeightMode,
                    activeLiftLevel = settings.keyboardLiftLevel,
                    activeBottomLiftDp = settings.resolvedBottomLiftDp(),
                    activeCandidateFontScale = settings.candidateFontScale
                )
            }
            val previousFlypySetting = lastFlypySetting
            // English QWERTY (englishOnlyInput) keeps the keyboard in English whatever flypyEnabled says.
            val flypySetting = settings.flypyEnabled && !settings.englishOnlyInput
            lastFlypySetting = flypySetting
            // Acts only on a real toggle after the first emission: null to true does nothing,
            // while true to false resets composing and clears the flypy UI state.
            if (previousFlypySetting != null && previousFlypySetting != flypySetting) {
                service.typingController.resetComposing()
                val isPasswordEditor = ImeLogic.isPasswordEditorInputType(service._imeState.value.currentInputType)
                // In a password editor, Chinese mode stays off even though flypy is enabled.
                val flypyActive = flypySetting && !isPasswordEditor
                if (flypySetting) {
                    // Turning flypy on also switches hints on in the stored settings.
                    service.repository.updateSettings { s -> s.copy(flypyHintsEnabled = true) }
                }
                service._imeState.update { state ->
                    state.copy(
                        isFlypyChineseMode = flypyActive,
                        flypyComposingCode = "",
                        flypyCandidates = emptyList(),
                        isFlypyCandidateSheetExpanded = false,
                        preeditDisplay = ""
                    )
                }
            }
        }
    }
}
