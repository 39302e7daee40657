/*
 * Runs the first-run onboarding. Helpers check whether this app's keyboard is enabled and selected
 * and open the matching system screens. Stage composables cover enabling the keyboard, the typing
 * scheme, pinyin packs, the voice and AI route and a live trial. A host composable owns every
 * stage's state in remember or rememberSaveable holders, passes them to OnboardingStageContent,
 * calls that with the current step index, and moves the index forward or back. A lifecycle
 * observer and a settings observer refresh the keyboard flags. When the keyboard turns out to be
 * enabled after a trip to system settings, a picker coordinator is run with a hidden EditText as
 * its focus anchor. The scheme switch and the cloud key check are suspend helpers that must run in
 * a coroutine.
 */
package com.elsalin.ime.ui.screens

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.RamTier
import com.elsalin.core.offline.ReadinessState
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.UnifiedProviderSpec
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.localai.DeviceRamTierResolver
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- System IME and permission helpers used by the onboarding stages -------------------------

/** True when this app's keyboard is in the system's enabled input methods. */
internal fun isSystemImeEnabled(context: Context): Boolean {
    // Without the service the answer is false. The match is by package name only, so any input
    // method this package declares counts.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return false
    return imm.enabledInputMethodList.any { it.packageName == context.packageName }
}

/** True when this app's keyboard is the current default input method. */
internal fun isSystemImeSelected(context: Context): Boolean {
    // The setting holds a flattened component name. A missing value becomes an empty string, which
    // does not parse to a component name, so the result is false.
    val current = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty()
    return ComponentName.unflattenFromString(current)?.packageName == context.packageName
}

/** Opens the system keyboard picker. */
internal fun showSystemImePicker(context: Context) {
    // Without the input method service the call silently does nothing.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.showInputMethodPicker()
}

/** Opens the system screen where keyboards are enabled. */
internal fun openImeSettings(context: Context) {
    // NEW_TASK lets a context that is not an activity start the settings screen. runCatching
    // swallows a failed start, so the action then simply does nothing.
    val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}

/**
 * True only when RECORD_AUDIO is granted to this app at the moment of the call.
 */
internal fun hasMicRecordPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Re-reads the three system facts the first stage shows. */
internal fun refreshSystemImeStatus(
    context: Context,
    isImeEnabled: MutableState<Boolean>,
    isImeSelected: MutableState<Boolean>,
    hasMicPermission: MutableState<Boolean>,
) {
    // Each flag is read fresh from the system, so the values are current after a return from
    // settings, a settings change or a permission result.
    isImeEnabled.value = isSystemImeEnabled(context)
    isImeSelected.value = isSystemImeSelected(context)
    hasMicPermission.value = hasMicRecordPermission(context)
}

/** The hidden EditText that takes focus before the picker opens, as the coordinator's anchor. */
internal fun EditText.asImePickerFocusAnchor(): ImePickerFocusCoordinator.FocusAnchor {
    // The view is captured so the anonymous object delegates to this EditText. postDelayed wraps
    // the Kotlin lambda in a Runnable and returns the view's own result.
    val view = this
    return object : ImePickerFocusCoordinator.FocusAnchor {
        override fun requestFocus(): Boolean = view.requestFocus()
        override fun postDelayed(delayMs: Long, action: () -> Unit): Boolean = view.postDelayed({ action() }, delayMs)
        override fun isAttached(): Boolean = view.isAttachedToWindow
    }
}

/** Writes a built-in scheme to settings and switches the live engine to it. */
internal suspend fun applyBuiltinScheme(
    repository: AppRepository,
    rimeDataManager: RimeDataManager,
    scheme: InputScheme,
    layout: DoublePinyinLayout? = null,
) {
    // Settings are written first. This turns rimeEnabled on, turns custom schema and English-only
    // input off, and keeps the stored double pinyin layout when no layout is given.
    repository.updateSettings {
        it.copy(
            inputScheme = scheme,
            doublePinyinLayout = layout ?: it.doublePinyinLayout,
            rimeEnabled = true,
            customSchemaEnabled = false,
            englishOnlyInput = false,
        )
    }
    // Only schemes the enhanced engine handles need activating, and that sync call runs on the IO
    // dispatcher so it stays off the main thread.
    withContext(Dispatchers.IO) {
        if (rimeDataManager.isSchemeHandledByEnhancedEngine(scheme)) {
            rimeDataManager.activateEnhancedSchemeSync(scheme)
        }
    }
    // The live engine switch comes last, after settings and data. With no layout given, it takes
    // the layout stored in settings.
    TypeFreeApp.instance.rimeInputEngine.setInputScheme(scheme, layout ?: repository.settings.value.doublePinyinLayout)
}

/**
 * Checks the pasted key by listing the provider's models, stores it in the vault, switches the
 * pipeline to that provider, and moves on to the live trial once the mic permission is settled.
 */
