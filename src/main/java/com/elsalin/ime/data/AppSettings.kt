package com.elsalin.ime.data

import com.elsalin.core.offline.PendingOfflineRestore
import com.elsalin.ime.ime.LanguageKeyAlignment

/**
 * Immutable settings snapshot in which every property has a default, so AppSettings() yields a
 * full default configuration and single fields change through copy(). Bottom lift is stored as two
 * values that combine in resolvedBottomLiftDp(): the keyboardBottomLiftDp override and the
 * keyboardLiftLevel preset. keyboardHeightLevel is not part of that calculation.
 */
data class AppSettings(
    val pipelineMode: PipelineMode = PipelineMode.DUAL_STAGE,
    val sttConfig: SttConfig = SttConfig(),
    val llmConfig: LlmConfig = LlmConfig(),
    val multimodalConfig: MultimodalConfig = MultimodalConfig(),
    val offlineConfig: OfflineModelConfig = OfflineModelConfig(),
    /** Restored offline package after a reinstall. */
    val pendingOfflineRestore: PendingOfflineRestore? = null,
    val themePreference: ThemePreference = ThemePreference.SYSTEM,
    val appLanguage: String = "system",
    val appAwareToneEnabled: Boolean = true,
    /** `"auto"` or a [ToneStyle.id] when not using App Aware automatic mode. */
    val selectedManualStyleId: String = "auto",
    val hapticFeedback: Boolean = true,
    val hapticPreset: HapticPreset = HapticPreset.SYSTEM,
    val hapticStrength: Int = 38,
    /** Native one-shot haptics: fuse strength 0–100 (percent). */
    val hapticNativeFuseStrength: Int = 50,
    /** Native one-shot haptics: pulse duration 50–200 (percent of the base duration). */
    val hapticNativeDurationPct: Int = 100,
    val interactionSounds: Boolean = true,
    val keySoundVolume: Int = 50,
    val recentEmojis: List<String> = emptyList(),
    /** Base 表情 → 记住的修饰符. */
    val emojiSkinTonePrefs: Map<String, String> = emptyMap(),
    val useSurroundingContext: Boolean = true,
    val autoLearnDictionary: Boolean = true,
    val flypyEnabled: Boolean = true,
    val flypyHintsEnabled: Boolean = true,
    /**
     * ，。 直接选第二 / 第三候选。默认**开启**。
     */
    val flypyCommaPeriodQuickSelect: Boolean = true,
    /** Restore last VOICE_ASR ↔ HTPY tab after process death. */
    val rememberLastKeyboardMode: Boolean = true,
    /** Persisted VOICE / HTPY tab name when [rememberLastKeyboardMode] is on. */
    val lastKeyboardTab: String = "VOICE",
    /** Restore Zh vs En Qwerty layout when reopening Qwerty after cold start. */
    val lastQwertyIsChinese: Boolean = true,
    /** Show a compact numeric row above the Qwerty letters. */
    val qwertyShowNumberRow: Boolean = false,
    /** Show the large character popup bubble above pressed Qwerty / NumPad keys. */
    val qwertyKeyPopupPreview: Boolean = true,
    /** Treat backspace swipe-up as an intentional clear-composition gesture. */
    val backspaceSwipeUpClearEnabled: Boolean = false,
    /** Capture copied text into the local clipboard history. */
    val clipboardEnabled: Boolean = true,
    val clipboardQuickPasteSuggestion: Boolean = true,
    /**
     * Best-effort global media pause/resume for dictation.
     */
    val pauseMediaWhileRecording: Boolean = true,
    /**
     * Whisper mode for low-volume or sensitive-input environments.
     */
    val whisperModeEnabled: Boolean = false,
    /** Long-press '=' opens a one-shot prompt to generate keyboard text with the configured AI provider. */
    val equalEqualAskAiEnabled: Boolean = true,
    val keyboardHeightLevel: Int = 0,
    val keyboardHeightMode: KeyboardHeightMode = KeyboardHeightMode.LIFT,
    /** Preset discrete bottom lift 0–4 → 0…32dp when [keyboardHeightMode] is [KeyboardHeightMode.LIFT]. */
    val keyboardLiftLevel: Int = 0,
    /** -1 = follow [keyboardLiftLevel] preset mapping; 0–56 = explicit lift. */
    val keyboardBottomLiftDp: Int = -1,
    val candidateFontScale: CandidateFontScale = CandidateFontScale.STANDARD,
    val oneHandedMode: OneHandedMode = OneHandedMode.OFF,
    /**
     * Mirror the 九宫拼音 grid so 1 sits at the right; separate from [oneHandedMode].
     */
    val t9LeftHandedMirror: Boolean = false,
    val languageKeyAlignment: LanguageKeyAlignment = LanguageKeyAlignment.LEFT_ALIGNED,
    /**
     * In number-primary mode (Qwerty ↔ NumberPad), the preferred "primary layout":
     * - false（默认）→ **Qwerty 风格数字** 为主
     * - true → NumPad 习惯
     */
    val preferredQwertyNineGridNumberPad: Boolean = false,
    /** When a number/phone/decimal field is focused, show the number pad without long-pressing. */
    val autoPopNineGridOnNumericField: Boolean = true,
    /** Space key long-press: open voice (hold-to-talk), or switch Zh/En. */
    val spaceLongPressAction: SpaceLongPressAction = SpaceLongPressAction.VOICE_HOLD,
    /** When true, send Voice/HTPY typing through live IME write-editor mode instead of commit. */
    val liveWriteToEditor: Boolean = true,
    /**
     * Which Chinese 拼音 stack runs when the HTPY 拼音 tab is 在用。默认 [InputScheme.RIME_PINYIN]。
     */
    val inputScheme: InputScheme = InputScheme.RIME_PINYIN,
    val doublePinyinLayout: DoublePinyinLayout = DoublePinyinLayout.FLYPY,
    /** Typing scheme choices recorded by onboarding and the scheme pickers. */
    val rimeEnabled: Boolean = true,
    val rimeSchemaInstalled: Boolean = false,
    val customSchemaEnabled: Boolean = false,
    val englishOnlyInput: Boolean = false,
    val chineseModeEnabled: Boolean = true,
    /**
     * Fixed Rime candidate order. `null` follows the shared Rime layer.
     */
    val fixedCandidateOrder: Boolean? = null,
    /**
     * English-prefix veto on top of Rime/拼音策略's hard-avoid set.
     */
    val englishPrefixVetoEnabled: Boolean = false,
    val codetableAutoEncodeEnabled: Boolean = false,
    val codetableFiveKeyBottomRow: Boolean = false,
    val xiaoheDirectCommandsEnabled: Boolean = true,
    val xiaoheReverseSplitEnabled: Boolean = true,
    val xiaoheNaturalContinuationEnabled: Boolean = true,
    val xiaoheNaturalContinuationLimit: Int = 3,
    val passiveCalculatorEnabled: Boolean = true,
    val englishModeWordSuggestionEnabled: Boolean = true,
    val englishAutoCap: Boolean = true,
    val englishAutoCorrect: Boolean = true,
    /** Layered phrase builder。**默认开启**。 */
    val phraseSuggestionL2Enabled: Boolean = true,
    val customKeyGesturesJson: String = "",
    /** Swipe-up keycap badges. */
    val keycapBadgeMode: KeycapBadgeMode = KeycapBadgeMode.SWIPE_UP,
    val predictionEnabled: Boolean = true,
    val aiCompletionEnabled: Boolean = false,
    val chatContextReplyEnabled: Boolean = false,
    /** Explicit acceptance for capturing the visible focused chat as cloud context. */
    val chatContextDisclosureAccepted: Boolean = false,
    /** Hide the chat context disclosure after "don't show again". */
    val chatContextDisclosureDismissed: Boolean = false,
    /** Just Ask Me: in-app Jev copilot (separate chat LLM) with optional chat context. */
    val jevCopilotEnabled: Boolean = true,
    /** 關閉時主應用與 IME 共用全域 LLM；開啟時 Jev 改走下方 [jevLlmConfig]。 */
    val jevUseDedicatedModel: Boolean = false,
    /** Defaults to Gemini `gemini-3.8-flash`, temperature 0.35, thinking auto. */
    val jevLlmConfig: LlmConfig = LlmConfig(
        enabled = true,
        presetId = "gemini_llm",
        baseUrl = "https://generativelanguage.googleapis.com/v1beta",
        apiKey = "",
        model = "gemini-3.8-flash",
        temperature = 0.35f,
        thinkingMode = ThinkingMode.AUTO,
    ),
    /** VISION 勾選：把螢幕截圖帶給雲端。 */
    val chatContextSendScreenshot: Boolean = true,
    /** Jev copilot prompt language; "system" follows the interface. */
    val jevLanguageMode: String = "system",
    /** Jev local memory. */
    val jevMemoryEnabled: Boolean = true,
    /** Hide the Jev entry icon in the keyboard top bar (applies while Jev is not available there). */
    val hideJevIcon: Boolean = false,
    /** Private title hint for Jev conversations. */
    val jevMaskTitleHintEnabled: Boolean = true,
    /** Manual incognito mode. */
    val manualIncognitoMode: Boolean = false,
    val inputStatsEnabled: Boolean = true,
    val onboardingCompleted: Boolean = false,
    val privacyPolicyAccepted: Boolean = false,
    /** Accessibility sensitive-use disclosure is separate from consent to open system Settings. */
    val playAccessibilityDisclosureAccepted: Boolean = false,
    /** First observed install timestamp. */
    val firstInstallEpochMs: Long = 0L,
    /** IME Pro free-trial units remaining. */
    val proFreeTrialRemaining: Int = 30,
    /** Persisted Pro certificate text. */
    val proLicenseCertificate: String = "",
    /** Play Store managed product owned on this account/device. */
    val proPlayPurchaseUnlocked: Boolean = false,
    val replyAttitudePresets: List<ReplyAttitudePreset> = DefaultPresets.defaultReplyAttitudes(),
    /** 每个提供者一套凭据。 */
    val providerVault: Map<String, ProviderCredential> = emptyMap(),
    val snippets: List<SnippetEntry> = DefaultPresets.defaultSnippets(),
    val historyRetention: HistoryRetention = HistoryRetention.FOREVER,
    val bubbleEnabled: Boolean = false,
    val bubbleDockLeft: Boolean = false,
    val bubbleYRatio: Float = 0.48f,
    val translationTargets: List<String> = DefaultPresets.defaultTranslationTargets(),
    val activeTranslateTarget: String = "English (US)",
    val styles: List<ToneStyle> = DefaultPresets.defaultStyles(),
    val appRules: List<AppToneRule> = DefaultPresets.defaultAppRules(),
    val dictionary: List<DictionaryEntry> = DefaultPresets.defaultDictionary(),
    val activeKeyboardThemeId: String = "system_auto",
    val activeCustomLayoutId: String = "default",
    /** 已安裝面板 JSON。 */
    val installedCustomThemesJson: String = "",
    /** 已安裝重排鍵盤 JSON（與面板分開存）。 */
    val installedCustomLayoutsJson: String = "",
    /** User-added theme bazaar sources. */
    val bazaarGitSources: List<String> = emptyList(),
    /** Theme on live trial until [themeTrialExpiresAtMs]. */
    val themeTrialPreviewId: String = "",
    /** Layout on live trial. */
    val themeTrialLayoutPreviewId: String = "",
    val themeTrialExpiresAtMs: Long = 0L,
    val themeTrialDailyDate: String = "",
    val themeTrialDailyUsedCount: Int = 0,
    val seenThemeBazaarIntro: Boolean = false,
    /** Glow the IME tool row theme dot once; persisted so re-entry does not light up forever. */
    val seenImeToolThemeDot: Boolean = false,
    /** Theme manager mascot overlay. */
    val showThemeMascot: Boolean = true,
    /**
     * Developer / QA only：覆寫有效 [ProTier]；空字串則還原實帳。
     */
    val debugProTierOverride: String = "",
) {
    /** Effective bottom lift in dp (0–56): explicit [keyboardBottomLiftDp] when set, else LIFT preset × 8. */
    fun resolvedBottomLiftDp(): Int {
        // Any non-negative override wins over the preset, whatever keyboardHeightMode is, so a
        // non-LIFT mode can still be lifted this way. Not only -1 but any negative value falls
        // through to the preset path, so 0 here means an explicit zero lift, not "use the preset".
        if (keyboardBottomLiftDp >= 0) {
            // The override is clamped to 0–56 dp, a wider range than the presets reach (at most 32
            // dp). A stored 80 resolves to 56.
            return keyboardBottomLiftDp.coerceIn(
                0,
                56,
            )
        }
        // keyboardHeightMode only controls whether the preset applies. It has no effect once an
        // explicit override is set.
        val preset = if (keyboardHeightMode ==
            KeyboardHeightMode.LIFT
        ) {
            // The preset level is clamped to 0–4 and scaled by 8, giving 0, 8, 16, 24 or 32 dp.
            // For example, level 3 gives 24 dp, an out-of-range level 9 clamps to 4 and gives 32
            // dp, and -2 clamps to 0 and gives 0 dp.
            keyboardLiftLevel.coerceIn(0, 4) *
                8
        } else {
            // Outside LIFT mode the preset contributes nothing, so the result is 0 dp unless an
            // explicit override is set.
            0
        }
        // The preset path already yields 0–32, so this clamp never changes its value. It keeps
        // both paths under the same 0–56 bound stated in the KDoc.
        return preset.coerceIn(0, 56)
    }
}
