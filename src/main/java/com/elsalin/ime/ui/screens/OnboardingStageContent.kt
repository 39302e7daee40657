/*
 * Renders one onboarding stage at a time and connects each stage's callbacks to Compose state
 * holders supplied from outside. The invoke operator maps the current step index and typing choice
 * to a stage. It then passes the holders' current values to that stage's composable, together with
 * lambdas that write back into the same holders. The flow moves forward only by writing
 * currentStep, either as a fixed index or as an index computed from the target stage and the
 * typing choice. Applying a scheme and verifying a cloud key run in the supplied coroutine scope
 * after a busy flag is set, and offline voice setup can wait for the microphone permission by
 * parking its continuation in pendingAfterMicAction.
 */
package com.elsalin.ime.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RamTier
import com.elsalin.core.offline.ReadinessState
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.UnifiedProviderSpec
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.localai.ModelDownloadWorker
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.pro.ProEntitlementManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references to state holders and launchers that the caller creates and keeps. The class
 * reads and writes their values but never creates or replaces them. Because each holder object
 * stays the same across recompositions, the remember blocks below can key on the holders
 * themselves, and the lambdas read .value when they are called.
 */
internal class OnboardingStageContent(
    private val privacyFooterSlot: @Composable () -> Unit,
    private val context: Context,
    private val waitingForSystemImeEnable: MutableState<Boolean>,
    private val autoTriggerPickerPending: MutableState<Boolean>,
    private val pickerCoordinatorSession: ImePickerFocusCoordinator.Session,
    private val currentStep: MutableIntState,
    private val selectedTypingChoice: MutableState<OnboardingTypingChoice>,
    private val selectedDoublePinyinLayout: DoublePinyinLayout,
    private val selectedDoublePinyinLayoutName: MutableState<String>,
    private val orderedPresets: List<PresetSchemaCatalog.PresetSchemaInfo>,
    private val selectedPresetId: MutableState<String>,
    private val zipPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val rimeDataManager: RimeDataManager,
    private val appLang: AppLang,
    private val selectedPinyinPackIds: Set<String>,
    private val selectedPinyinPackIdsList: MutableState<List<String>>,
    private val selectedVoiceRoute: MutableState<OnboardingVoiceRoute>,
    private val ramTier: RamTier,
    private val canDownload08b: Boolean,
    private val include08bPolish: MutableState<Boolean>,
    private val orderedCloudSpecs: List<UnifiedProviderSpec>,
    private val selectedCloudProviderId: MutableState<String>,
    private val settings: State<AppSettings>,
    private val cloudApiKeyInput: MutableState<String>,
    private val cloudCustomBaseUrl: MutableState<String>,
    private val showApiKeyPlain: MutableState<Boolean>,
    private val registrySnapshot: LocalModelRegistrySnapshot,
    private val step3Result: MutableState<OnboardingStep3Result>,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val aiEngine: AiPipelineEngine,
    private val readiness: ReadinessState,
    private val trialText: MutableState<String>,
    private val isImeEnabled: MutableState<Boolean>,
    private val isImeSelected: MutableState<Boolean>,
    private val hasMicPermission: MutableState<Boolean>,
    private val hiddenPickerEditText: MutableState<EditText?>,
    private val customZipImportedLabel: MutableState<String>,
    private val isApplyingScheme: MutableState<Boolean>,
    private val cloudVerifyError: MutableState<String?>,
    private val isVerifyingCloudKey: MutableState<Boolean>,
    private val showKeyGuideDialog: MutableState<Boolean>,
    private val pendingAfterMicAction: MutableState<(() -> Unit)?>,
) {
    // Reads the holders' .value during composition, so a change to any value that is read triggers
    // recomposition of the active stage. The step is passed in explicitly rather than read from
    // currentStep, so the caller decides which index is being animated.
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        step: Int,
    ) {
        // The stage depends on both the index and the typing choice, so the same step number can
        // resolve to different stages. That is why the code below advances with stepIndexForStage
        // instead of adding one to the step.
        val stage = OnboardingPinyinDictFlowHelper.resolveStage(step, selectedTypingChoice.value)
        when (stage) {
            OnboardingStage.ENABLE_SWITCH -> {
                // Keyed on holder objects, not on their values, so this lambda is normally built
                // once and still reads the latest step and flags each time it is invoked.
                val requestSystemImePicker: () -> Unit = remember(
                    context,
                    pickerCoordinatorSession,
                    currentStep,
                    autoTriggerPickerPending,
                ) {
                    {
                        // Syncs the displayed enabled, selected and mic flags with the system
                        // first, so the step 1 UI is accurate even if the picker never appears.
                        refreshSystemImeStatus(
                            context = context,
                            isImeEnabled = isImeEnabled,
                            isImeSelected = isImeSelected,
                            hasMicPermission = hasMicPermission,
                        )
                        // Passes fresh system queries rather than the cached holder values.
                        // shouldStillShowPicker re-checks the conditions at show time: if the user
                        // has left step 0, or this IME became selected in the meantime, the picker
                        // is skipped. The anchor is null until the hidden EditText has been
                        // attached.
                        pickerCoordinatorSession.triggerManual(
                            currentStep = currentStep.intValue,
                            isImeEnabled = isSystemImeEnabled(context),
                            isImeSelected = isSystemImeSelected(context),
                            onClearPendingAuto = {
                                autoTriggerPickerPending.value = false
                            },
                            anchor = hiddenPickerEditText.value?.asImePickerFocusAnchor(),
                            shouldStillShowPicker = {
                                currentStep.intValue == 0 && !isSystemImeSelected(context)
                            },
                            showPicker = {
                                showSystemImePicker(context)
                            },
                        )
                    }
                }
                OnboardingStep1EnableAndSwitch(
                    isImeEnabled = isImeEnabled.value,
                    isImeSelected = isImeSelected.value,
                    privacyContent = privacyFooterSlot,
                    onEnableClick = remember(context, waitingForSystemImeEnable, autoTriggerPickerPending) {
                        {
                            // Reads the real system state before leaving the app, so the plan
                            // below is based on the state at the moment of the click and not on a
                            // stale holder.
                            val enabledBeforeOpen = isSystemImeEnabled(context)
                            isImeEnabled.value = enabledBeforeOpen
                            // The plan decides whether to watch for the IME being enabled while
                            // the user is in system settings, and whether to open the picker
                            // automatically when they return.
                            val openPlan = OnboardingStep1FallbackHelper.resolveOpenImeSettingsPlan(
                                isImeEnabled = enabledBeforeOpen,
                            )
                            waitingForSystemImeEnable.value = openPlan.armForegroundEnableWatcher
                            autoTriggerPickerPending.value = openPlan.armAutoPickerOnReturn
                            // Settings are opened only after both flags are armed, so the code
                            // that runs when the user comes back already sees them.
                            openImeSettings(context)
                        }
                    },
                    onOpenPicker = requestSystemImePicker,
                    onResetAndGoNext = remember(
                        waitingForSystemImeEnable,
                        autoTriggerPickerPending,
                        currentStep,
                    ) {
                        {
                            // Disarms both flags before moving on, so neither the enable watcher
                            // nor the automatic picker can fire after the user has left step 0.
                            waitingForSystemImeEnable.value = false
                            autoTriggerPickerPending.value = false
                            currentStep.intValue = 1
                        }
                    },
                )
            }

            // Values are copied into locals during composition so that this stage subscribes to
            // exactly these holders and redraws when any of them changes.
            OnboardingStage.TYPING_SCHEME -> {
                val choice = selectedTypingChoice.value
                val presetId = selectedPresetId.value
                // This local shadows the constructor property of the same name. From here on
                // within this branch the name refers to the String label, not the holder.
                val customZipImportedLabel = customZipImportedLabel.value
                val applyingScheme = isApplyingScheme.value
                OnboardingStep2TypingScheme(
                    selectedTypingChoice = choice,
                    selectedDoublePinyinLayout = selectedDoublePinyinLayout,
                    orderedPresets = orderedPresets,
                    selectedPresetId = presetId,
                    customZipImportedLabel = customZipImportedLabel,
                    isApplyingScheme = applyingScheme,
                    onTypingChoiceChange = remember(selectedTypingChoice) {
                        { selectedTypingChoice.value = it }
                    },
                    onDoublePinyinLayoutPick = remember(selectedDoublePinyinLayoutName, selectedTypingChoice) {
                        { layout ->
                            selectedDoublePinyinLayoutName.value = layout.name
                            // Picking any double pinyin layout also switches the typing choice to
                            // DOUBLE_FLYPY, so selecting a layout implies that choice.
                            selectedTypingChoice.value = OnboardingTypingChoice.DOUBLE_FLYPY
                        }
                    },
                    onPresetPick = remember(selectedPresetId) {
                        { id -> selectedPresetId.value = id }
                    },
                    onImportZipClick = remember(zipPickerLauncher) {
                        {
                            // The MIME list ends with a wildcard, so the picker lets the user pick
                            // a file of any type. This call only requests a Uri; whatever happens
                            // with the result is handled by the launcher's callback.
                            zipPickerLauncher.launch(
                                arrayOf("application/zip", "application/octet-stream", "*/*"),
                            )
                        }
                    },
                    onApplyClick = remember(
                        scope,
                        selectedTypingChoice,
                        repository,
                        rimeDataManager,
                        selectedDoublePinyinLayout,
                        selectedPresetId,
                        orderedPresets,
                        context,
                        currentStep,
                        appLang,
                    ) {
                        {
                            // The busy flag is set synchronously, before the coroutine starts, so
                            // the UI can reflect it on the next frame. Nothing in this lambda
                            // resets it; the holder is handed to applyTypingChoice together with
                            // the step and choice holders.
                            isApplyingScheme.value = true
                            scope.launch {
                                applyTypingChoice(
                                    repository = repository,
                                    rimeDataManager = rimeDataManager,
                                    selectedDoublePinyinLayout = selectedDoublePinyinLayout,
                                    orderedPresets = orderedPresets,
                                    context = context,
                                    appLang = appLang,
                                    selectedTypingChoice = selectedTypingChoice,
                                    selectedPresetId = selectedPresetId,
                                    currentStep = currentStep,
                                    isApplyingScheme = isApplyingScheme,
                                )
                            }
                        }
                    },
                )
            }

            // The three installed-state queries run again on every recomposition of this stage, so
            // the pack list reflects files that have finished installing since the last redraw.
            OnboardingStage.PINYIN_DICT_PACKS -> OnboardingStepPinyinDictPacks(
                selectedPinyinPackIds = selectedPinyinPackIds,
                hasFullRimeIceDictionary = rimeDataManager.hasFullRimeIceDictionary(),
                hasTencentRimeIceDictionary = rimeDataManager.hasTencentRimeIceDictionary(),
                installedGrammarModelId = rimeDataManager.installedGrammarModelId(),
                onTogglePack = remember(selectedPinyinPackIdsList, selectedPinyinPackIds) {
                    { id ->
                        selectedPinyinPackIdsList.value =
                            OnboardingPinyinDictFlowHelper.togglePack(
                                currentSelected = selectedPinyinPackIds,
                                packId = id,
                            ).toList()
                    }
                },
                onNext = remember(
                    selectedPinyinPackIds,
                    rimeDataManager,
                    context,
                    appLang,
                    currentStep,
                    selectedTypingChoice,
                ) {
                    {
                        // Turns the selected ids into download flags plus an optional grammar
                        // model id. Selecting nothing yields a plan with no tasks.
                        val enqueuePlan = OnboardingPinyinDictFlowHelper.buildEnqueuePlan(
                            selectedIds = selectedPinyinPackIds,
                        )
                        // When no pack is selected, nothing is queued and no toast is shown, but
                        // the step still advances below.
                        if (enqueuePlan.hasAnyTask) {
                            rimeDataManager.enqueueOnboardingPinyinPacksAsync(
                                downloadRimeIceFull = enqueuePlan.downloadFullRimeIce,
                                downloadTencentVec = enqueuePlan.downloadTencentVec,
                                downloadGrammarModelId = enqueuePlan.grammarModelId,
                            )
                            // The toast text is picked by app language from three variants and
                            // tells the user that typing keeps working while the downloads run.
                            Toast.makeText(
                                context,
                                AppStrings.pick(
                                    appLang,
                                    "✓ 已加入后台加速下载队列，下载期间可正常打字",
                                    "✓ Queued in background — built-in dictionary works immediately",
                                    "✓ 已加入背景加速下載佇列，下載期間可正常打字",
                                ),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        // The next index is computed from the target stage and the typing choice,
                        // so the jump lands on the voice and AI stage whatever position that stage
                        // has for the current choice.
                        currentStep.intValue =
                            OnboardingPinyinDictFlowHelper.stepIndexForStage(
                                OnboardingStage.VOICE_AI_ROUTE,
                                selectedTypingChoice.value,
                            )
                    }
                },
            )

            // Every holder used by this stage is read up front so that any edit to the route,
            // provider, key, URL or verification state redraws the form.
            OnboardingStage.VOICE_AI_ROUTE -> {
                val route = selectedVoiceRoute.value
                val polishEnabled = include08bPolish.value
                val providerIdValue = selectedCloudProviderId.value
                val apiKeyText = cloudApiKeyInput.value
                val baseUrlText = cloudCustomBaseUrl.value
                val apiKeyVisible = showApiKeyPlain.value
                val verifyingKey = isVerifyingCloudKey.value
                val verifyError = cloudVerifyError.value
                OnboardingStep3VoiceAndAiRoute(
                    selectedRoute = route,
                    ramTier = ramTier,
                    canDownload08b = canDownload08b,
                    include08bPolish = polishEnabled,
                    orderedCloudSpecs = orderedCloudSpecs,
                    selectedCloudProviderId = providerIdValue,
                    cloudApiKeyInput = apiKeyText,
                    cloudCustomBaseUrl = baseUrlText,
                    showApiKeyPlain = apiKeyVisible,
                    isVerifyingCloudKey = verifyingKey,
                    cloudVerifyError = verifyError,
                    onRouteChange = remember(selectedVoiceRoute) {
                        {
                            // Any earlier verification error is cleared when the route changes, so
                            // an error from one route is not shown on another.
                            selectedVoiceRoute.value = it
                            cloudVerifyError.value = null
                        }
                    },
                    onInclude08bChange = remember(include08bPolish) {
                        { include08bPolish.value = it }
                    },
                    onCloudProviderPick = remember(
                        selectedCloudProviderId,
                        settings,
                        cloudApiKeyInput,
                        cloudCustomBaseUrl,
                    ) {
                        { providerId ->
                            selectedCloudProviderId.value = providerId
                            // Loads saved credentials from the current settings for the picked
                            // provider id. A provider with nothing saved gets empty key and URL
                            // fields, so a key typed for one provider is never carried over to
                            // another.
                            val persistedVault = UnifiedProviderCatalog.hydrateVaultFromSettings(settings.value)
                            val persistedCredential = persistedVault[providerId]
                            cloudApiKeyInput.value = persistedCredential?.apiKey.orEmpty()
                            cloudCustomBaseUrl.value = persistedCredential?.customBaseUrl.orEmpty()
                            cloudVerifyError.value = null
                        }
                    },
                    onApiKeyChange = remember(cloudApiKeyInput) {
                        {
                            cloudApiKeyInput.value = it
                            cloudVerifyError.value = null
                        }
                    },
                    onCloudBaseUrlChange = remember(cloudCustomBaseUrl) {
                        { cloudCustomBaseUrl.value = it }
                    },
                    onToggleKeyVisibility = remember(showApiKeyPlain) {
                        { showApiKeyPlain.value = !showApiKeyPlain.value }
                    },
                    onPasteFromClipboard = remember(context, cloudApiKeyInput) {
                        {
                            // The safe cast and null-safe calls mean a missing clipboard service,
                            // an empty clip or a null text all end as an empty string.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            // Only the first clip item is used, converted to text and trimmed. For
                            // example, "  key-123\n" becomes "key-123".
                            val clip = clipboard?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim().orEmpty()
                            if (clip.isNotEmpty()) {
                                cloudApiKeyInput.value = clip
                                cloudVerifyError.value = null
                            } else {
                                // An empty clipboard leaves the current key input unchanged.
                                Toast.makeText(context, "剪贴板为空", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    onShowKeyGuide = remember { { showKeyGuideDialog.value = true } },
                    onEnableOfflineVoice = remember(
                        registrySnapshot,
                        include08bPolish,
                        animatedScope,
                        context,
                        repository,
                        step3Result,
                        currentStep,
                        selectedTypingChoice,
                        micPermissionLauncher,
                    ) {
                        {
                            // Built as a closure so it can run at once or be stored until the
                            // permission result arrives. The 0.8b slot counts as enabled when
                            // polish is on and the model is either downloadable or already
                            // installed. For example, with polish on, no download allowed and the
                            // model installed, it is enabled and ready, so nothing is queued and
                            // llmEnabled then depends only on slmEngineAvailable.
                            val continueWithOfflineVoice: () -> Unit = {
                                val asrReady = registrySnapshot.isInstalled("asr_sensevoice_small")
                                val slmEnabled = include08bPolish.value && (canDownload08b || registrySnapshot.isInstalled("slm_core_0_8b"))
                                val slmReady = registrySnapshot.isInstalled("slm_core_0_8b")
                                if (!asrReady) {
                                    // runCatching discards any failure to queue the download, so
                                    // the step still saves settings and advances even when queuing
                                    // throws.
                                    runCatching {
                                        ModelDownloadWorker.enqueueDownload(context, "asr_sensevoice_small")
                                    }
                                }
                                if (slmEnabled && !slmReady && canDownload08b) {
                                    // Queued only when the slot is enabled, the model is missing
                                    // and the device allows the download. An installed model is
                                    // never queued again.
                                    runCatching {
                                        ModelDownloadWorker.enqueueDownload(context, "slm_core_0_8b")
                                    }
                                }
                                val llmEnabled = slmEnabled && registrySnapshot.slmEngineAvailable
                                repository.updateSettings {
                                    // Forces OFFLINE_ONLY mode and the ASR model id. The keyboard
                                    // opens on the voice tab only if ASR is already installed,
                                    // otherwise on the letter keyboard. The SLM model id is
                                    // replaced only when llmEnabled is true; otherwise the earlier
                                    // choice is kept. The result then records VOICE_READY or
                                    // OFFLINE_DOWNLOADING on the same asrReady test.
                                    it.copy(
                                        llmConfig = it.llmConfig.copy(enabled = llmEnabled),
                                        lastKeyboardTab = if (asrReady) "VOICE" else "QWERTY",
                                        offlineConfig = it.offlineConfig.copy(
                                            mode = OfflineMode.OFFLINE_ONLY,
                                            slmSlotOn = llmEnabled,
                                            selectedAsrModelId = "asr_sensevoice_small",
                                            selectedSlmModelId = if (llmEnabled) "slm_core_0_8b" else it.offlineConfig.selectedSlmModelId,
                                        ),
                                    )
                                }
                                step3Result.value =
                                    if (asrReady) OnboardingStep3Result.VOICE_READY else OnboardingStep3Result.OFFLINE_DOWNLOADING
                                currentStep.intValue =
                                    OnboardingPinyinDictFlowHelper.stepIndexForStage(
                                        OnboardingStage.LIVE_TRIAL,
                                        selectedTypingChoice.value,
                                    )
                            }
                            // Without the mic permission, the step continues once the permission result arrives.
                            if (hasMicRecordPermission(context)) {
                                // With the permission already granted, settings are saved and the
                                // step advances immediately.
                                continueWithOfflineVoice()
                            } else {
                                // The continuation is stored before the permission request is
                                // launched, so it is already in place when the result callback
                                // looks for it.
                                pendingAfterMicAction.value = continueWithOfflineVoice
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    },
                    onSaveCloudConfig = remember(
                        cloudApiKeyInput,
                        selectedCloudProviderId,
                        cloudCustomBaseUrl,
                        appLang,
                        scope,
                        aiEngine,
                        repository,
                        step3Result,
                        currentStep,
                        selectedTypingChoice,
                        context,
                        micPermissionLauncher,
                    ) {
                        // Labelled so that the validation failure below can return early from this
                        // lambda only.
                        saveCloud@{
                            // The key is trimmed so that whitespace picked up during pasting does
                            // not count as content and is not sent for verification.
                            val apiKey = cloudApiKeyInput.value.trim()
                            val providerId = selectedCloudProviderId.value
                            // A blank base URL falls back to a default endpoint. That value, not
                            // the raw input, is used both for the local endpoint check and for
                            // verification.
                            val normalizedBaseUrl = cloudCustomBaseUrl.value.trim().ifBlank { "https://api.openai.com/v1" }
                            val isCustomGateway = providerId == "custom_gateway"
                            // Only the custom gateway pointing at a local endpoint may have an
                            // empty key. For example, custom_gateway with a local URL and an empty
                            // key passes this check, while any other provider with an empty key
                            // stops here with an error.
                            val isLocalGateway = isCustomGateway &&
                                AiPipelineEngine.isLocalEndpoint(normalizedBaseUrl)
                            if (apiKey.isEmpty() && !isLocalGateway) {
                                cloudVerifyError.value =
                                    AppStrings.pick(appLang, "请先粘贴对应平台的 API Key", "Please paste a valid API Key first", "請先貼上對應平台的 API Key")
                                // On the early return the verifying flag is never set, so the form
                                // stays editable with the error shown.
                                return@saveCloud
                            }
                            // Sets the verifying flag and clears the old error before the
                            // coroutine starts, so the UI shows progress at once.
                            isVerifyingCloudKey.value = true
                            cloudVerifyError.value = null
                            scope.launch {
                                // Receives the verifying flag, error, result, step and pending mic
                                // action holders, so any state changes after verification are made
                                // through the same holders this class reads.
                                verifyCloudKeyAndContinue(
                                    isCustomGateway = isCustomGateway,
                                    normalizedBaseUrl = normalizedBaseUrl,
                                    aiEngine = aiEngine,
                                    apiKey = apiKey,
                                    appLang = appLang,
                                    context = context,
                                    micPermissionLauncher = micPermissionLauncher,
                                    selectedCloudProviderId = selectedCloudProviderId,
                                    isVerifyingCloudKey = isVerifyingCloudKey,
                                    cloudVerifyError = cloudVerifyError,
                                    repository = repository,
                                    step3Result = step3Result,
                                    selectedTypingChoice = selectedTypingChoice,
                                    currentStep = currentStep,
                                    pendingAfterMicAction = pendingAfterMicAction,
                                )
                            }
                        }
                    },
                )
            }

            else -> {
                // Covers the live trial stage and any other stage not matched above.
                OnboardingStep4LiveTrial(
                    settings = settings.value,
                    step3Result = step3Result.value,
                    readiness = readiness,
                    snapshot = registrySnapshot,
                    trialText = trialText.value,
                    onTrialTextChange = remember(trialText) {
                        { trialText.value = it }
                    },
                    onPickTheme = remember(repository) {
                        { themeId ->
                            repository.updateSettings {
                                // Entitlement is resolved from the settings being updated, not
                                // from the settings shown on screen, so the decision and the write
                                // use the same state.
                                val snapshot = ProEntitlementManager.resolveSnapshot(it)
                                // A theme goes through the trial path only if it is not
                                // "system_auto", the user lacks full access, and the theme is not
                                // free. If startLiveThemeTrial returns null, the settings are
                                // returned unchanged.
                                if (themeId != "system_auto" && !snapshot.hasFullProAccess && !ProEntitlementManager.isFreeThemeId(themeId)) {
                                    ProEntitlementManager.startLiveThemeTrial(
                                        settings = it,
                                        themeId = themeId,
                                    ) ?: it
                                } else {
                                    // Applies the theme directly and clears the trial preview id
                                    // and expiry, so no earlier trial stays active.
                                    it.copy(
                                        activeKeyboardThemeId = themeId,
                                        themeTrialPreviewId = "",
                                        themeTrialExpiresAtMs = 0L,
                                    )
                                }
                            }
                        }
                    },
                    onEnableVoiceIme = remember(repository) {
                        {
                            // Only switches the saved keyboard tab to voice and leaves every other
                            // setting as it was.
                            repository.updateSettings {
                                it.copy(lastKeyboardTab = "VOICE")
                            }
                        }
                    },
                )
            }
        }
    }
}