internal suspend fun verifyCloudKeyAndContinue(
    isCustomGateway: Boolean,
    normalizedBaseUrl: String,
    aiEngine: AiPipelineEngine,
    apiKey: String,
    appLang: AppLang,
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    selectedCloudProviderId: MutableState<String>,
    isVerifyingCloudKey: MutableState<Boolean>,
    cloudVerifyError: MutableState<String?>,
    repository: AppRepository,
    step3Result: MutableState<OnboardingStep3Result>,
    selectedTypingChoice: MutableState<OnboardingTypingChoice>,
    currentStep: MutableIntState,
    pendingAfterMicAction: MutableState<(() -> Unit)?>,
) {
    // The provider id is read once, so the key is checked and saved for the same provider even if
    // the selection changes during the check.
    val providerId = selectedCloudProviderId.value
    val spec = UnifiedProviderCatalog.specFor(providerId)
    // The custom gateway uses the normalized URL the user typed. Every other provider uses its
    // catalog default.
    val baseUrl = if (isCustomGateway) normalizedBaseUrl else spec.defaultBaseUrl
    // Listing the LLM models with the key serves as the key check. A failed Result means the key
    // or the request was rejected.
    val check = aiEngine.fetchAvailableModels(ModelCapabilitySlot.LLM, baseUrl, apiKey)
    // Cleared before branching, so both success and failure end the verifying state.
    isVerifyingCloudKey.value = false
    val failure = check.exceptionOrNull()
    // On failure, only the error text is set: nothing is saved and the step does not change. A
    // failure without a message falls back to a generic network-or-auth phrase.
    if (failure != null) {
        cloudVerifyError.value = AppStrings.pick(
            appLang,
            "Key 校验失败：${failure.message ?: "网络或鉴权错误"}",
            "Key check failed: ${failure.message ?: "network or auth error"}",
            "Key 校驗失敗：${failure.message ?: "網路或鑑權錯誤"}",
        )
        return
    }
    // A single settings update takes the provider's stored credential, or a fresh one, and gives
    // it the new key. The custom base URL changes only for the custom gateway. The updated
    // credential then goes through applyQuickProviderSetup for this provider, and lastKeyboardTab
    // is set to VOICE.
    repository.updateSettings { s ->
        val current = UnifiedProviderCatalog.hydrateVaultFromSettings(s)[providerId] ?: ProviderCredential(providerId)
        val credential = current.copy(
            apiKey = apiKey,
            customBaseUrl = if (isCustomGateway) normalizedBaseUrl else current.customBaseUrl,
        )
        UnifiedProviderCatalog.applyQuickProviderSetup(UnifiedProviderCatalog.updateProviderCredential(s, credential), providerId)
            .copy(lastKeyboardTab = "VOICE")
    }
    // The continuation marks voice as ready and sets the step straight to the live trial index for
    // the current typing choice.
    val continueToTrial: () -> Unit = {
        step3Result.value = OnboardingStep3Result.VOICE_READY
        currentStep.intValue = OnboardingPinyinDictFlowHelper.stepIndexForStage(OnboardingStage.LIVE_TRIAL, selectedTypingChoice.value)
    }
    // With the permission already granted, the move is immediate. Otherwise the move is parked in
    // pendingAfterMicAction and the permission request is launched. The launcher's callback runs
    // the move only if the user grants access.
    if (hasMicRecordPermission(context)) {
        continueToTrial()
    } else {
        pendingAfterMicAction.value = continueToTrial
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

// ---- Stage 1: enable and switch ------------------------------------------------------------

@Composable
internal fun OnboardingStep1EnableAndSwitch(
    isImeEnabled: Boolean,
    isImeSelected: Boolean,
    privacyContent: @Composable () -> Unit,
    onEnableClick: () -> Unit,
    onOpenPicker: () -> Unit,
    onResetAndGoNext: () -> Unit,
) {
    val lang = LocalAppLanguage.current
    OnboardingStageCard(
        title = tr("第一步：启用并切换键盘", "Step 1: Enable & switch keyboard", "第一步：啟用並切換鍵盤"),
        subtitle = tr("在系统设置中启用本键盘，再把它设为当前输入法。", "Enable this keyboard in system settings, then make it the current input method.", "在系統設定中啟用本鍵盤，再把它設為目前輸入法。"),
    ) {
        // The enable row is emphasized until the keyboard is enabled. The switch row is emphasized
        // only when enabled but not selected, so at most one action stands out at a time.
        WizardStepItem(
            stepIndex = 1,
            title = tr("启用键盘", "Enable keyboard", "啟用鍵盤"),
            subtitle = tr("系统设置 › 屏幕键盘", "System settings › On-screen keyboards", "系統設定 › 螢幕鍵盤"),
            isComplete = isImeEnabled,
            actionLabel = tr("去启用", "Enable", "去啟用"),
            actionEmphasis = !isImeEnabled,
            onAction = onEnableClick,
        )
        WizardStepItem(
            stepIndex = 2,
            title = tr("切换为当前输入法", "Switch to it", "切換為目前輸入法"),
            subtitle = tr("在输入法选择器中选中本键盘", "Pick this keyboard in the input method picker", "在輸入法選擇器中選取本鍵盤"),
            isComplete = isImeSelected,
            actionLabel = tr("选择", "Select", "選擇"),
            actionEmphasis = isImeEnabled && !isImeSelected,
            onAction = onOpenPicker,
        )
        // With both steps done, the continue button shows. Otherwise the helper decides whether a
        // row with a settings fallback and a skip button appears, and the two buttons split the
        // width equally.
        if (isImeEnabled && isImeSelected) {
            Button(onClick = onResetAndGoNext, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                KeyboardGotItLabel()
            }
        } else if (OnboardingStep1FallbackHelper.shouldShowStep1FallbackRow(isImeEnabled = isImeEnabled, isImeSelected = isImeSelected)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onEnableClick, modifier = Modifier.weight(1f)) {
                    Text(OnboardingStep1FallbackHelper.switchInSettingsFallbackLabel(lang), style = MaterialTheme.typography.labelMedium)
                }
                TextButton(onClick = onResetAndGoNext, modifier = Modifier.weight(1f)) {
                    Text(OnboardingStep1FallbackHelper.skipForNowFallbackLabel(lang), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        privacyContent()
    }
}

// ---- Stage 2: typing scheme ------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OnboardingStep2TypingScheme(
    selectedTypingChoice: OnboardingTypingChoice,
    selectedDoublePinyinLayout: DoublePinyinLayout,
    orderedPresets: List<PresetSchemaCatalog.PresetSchemaInfo>,
    selectedPresetId: String,
    customZipImportedLabel: String,
    isApplyingScheme: Boolean,
    onTypingChoiceChange: (OnboardingTypingChoice) -> Unit,
    onDoublePinyinLayoutPick: (DoublePinyinLayout) -> Unit,
    onPresetPick: (String) -> Unit,
    onImportZipClick: () -> Unit,
    onApplyClick: () -> Unit,
) {
    val lang = LocalAppLanguage.current
    OnboardingStageCard(
        title = tr("第二步：选择打字方案", "Step 2: Choose a typing scheme", "第二步：選擇打字方案"),
        subtitle = tr("之后可在「键盘」页随时更换。", "You can change it any time on the Keyboard tab.", "之後可在「鍵盤」頁隨時更換。"),
    ) {
        // Every enum entry gets a card. The when is an exhaustive expression, so a new choice will
        // not compile until it has a label.
        OnboardingTypingChoice.entries.forEach { choice ->
            val label = when (choice) {
                OnboardingTypingChoice.ENGLISH_QWERTY -> tr("英文 QWERTY", "English QWERTY", "英文 QWERTY")
                OnboardingTypingChoice.PINYIN_26 -> tr("全拼 26 键", "Pinyin (26 keys)", "全拼 26 鍵")
                OnboardingTypingChoice.PINYIN_T9 -> tr("拼音九宫格", "Pinyin T9", "拼音九宮格")
                OnboardingTypingChoice.DOUBLE_FLYPY -> tr("双拼", "Double pinyin", "雙拼")
                OnboardingTypingChoice.CODETABLE -> tr("形码 / 码表方案", "Shape code / codetable", "形碼 / 碼表方案")
            }
            // The selected card uses primaryContainer with a fully transparent border. The others
            // use surface with a 40% outline.
            Surface(
                onClick = { onTypingChoiceChange(choice) },
                shape = RoundedCornerShape(12.dp),
                color = if (choice == selectedTypingChoice) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (choice == selectedTypingChoice) 0.0f else 0.4f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), fontWeight = FontWeight.SemiBold)
            }
        }
        // Layout chips appear only for double pinyin. Preset chips, with the semicolon tip, appear
        // only for the codetable choice.
        if (selectedTypingChoice == OnboardingTypingChoice.DOUBLE_FLYPY) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LayoutChips(
                    selectedDoublePinyinLayout = selectedDoublePinyinLayout,
                    appLang = lang,
                    onSelectDoublePinyinLayout = onDoublePinyinLayoutPick,
                )
            }
        }
        if (selectedTypingChoice == OnboardingTypingChoice.CODETABLE) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank imported label is passed as null.
                PresetChips(
                    presets = orderedPresets,
                    selectedPresetId = selectedPresetId,
                    onPickLocalZip = onImportZipClick,
                    onSelectPreset = onPresetPick,
                    importedZipLabel = customZipImportedLabel.ifBlank { null },
                )
            }
            OnboardingSemicolonTip()
        }
        // Disabled while a scheme is being applied, so a second tap cannot start another apply,
        // and the label changes to the applying text.
        Button(
            onClick = onApplyClick,
            enabled = !isApplyingScheme,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text(if (isApplyingScheme) tr("正在应用…", "Applying…", "正在套用…") else tr("应用并继续", "Apply & continue", "套用並繼續"))
        }
    }
}

