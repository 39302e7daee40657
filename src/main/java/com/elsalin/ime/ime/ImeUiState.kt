/*
 * Holds one immutable snapshot of the keyboard's UI: voice phase, active tab, editor selection,
 * composing and candidate data, open panels, captured chat context, and reply-card and Ask AI
 * results. Every field has a default, so a fresh instance describes an idle voice tab with nothing
 * selected or composed. Updates go through copy, and the computed getters read the current fields
 * on every access with no cached state. They merge several flags into single answers the UI reads
 * directly: whether chat context applies, whether composition is in progress, which phrase hint to
 * show, when the prediction bar appears, what selected text counts, and which voice sub-panel to
 * render. Enter-key behavior is passed to ImeLogic using the stored editor options and input type.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.ime.autofill.InlineAutofillUiState
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ime.jev.JevCopilotResult
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.ime.jev.memory.SessionMemoryRecord

/**
 * Raw values such as rawSelectedText and capturedChatContext sit next to per-turn ignore flags, so
 * the getters can hide them for one turn without discarding them, and hasIgnoredSelection can
 * still report what was hidden.
 */
data class ImeUiState(
    val voicePhase: VoicePhase = VoicePhase.Idle,
    val tabMode: KeyboardTabMode = KeyboardTabMode.VOICE,
    val inputSessionToken: Int = 0,
    val voiceSubPanel: VoiceSubPanel = VoiceSubPanel.NONE,
    val activeIntentMode: VoiceIntentMode = VoiceIntentMode.DICTATE,
    val isArcTranslateActive: Boolean = false,
    val arcStartedFromHandsFree: Boolean = false,
    val isArcCancelHovered: Boolean = false,
    val arcSelectedLanguage: String = "",
    val isPunctuationStripOpen: Boolean = false,
    val autoLearnedToastTerm: String? = null,
    val targetPackage: String = "",
    val targetAppName: String = "未知应用",
    val currentInputType: Int = 0,
    val currentImeOptions: Int = 0,
    val rawSelectedText: String = "",
    /** When true, [rawSelectedText] is ignored for this turn. */
    val ignoreSelectionForThisTurn: Boolean = false,
    val undoSnapshot: UndoSnapshot? = null,
    val isStylePickerExpanded: Boolean = false,
    val isHistoryDrawerOpen: Boolean = false,
    /** True when audio from the latest attempt is cached for a retry. */
    val hasCachedAudioForRetry: Boolean = false,
    val isFlypyChineseMode: Boolean = true,
    val flypyComposingCode: String = "",
    val flypyCandidates: List<FlypyCandidate> = emptyList(),
    val isFlypyCandidateSheetExpanded: Boolean = false,
    val isClipboardOpen: Boolean = false,
    // 表情面板是否展开（任意 Tab）
    val isExpressionPanelOpen: Boolean = false,
    val activeExpressionTab: ExpressionTab = ExpressionTab.EMOJI,
    /** 工具面板是否打开。 */
    val isToolPanelOpen: Boolean = false,
    /** 工具面板内各折叠行的展开状态。 */
    val isToolPanelHeightExpanded: Boolean = false,
    val isToolPanelSchemeExpanded: Boolean = false,
    val isToolPanelDoublePinyinSubOpen: Boolean = false,
    val isToolPanelThemeExpanded: Boolean = false,
    /** 剪贴板新鲜条目横幅。 */
    val freshClipboardBannerItem: ClipboardEntry? = null,
    /** 快捷操作反馈提示。 */
    val quickActionToast: String? = null,
    val streamingPartialPreview: String = "",
    val liveWriteStatus: LiveWriteUiStatus = LiveWriteUiStatus.INACTIVE,
    val preeditDisplay: String = "",
    val t9Syllables: List<String> = emptyList(),
    val hasMoreCandidates: Boolean = false,
    /** 当前输入方案。 */
    val activeInputScheme: InputScheme = InputScheme.FLYPY_TABLE,
    /** 码表增强是否启用。 */
    val codetableEnhancerActive: Boolean = false,
    /** 单字模式是否启用。 */
    val singleCharModeEnabled: Boolean = false,
    /** 当前编码下已置顶的词。 */
    val pinnedWordsForCurrentCode: Set<String> = emptySet(),
    /** 日期偏移是否激活。 */
    val isOrqDateActive: Boolean = false,
    /** 日期偏移天数。 */
    val orqDateOffsetDays: Int = 0,
    val passiveMathResult: String? = null,
    val passiveMathExpression: String? = null,
    val passiveMathEndsWithEquals: Boolean = false,
    /** 是否处于造词模式。 */
    val isPhraseRecording: Boolean = false,
    val recordedPhraseBuffer: String = "",
    val recordedPhraseCode: String? = null,
    /** L2 自动录词候选；建议词或编码为空时不显示。 */
    val l2PhraseSuggestionWord: String? = null,
    val l2PhraseSuggestionCode: String? = null,
    /** 英文候选；与中文 [predictionCandidates] 分开展示。 */
    val englishSuggestions: List<String> = emptyList(),
    /** 上屏后替换本段英文所需删除的字符数。 */
    val englishSuggestionReplaceLength: Int = 0,
    /** 句首自动大写是否激活。 */
    val englishAutoCapActive: Boolean = false,
    /** Rime 方案是否正在部署。 */
    val isRimeDeploying: Boolean = false,
    /** 输入中附带的 emoji 候选。 */
    val composingEmojiSuggestions: List<String> = emptyList(),
    /** 上屏后在预测栏展示的 emoji 候选。 */
    val postCommitEmojiSuggestions: List<String> = emptyList(),
    val predictionCandidates: List<FlypyCandidate> = emptyList(),
    val aiCompletionSuggestion: String? = null,
    val isIncognitoMode: Boolean = false,
    val activeHeightLevel: Int = 0,
    val activeHeightMode: KeyboardHeightMode = KeyboardHeightMode.LIFT,
    val activeLiftLevel: Int = 0,
    val activeBottomLiftDp: Int = 0,
    val activeCandidateFontScale: CandidateFontScale = CandidateFontScale.STANDARD,
    val systemBottomInsetPx: Int = 0,
    val reservedSystemBottomInsetPx: Int = 0,
    val isT9QuickPunctuationOpen: Boolean = false,
    /** T9 当前循环中的符号。 */
    val activeT9CycleSymbol: String? = null,
    val inlineAutofillState: InlineAutofillUiState = InlineAutofillUiState(),
    val capturedChatContext: CapturedChatContext = CapturedChatContext(),
    /** When true, chat context is ignored for this turn only. */
    val ignoreChatContextForThisTurn: Boolean = false,
    /** Whether to show the chat-context disclosure prompt. */
    val showChatContextDisclosurePrompt: Boolean = false,
    /** Selected help-write prompt preset. */
    val selectedHelpWritePreset: HelpWritePromptPreset? = null,
    /** Clipboard entry for the big-bang view. */
    val bigBangClipboardItem: ClipboardEntry? = null,
    /** JEV 候选回复卡数据；null 表示无候选。 */
    val jevCopilotResult: JevCopilotResult? = null,
    /** JEV 候选是否加载中。 */
    val isJevLoading: Boolean = false,
    val isJevThinking: Boolean = false,
    /** JEV 候选回复卡错误信息。 */
    val jevErrorMessage: String? = null,
    /** JEV 当前选中的策略索引，默认 -1。 */
    val selectedJevStrategyIndex: Int = -1,
    /** JEV 用户补充的一句话。 */
    val jevUserBottomLine: String = "",
    // JEV 下一轮要排除的回复。
    val jevExcludedReplies: List<String> = emptyList(),
    /** JEV：全屏截取进行中。 */
    val isFullScreenPeekCapturing: Boolean = false,
    val isJevContextInspectorOpen: Boolean = false,
    val isJevRelationOverlayOpen: Boolean = false,
    val jevActiveSessionUid: String? = null,
    val jevIsEphemeralSession: Boolean = false,
    val jevPrivateRelationTag: PrivateRelationTag = PrivateRelationTag.UNSET,
    val jevGroupSceneTag: GroupSceneTag = GroupSceneTag.UNSET,
    val jevCustomRelationNote: String = "",
    val jevRecentReusableSessions: List<SessionMemoryRecord> = emptyList(),
    val jevMemoryBypassedByPrivacy: Boolean = false,
    val jevAutoRelinkedNotice: String? = null,
    val isNumberLayerActive: Boolean = false,
    val isNineGridNumberPadActive: Boolean = false,
    val externalNineGridOverride: Boolean? = null,
    val currentEditorText: String = "",
    val askAiQuery: String = "",
    val askAiAnswer: String = "",
    val isAskAiLoading: Boolean = false,
    val askAiErrorMessage: String? = null,
    val askAiFromSelection: Boolean = false,
) {
    // Chat context counts only when context was captured, the user has not dismissed it for this
    // turn, and incognito mode is off, so incognito alone suppresses context that was already
    // captured.
    val hasActiveChatContext: Boolean
        get() = capturedChatContext.hasContext && !ignoreChatContextForThisTurn && !isIncognitoMode

    // Returns an empty list whenever context is inactive, so callers need not check
    // hasActiveChatContext themselves.
    val effectiveChatContextMessages: List<String>
        get() = if (hasActiveChatContext) capturedChatContext.formattedMessages else emptyList()

    // When context is inactive this returns an empty string rather than null, in the same way the
    // message list above falls back to empty.
    val effectiveChatScreenshotBase64: String
        get() = if (hasActiveChatContext) capturedChatContext.screenshotJpegBase64 else ""

    // Composing requires the QWERTY tab and Chinese mode; a non-empty preeditDisplay is enough on
    // its own, even when flypyComposingCode is empty.
    val isFlypyComposing: Boolean
        get() = tabMode == KeyboardTabMode.QWERTY && isFlypyChineseMode &&
            (flypyComposingCode.isNotEmpty() || preeditDisplay.isNotEmpty())

    /** 造词 / 录词提示文字；无提示时为 null。 */
    val activePhraseSuggestionLabel: String?
        get() = when {
            // Counts code points rather than chars, so two Han characters give 2 and qualify,
            // while a single supplementary-plane character has length 2 but only one code point
            // and does not. A blank or null code also sends the case to the next branch.
            isPhraseRecording && recordedPhraseBuffer.codePointCount(
                0,
                recordedPhraseBuffer.length,
            ) >= 2 && !recordedPhraseCode.isNullOrBlank() ->
                "+ 存入个人词: $recordedPhraseBuffer · ${recordedPhraseCode}"

            // Catches recording states that failed the branch above, such as a one-character
            // buffer or a missing code, and shows the in-progress label instead.
            isPhraseRecording && recordedPhraseBuffer.isNotEmpty() ->
                "+ 造词中: $recordedPhraseBuffer"

            // Reached only when the recording branches do not apply, including recording with an
            // empty buffer. Word and code must both be non-blank, so a suggestion with a known
            // word but no code shows nothing.
            !l2PhraseSuggestionWord.isNullOrBlank() && !l2PhraseSuggestionCode.isNullOrBlank() ->
                "+ 录入: $l2PhraseSuggestionWord · $l2PhraseSuggestionCode"

            else -> null
        }

    /** 是否显示预测栏。 */
    val isPredictionBarVisible: Boolean
        get() = tabMode == KeyboardTabMode.QWERTY &&
            !isFlypyComposing &&
            !isT9QuickPunctuationOpen &&
            !inlineAutofillState.hasVisibleSuggestions &&
            voicePhase !is VoicePhase.Recording &&
            voicePhase !is VoicePhase.Processing &&
            rawSelectedText.isBlank() &&
            (
                (
                    isFlypyChineseMode && (
                        predictionCandidates.isNotEmpty() ||
                            postCommitEmojiSuggestions.isNotEmpty() ||
                            !aiCompletionSuggestion.isNullOrBlank() ||
                            !activePhraseSuggestionLabel.isNullOrBlank()
                        )
                    ) ||
                    (!passiveMathResult.isNullOrBlank()) ||
                    (!isFlypyChineseMode && englishSuggestions.isNotEmpty())
                )

    // The ignore flag blanks the selection without clearing rawSelectedText, so turning the flag
    // off brings the same selection back.
    val effectiveSelectedText: String
        get() = if (ignoreSelectionForThisTurn) "" else rawSelectedText

    // Driven by the effective selection, so a whitespace-only selection or an ignored one leaves
    // speak-to-edit off.
    val isSpeakToEditActive: Boolean
        get() = effectiveSelectedText.isNotBlank()

    // True only when a real selection is being hidden: raw "abc" with the flag on gives true,
    // while the flag on with a blank raw selection gives false.
    val hasIgnoredSelection: Boolean
        get() = ignoreSelectionForThisTurn && rawSelectedText.isNotBlank()

    // Off the voice tab, any non-blank selection shows the pill. On the voice tab it appears only
    // when the selection is ignored, because otherwise resolvedVoiceSubPanel already yields
    // SPEAK_TO_EDIT unless a JEV or Ask AI card is open.
    val shouldShowTopBarSpeakToEditPill: Boolean
        get() = rawSelectedText.isNotBlank() &&
            (tabMode != KeyboardTabMode.VOICE || ignoreSelectionForThisTurn)

    // Uses the two-argument overload; resolveEnterActionInfo below passes an explicit locale flag
    // when the caller knows it.
    val enterActionInfo: EnterActionInfo
        get() = ImeLogic.resolveEnterAction(currentImeOptions, currentInputType)

    // Reads the same stored options and input type as enterActionInfo and differs only in
    // forwarding isChineseLocale.
    fun resolveEnterActionInfo(isChineseLocale: Boolean): EnterActionInfo =
        ImeLogic.resolveEnterAction(currentImeOptions, currentInputType, isChineseLocale)

    // Resolves the panel in priority order, so the stored voiceSubPanel is not always what is
    // rendered.
    val resolvedVoiceSubPanel: VoiceSubPanel
        get() = when {
            // The JEV reply card and the Ask AI card take precedence over any selection, so
            // opening either one hides speak-to-edit even when text is selected.
            voiceSubPanel == VoiceSubPanel.JEV_COPILOT -> VoiceSubPanel.JEV_COPILOT
            voiceSubPanel == VoiceSubPanel.ASK_AI_CARD -> VoiceSubPanel.ASK_AI_CARD
            // An effective selection forces speak-to-edit over NONE or any other stored panel.
            isSpeakToEditActive -> VoiceSubPanel.SPEAK_TO_EDIT
            // A stored SPEAK_TO_EDIT without an effective selection, for example after the
            // selection is ignored, collapses to NONE. The panel closes without the stored field
            // being reset.
            voiceSubPanel == VoiceSubPanel.SPEAK_TO_EDIT -> VoiceSubPanel.NONE
            else -> voiceSubPanel
        }
}