// ---- Stage 2b: dictionary packs for pinyin ----------------------------------------------------

/** The card data of one downloadable pack. */
object OnboardingStepPinyinDictPacks {
    /**
     * sizeMb is shown with one decimal. An installed item has its checkbox disabled and shows an
     * installed line in place of its subtitle.
     */
    data class PackCardItem(
        val id: String,
        val title: String,
        val subtitle: String,
        val badge: String,
        val sizeMb: Double,
        val installed: Boolean,
    )
}

@Composable
internal fun OnboardingStepPinyinDictPacks(
    selectedPinyinPackIds: Set<String>,
    hasFullRimeIceDictionary: Boolean,
    hasTencentRimeIceDictionary: Boolean,
    installedGrammarModelId: String?,
    onTogglePack: (String) -> Unit,
    onNext: () -> Unit,
) {
    // One item per pack spec, in the helper's order. The two named ids get their own texts. Any
    // other id is treated as a grammar model: PACK_GRAM_BGC is labelled compact and the rest
    // extended, and each counts as installed only when it equals the installed grammar id.
    val items = OnboardingPinyinDictFlowHelper.PACK_SPECS.map { spec ->
        when (spec.id) {
            OnboardingPinyinDictFlowHelper.PACK_RIME_ICE_FULL -> OnboardingStepPinyinDictPacks.PackCardItem(
                spec.id, tr("雾凇全量词库", "Rime-Ice full lexicon", "霧凇全量詞庫"),
                tr("更全的常用词与网络新词", "Broader everyday and new words", "更全的常用詞與網路新詞"),
                tr("推荐", "Recommended", "推薦"), spec.sizeMb, hasFullRimeIceDictionary,
            )
            OnboardingPinyinDictFlowHelper.PACK_TENCENT_VEC -> OnboardingStepPinyinDictPacks.PackCardItem(
                spec.id, tr("腾讯词向量", "Tencent word corpus", "騰訊詞向量"),
                tr("大规模语料补充词条", "Large-corpus word supplement", "大規模語料補充詞條"),
                tr("可选", "Optional", "可選"), spec.sizeMb, hasTencentRimeIceDictionary,
            )
            else -> OnboardingStepPinyinDictPacks.PackCardItem(
                spec.id, tr("整句语法模型", "Sentence grammar model", "整句語法模型"),
                if (spec.id == OnboardingPinyinDictFlowHelper.PACK_GRAM_BGC) tr("精简版", "Compact", "精簡版") else tr("增强版", "Extended", "增強版"),
                tr("二选一", "Pick one", "二選一"), spec.sizeMb, installedGrammarModelId == spec.id,
            )
        }
    }
    // The selected total comes from the helper for the chosen ids and is formatted with one
    // decimal in the default locale. For example, 12.34 shows as 12.3.
    OnboardingStageCard(
        title = tr("拼音词库包", "Pinyin dictionary packs", "拼音詞庫包"),
        subtitle = tr(
            "已选约 ${"%.1f".format(OnboardingPinyinDictFlowHelper.totalSelectedMb(selectedPinyinPackIds))} MB，后台下载，内置词库可立即使用。",
            "About ${"%.1f".format(OnboardingPinyinDictFlowHelper.totalSelectedMb(selectedPinyinPackIds))} MB selected; downloads in background, built-in dictionary works now.",
            "已選約 ${"%.1f".format(OnboardingPinyinDictFlowHelper.totalSelectedMb(selectedPinyinPackIds))} MB，背景下載，內建詞庫可立即使用。",
        ),
    ) {
        items.forEach { item ->
            val checked = item.id in selectedPinyinPackIds
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An installed pack shows as checked and cannot be toggled. Otherwise the new
                // checkbox value is ignored, and onTogglePack gets the id to flip.
                Checkbox(checked = checked || item.installed, enabled = !item.installed, onCheckedChange = { onTogglePack(item.id) })
                Column(modifier = Modifier.weight(1f)) {
                    Text("${item.title} · ${"%.1f".format(item.sizeMb)} MB", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        if (item.installed) tr("已安装", "Installed", "已安裝") else item.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                PackBadge(item = item, isChecked = checked)
            }
        }
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text(tr("继续", "Continue", "繼續"))
        }
    }
}

// ---- Stage 3: voice and AI route -------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OnboardingStep3VoiceAndAiRoute(
    selectedRoute: OnboardingVoiceRoute,
    ramTier: RamTier,
    canDownload08b: Boolean,
    include08bPolish: Boolean,
    orderedCloudSpecs: List<UnifiedProviderSpec>,
    selectedCloudProviderId: String,
    cloudApiKeyInput: String,
    cloudCustomBaseUrl: String,
    showApiKeyPlain: Boolean,
    isVerifyingCloudKey: Boolean,
    cloudVerifyError: String?,
    onRouteChange: (OnboardingVoiceRoute) -> Unit,
    onInclude08bChange: (Boolean) -> Unit,
    onCloudProviderPick: (String) -> Unit,
    onApiKeyChange: (String) -> Unit,
    onCloudBaseUrlChange: (String) -> Unit,
    onToggleKeyVisibility: () -> Unit,
    onPasteFromClipboard: () -> Unit,
    onShowKeyGuide: () -> Unit,
    onEnableOfflineVoice: () -> Unit,
    onSaveCloudConfig: () -> Unit,
) {
    OnboardingStageCard(
        title = tr("语音与 AI 路线", "Voice & AI route", "語音與 AI 路線"),
        subtitle = tr("选本机离线，或填入云端服务商的 API Key。", "Go on-device offline, or paste a cloud provider's API key.", "選本機離線，或填入雲端服務商的 API Key。"),
    ) {
        // Two tabs choose the route, and only the chosen route's controls are shown below them.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            SegmentedTabButton(
                label = tr("本机离线", "On-device", "本機離線"),
                selected = selectedRoute == OnboardingVoiceRoute.LOCAL_OFFLINE,
                onClick = { onRouteChange(OnboardingVoiceRoute.LOCAL_OFFLINE) },
                modifier = Modifier.weight(1f),
            )
            SegmentedTabButton(
                label = tr("云端 API", "Cloud API", "雲端 API"),
                selected = selectedRoute == OnboardingVoiceRoute.CLOUD_API,
                onClick = { onRouteChange(OnboardingVoiceRoute.CLOUD_API) },
                modifier = Modifier.weight(1f),
            )
        }
        if (selectedRoute == OnboardingVoiceRoute.LOCAL_OFFLINE) {
            OnboardingProsConsContent()
            Text(
                tr("设备内存档位：${ramTier.label}", "Device memory tier: ${ramTier.label}", "裝置記憶體檔位：${ramTier.label}"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The polish-model switch appears only when the host allows the 0.8B download.
            if (canDownload08b) {
                PreferenceSwitchRow(
                    title = tr("同时下载 0.8B 润色模型", "Also download the 0.8B polish model", "同時下載 0.8B 潤色模型"),
                    subtitle = tr("离线整理口语与标点", "Tidies speech and punctuation offline", "離線整理口語與標點"),
                    checked = include08bPolish,
                    onCheckedChange = onInclude08bChange,
                )
            }
            Button(onClick = onEnableOfflineVoice, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text(tr("开启离线语音", "Enable offline voice", "開啟離線語音"))
            }
        } else {
            ProviderChoiceContent()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CloudProviderChips(
                    cloudSpecs = orderedCloudSpecs,
                    selectedCloudProviderId = selectedCloudProviderId,
                    onSelectCloudProvider = onCloudProviderPick,
                )
            }
            // Only the provider id custom_gateway asks for a base URL. The placeholder is only a
            // hint and is not used as a value.
            if (selectedCloudProviderId == "custom_gateway") {
                SyncedOutlinedField(
                    value = cloudCustomBaseUrl,
                    onValueChange = onCloudBaseUrlChange,
                    label = tr("Base URL", "Base URL", "Base URL"),
                    placeholder = "https://api.openai.com/v1",
                )
            }
            // The key is masked unless plain display is on. Any verify error marks the field as an
            // error and is also printed below it.
            OutlinedTextField(
                value = cloudApiKeyInput,
                onValueChange = onApiKeyChange,
                label = { Text("API Key") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                isError = cloudVerifyError != null,
                visualTransformation = if (showApiKeyPlain) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    Row {
                        IconButton(onClick = onToggleKeyVisibility) {
                            Icon(if (showApiKeyPlain) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
                        }
                        IconButton(onClick = onPasteFromClipboard) {
                            Icon(Icons.Default.ContentPaste, contentDescription = tr("粘贴", "Paste", "貼上"))
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (cloudVerifyError != null) {
                Text(cloudVerifyError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = onShowKeyGuide) { HowToGetKeyLink() }
                Spacer(Modifier.weight(1f))
                // Disabled while a check runs, so only one key check can be in flight from this
                // button.
                Button(onClick = onSaveCloudConfig, enabled = !isVerifyingCloudKey, shape = RoundedCornerShape(12.dp)) {
                    VerifyKeyButtonContent(isVerifyingKey = isVerifyingCloudKey)
                }
            }
        }
    }
}

// ---- Stage 4: live trial ---------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OnboardingStep4LiveTrial(
    settings: AppSettings,
    step3Result: OnboardingStep3Result,
    readiness: ReadinessState,
    snapshot: LocalModelRegistrySnapshot,
    trialText: String,
    onTrialTextChange: (String) -> Unit,
    onPickTheme: (String) -> Unit,
    onEnableVoiceIme: () -> Unit,
) {
    OnboardingStageCard(
        title = tr("试一试", "Try it out", "試一試"),
        subtitle = when (step3Result) {
            OnboardingStep3Result.VOICE_READY -> tr("语音已就绪：按住麦克风说话。", "Voice is ready: hold the mic and speak.", "語音已就緒：按住麥克風說話。")
            OnboardingStep3Result.OFFLINE_DOWNLOADING -> tr("离线模型正在后台下载，先用键盘打字试试。", "The offline model is downloading; try typing meanwhile.", "離線模型正在背景下載，先用鍵盤打字試試。")
            OnboardingStep3Result.SKIPPED_TYPING_ONLY -> tr("已跳过语音，随时可在「语音与 AI」页开启。", "Voice skipped; enable it any time on the Voice & AI tab.", "已跳過語音，隨時可在「語音與 AI」頁開啟。")
        },
    ) {
        OutlinedTextField(
            value = trialText,
            onValueChange = onTrialTextChange,
            placeholder = { Text(tr("在这里输入试试…", "Type here to try…", "在這裡輸入試試…")) },
            minLines = 3,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        // An indeterminate bar shows while the offline route is downloading and the snapshot does
        // not yet report asr_sensevoice_small as installed.
        if (step3Result == OnboardingStep3Result.OFFLINE_DOWNLOADING && !snapshot.isInstalled("asr_sensevoice_small")) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Only a NotReady readiness adds the hint. Other readiness states show nothing here.
        if (readiness is ReadinessState.NotReady) {
            Text(
                tr("语音暂未就绪", "Voice not ready yet", "語音暫未就緒"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(tr("挑一款免费主题", "Pick a free theme", "挑一款免費主題"), fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Four fixed theme ids. The first three get localized names, and material_you falls to
            // the else branch and its fixed label.
            listOf("system_auto", "classic_light", "obsidian_dark", "material_you").forEach { themeId ->
                FilterChip(
                    selected = settings.activeKeyboardThemeId == themeId,
                    onClick = { onPickTheme(themeId) },
                    label = {
                        Text(
                            when (themeId) {
                                "system_auto" -> tr("跟随系统", "System", "跟隨系統")
                                "classic_light" -> tr("经典浅色", "Classic light", "經典淺色")
                                "obsidian_dark" -> tr("曜石深色", "Obsidian dark", "曜石深色")
                                else -> "Material You"
                            },
                        )
                    },
                )
            }
        }
        // Offered only when the keyboard tab is not already VOICE and voice was not skipped.
        // Because the cloud path sets VOICE itself, the button is hidden after a successful key
        // check.
        if (settings.lastKeyboardTab != "VOICE" && step3Result != OnboardingStep3Result.SKIPPED_TYPING_ONLY) {
            OutlinedButton(onClick = onEnableVoiceIme, modifier = Modifier.fillMaxWidth()) {
                Text(tr("默认使用语音输入", "Use voice input by default", "預設使用語音輸入"))
            }
        }
    }
}

/**
 * Shared frame for every stage: a title, a muted subtitle, then the content, stacked with 12dp
 * gaps inside 18dp padding.
 */
@Composable
private fun OnboardingStageCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

// ---- Flow host -------------------------------------------------------------------------------

/**
 * First-run flow. It holds every stage's state, so going back and forth keeps what was entered;
 * finishing marks onboarding as completed and hands over to the main screens.
 */
@Composable
fun OnboardingFlowScreen(
    repository: AppRepository,
    aiEngine: AiPipelineEngine,
    onComplete: () -> Unit,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // The app singleton supplies the scheme data manager and the model registry here, and later
    // the live input engine.
    val app = TypeFreeApp.instance
    val rimeDataManager = app.rimeDataManager
    val settings = repository.settings.collectAsState()
    // The collected value is read at once, so any registry change recomposes the whole flow.
    val registrySnapshot = app.localModelRegistry.snapshot.collectAsState().value

    // Saveable, so the step survives configuration changes and recreation. Holders that use plain
    // remember, such as the typed key, do not.
    val currentStep = rememberSaveable { mutableIntStateOf(0) }
    // Read on resume: when it is true and the keyboard is now enabled, it is cleared and
    // autoTriggerPickerPending is set.
    val waitingForSystemImeEnable = remember { mutableStateOf(false) }
    val autoTriggerPickerPending = remember { mutableStateOf(false) }
    // One coordinator session for the whole flow, kept across recompositions.
    val pickerCoordinatorSession = remember { ImePickerFocusCoordinator.Session() }
    val isImeEnabled = remember { mutableStateOf(isSystemImeEnabled(context)) }
    val isImeSelected = remember { mutableStateOf(isSystemImeSelected(context)) }
    val hasMicPermission = remember { mutableStateOf(hasMicRecordPermission(context)) }
    // Filled by the hidden AndroidView factory and used as the focus anchor for the picker.
    val hiddenPickerEditText = remember { mutableStateOf<EditText?>(null) }

    val selectedTypingChoice = rememberSaveable { mutableStateOf(OnboardingTypingChoice.PINYIN_26) }
    // The layout is saved by its enum name, because the saveable holds a String.
    val selectedDoublePinyinLayoutName = rememberSaveable { mutableStateOf(settings.value.doublePinyinLayout.name) }
    // The name is mapped back to an enum entry. A name that matches no entry falls back to the
    // layout in settings.
    val selectedDoublePinyinLayout = DoublePinyinLayout.entries.firstOrNull { it.name == selectedDoublePinyinLayoutName.value }
        ?: settings.value.doublePinyinLayout
    val orderedPresets = PresetSchemaCatalog.BUILT_IN_PRESETS
    // Defaults to the first built-in preset, or to an empty id when there is none.
    val selectedPresetId = rememberSaveable { mutableStateOf(orderedPresets.firstOrNull()?.id.orEmpty()) }
    val customZipImportedLabel = remember { mutableStateOf("") }
    val isApplyingScheme = remember { mutableStateOf(false) }

    // Held as a list and turned into a set on each composition. The defaults are derived from the
    // dictionaries and grammar model already installed.
    val selectedPinyinPackIdsList = remember {
        mutableStateOf(
            OnboardingPinyinDictFlowHelper.defaultSelectedIds(
                hasFullRimeIce = rimeDataManager.hasFullRimeIceDictionary(),
                hasTencentVec = rimeDataManager.hasTencentRimeIceDictionary(),
                installedGrammarId = rimeDataManager.installedGrammarModelId(),
            ).toList(),
        )
    }
    val selectedPinyinPackIds = selectedPinyinPackIdsList.value.toSet()

    // The tier is computed once, from total device memory.
    val ramTier = remember { DeviceRamTierResolver.resolveRamTierFromBytes(DeviceRamTierResolver.snapshotMemory(context).totalRamBytes) }
    // Recomputed only when the tier changes. LOW_6GB never offers the 0.8B download, and neither
    // does a build without a downloadable source for slm_core_0_8b.
    val canDownload08b = remember(ramTier) {
        ramTier != RamTier.LOW_6GB && LocalInferenceEngineRegistry.hasDownloadableSlmSource("slm_core_0_8b")
    }
    val selectedVoiceRoute = rememberSaveable { mutableStateOf(OnboardingVoiceRoute.LOCAL_OFFLINE) }
    // Starts on when the download is possible. After that, rememberSaveable keeps the user's
    // choice.
    val include08bPolish = rememberSaveable { mutableStateOf(canDownload08b) }
    val orderedCloudSpecs = remember { OnboardingProviderOrderHelper.orderedCloudProviders() }
    val selectedCloudProviderId = rememberSaveable { mutableStateOf(orderedCloudSpecs.firstOrNull()?.id.orEmpty()) }
    // The key and base URL use plain remember, so they are not written into saved instance state.
    val cloudApiKeyInput = remember { mutableStateOf("") }
    val cloudCustomBaseUrl = remember { mutableStateOf("") }
    val showApiKeyPlain = remember { mutableStateOf(false) }
    val cloudVerifyError = remember { mutableStateOf<String?>(null) }
    val isVerifyingCloudKey = remember { mutableStateOf(false) }
    val showKeyGuideDialog = remember { mutableStateOf(false) }
    // Starts as skipped, so a trial reached without finishing a voice route runs as typing only.
    val step3Result = rememberSaveable { mutableStateOf(OnboardingStep3Result.SKIPPED_TYPING_ONLY) }
    val trialText = rememberSaveable { mutableStateOf("") }
    val pendingAfterMicAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Recomputed on every composition from the current settings and the registry snapshot.
    val readiness = SetupStatsHelper.resolveReadiness(settings.value, registrySnapshot)

    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasMicPermission.value = granted
        // The stored continuation runs only once the permission is granted.
        val next = pendingAfterMicAction.value
        // Cleared before running, so a later permission result cannot replay the same
        // continuation.
        pendingAfterMicAction.value = null
        if (granted) next?.invoke()
    }
    // A cancelled picker returns null, and nothing happens.
    val zipPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // On success, the chip label becomes the document's name, or the last uri segment when
            // the name cannot be read, and the preset id becomes the __imported_zip__ marker. Any
            // failure toasts its message.
            runCatching { importEnhancedSchemaFromUri(context, uri, rimeDataManager) }
                .onSuccess {
                    customZipImportedLabel.value = resolveDocumentDisplayName(context, uri) ?: uri.lastPathSegment.orEmpty()
                    selectedPresetId.value = "__imported_zip__"
                }
                .onFailure { e ->
                    android.widget.Toast.makeText(
                        context,
                        AppStrings.pick(appLang, "导入失败：${e.message}", "Import failed: ${e.message}", "匯入失敗：${e.message}"),
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }

    // Returning from system settings re-reads the IME state; the picker opens by itself once the
    // keyboard has just been enabled.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the context, so both observers are registered again if
    // either changes. ImeObserverDisposable receives both observers, and its result is the
    // effect's dispose result.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshSystemImeStatus(context, isImeEnabled, isImeSelected, hasMicPermission)
                // Only a resume that comes while waiting, with the keyboard now enabled, queues
                // the auto-open. The waiting flag is cleared so this happens once per trip to
                // settings.
                if (waitingForSystemImeEnable.value && isImeEnabled.value) {
                    waitingForSystemImeEnable.value = false
                    autoTriggerPickerPending.value = true
                }
            }
        }
        // Watches the default input method setting on the main looper, so choosing a keyboard in
        // the picker updates the flags without waiting for a resume.
        val defaultImeObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                refreshSystemImeStatus(context, isImeEnabled, isImeSelected, hasMicPermission)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Passing false means only this exact setting uri notifies, not uris below it.
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
            false,
            defaultImeObserver,
        )
        ImeObserverDisposable(lifecycleOwner, observer, this, context, defaultImeObserver)
    }
    // Restarts whenever the pending flag or the step changes, and returns at once when nothing is
    // pending.
    LaunchedEffect(autoTriggerPickerPending.value, currentStep.intValue) {
        if (!autoTriggerPickerPending.value) return@LaunchedEffect
        // The gate is rebuilt from fresh system reads on each call, so recheckState sees changes
        // made while the coordinator waits. Window focus is always reported as true.
        fun gate() = ImePickerFocusCoordinator.GateState(
            currentStep = currentStep.intValue,
            isImeEnabled = isSystemImeEnabled(context),
            isImeSelected = isSystemImeSelected(context),
            autoTriggerPending = autoTriggerPickerPending.value,
            isWindowFocused = true,
            isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
        // The callbacks give the coordinator a way to clear the pending flag, the hidden EditText
        // as its anchor while mounted, and a last check that the flow is still on step 0 without
        // this keyboard selected.
        pickerCoordinatorSession.runAutoTriggerWhenSettled(
            initialState = gate(),
            recheckState = { gate() },
            onConsumePending = { autoTriggerPickerPending.value = false },
            anchorProvider = { hiddenPickerEditText.value?.asImePickerFocusAnchor() },
            shouldStillShowPicker = { currentStep.intValue == 0 && !isSystemImeSelected(context) },
            showPicker = { showSystemImePicker(context) },
        )
    }

    // The holders are passed by reference, so a stage can change shared state. The returned
    // content is called below with the animation scope and a step index.
    val stageContent = OnboardingStageContent(
        privacyFooterSlot = { PrivacyNoteText() },
        context = context,
        waitingForSystemImeEnable = waitingForSystemImeEnable,
        autoTriggerPickerPending = autoTriggerPickerPending,
        pickerCoordinatorSession = pickerCoordinatorSession,
        currentStep = currentStep,
        selectedTypingChoice = selectedTypingChoice,
        selectedDoublePinyinLayout = selectedDoublePinyinLayout,
        selectedDoublePinyinLayoutName = selectedDoublePinyinLayoutName,
        orderedPresets = orderedPresets,
        selectedPresetId = selectedPresetId,
        zipPickerLauncher = zipPickerLauncher,
        scope = scope,
        repository = repository,
        rimeDataManager = rimeDataManager,
        appLang = appLang,
        selectedPinyinPackIds = selectedPinyinPackIds,
        selectedPinyinPackIdsList = selectedPinyinPackIdsList,
        selectedVoiceRoute = selectedVoiceRoute,
        ramTier = ramTier,
        canDownload08b = canDownload08b,
        include08bPolish = include08bPolish,
        orderedCloudSpecs = orderedCloudSpecs,
        selectedCloudProviderId = selectedCloudProviderId,
        settings = settings,
        cloudApiKeyInput = cloudApiKeyInput,
        cloudCustomBaseUrl = cloudCustomBaseUrl,
        showApiKeyPlain = showApiKeyPlain,
        registrySnapshot = registrySnapshot,
        step3Result = step3Result,
        micPermissionLauncher = micPermissionLauncher,
        aiEngine = aiEngine,
        readiness = readiness,
        trialText = trialText,
        isImeEnabled = isImeEnabled,
        isImeSelected = isImeSelected,
        hasMicPermission = hasMicPermission,
        hiddenPickerEditText = hiddenPickerEditText,
        customZipImportedLabel = customZipImportedLabel,
        isApplyingScheme = isApplyingScheme,
        cloudVerifyError = cloudVerifyError,
        isVerifyingCloudKey = isVerifyingCloudKey,
        showKeyGuideDialog = showKeyGuideDialog,
        pendingAfterMicAction = pendingAfterMicAction,
    )

    // The step count depends on the typing choice, so the progress bar and the last index shift
    // when the choice changes.
    val totalSteps = OnboardingPinyinDictFlowHelper.totalSteps(selectedTypingChoice.value)
    // Any step at or past the last index counts as last. Changing the typing choice to one with
    // fewer steps can therefore make the current step the last one.
    val isLastStep = currentStep.intValue >= totalSteps - 1
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        // Progress is (step + 1) / total. For example, step index 1 of 5 steps fills 40%.
        LinearProgressIndicator(
            progress = { (currentStep.intValue + 1f) / totalSteps },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            color = TypeFreeEmerald,
        )
        // The hidden field takes focus right before the picker opens, so the picker has an
        // editor to switch for; it exists only while stage one still needs the picker.
        if (ImePickerFocusCoordinator.shouldMountHiddenFocusAnchor(currentStep.intValue, isImeSelected.value)) {
            AndroidView(
                factory = { ctx -> EditText(ctx).also { hiddenPickerEditText.value = it } },
                modifier = Modifier.size(1.dp),
            )
            // The effect starts when the anchor mounts and is disposed when the anchor is removed,
            // at which point HiddenPickerDisposable gets the holder.
            DisposableEffect(Unit) { HiddenPickerDisposable(hiddenPickerEditText) }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp),
        ) {
            // Each step change animates between stages, and the stage content is given the
            // AnimatedContent scope and the target step.
            AnimatedContent(targetState = currentStep.intValue, label = "onboardingStage") { step ->
                stageContent(this, step)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (currentStep.intValue > 0) {
                // Back only decrements the index. Every stage's state lives in this host, so
                // entries are kept.
                TextButton(onClick = { currentStep.intValue -= 1 }) { OnboardingBackButtonContent() }
            }
            Spacer(Modifier.weight(1f))
            if (isLastStep) {
                Button(
                    onClick = {
                        repository.updateSettings { it.copy(onboardingCompleted = true) }
                        onComplete()
                    },
                    shape = RoundedCornerShape(12.dp),
                ) { OnboardingFinishLabel() }
            } else if (OnboardingPinyinDictFlowHelper.resolveStage(currentStep.intValue, selectedTypingChoice.value) == OnboardingStage.VOICE_AI_ROUTE) {
                // Voice can be skipped; the trial then runs typing only.
                TextButton(onClick = {
                    step3Result.value = OnboardingStep3Result.SKIPPED_TYPING_ONLY
                    currentStep.intValue = OnboardingPinyinDictFlowHelper.stepIndexForStage(OnboardingStage.LIVE_TRIAL, selectedTypingChoice.value)
                }) { LaterLabel() }
            }
        }
        Spacer(Modifier.height(4.dp))
    }

    // The guide names whichever provider is selected at the moment, looked up in the catalog.
    if (showKeyGuideDialog.value) {
        val spec = UnifiedProviderCatalog.specFor(selectedCloudProviderId.value)
        AlertDialog(
            onDismissRequest = { showKeyGuideDialog.value = false },
            title = { Text(tr("如何获取 API Key", "How to get an API key", "如何取得 API Key")) },
            text = {
                Text(
                    tr(
                        "登录 ${spec.name} 控制台，在「API Key」页新建一个 Key，复制后回到这里粘贴。",
                        "Sign in to the ${spec.name} console, create a key on its API Keys page, copy it and paste it here.",
                        "登入 ${spec.name} 控制台，在「API Key」頁新建一個 Key，複製後回到這裡貼上。",
                    ),
                )
            },
            confirmButton = { TextButton(onClick = { showKeyGuideDialog.value = false }) { Text(tr("知道了", "Got it", "知道了")) } },
        )
    }
}
