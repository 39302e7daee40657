/*
 * Draws the whole keyboard surface from one ImeUiState snapshot plus AppSettings, and routes user
 * input back out as ImeUiAction values through onAction. Most callback parameters default to a
 * lambda that wraps the matching action in onAction, so a caller can pass only onAction or
 * override single callbacks. From top to bottom the layout is a fixed 28dp pre-edit row, then a
 * canvas box holding the frame column: divider, panel area and an optional lift strip. In the
 * panel area a `when` chain picks one full-size panel, or else a top row over a main area with
 * overlays pinned above it. Arc translate draws over the faded panel, and the only state held here
 * is the divider color animation and a few remembered derived values.
 */
package com.elsalin.ime.ime

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.diagnostics.ImeDiagnosticLogger
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.ime.candidates.CandidateGridOverlay
import com.elsalin.ime.ime.candidates.CandidateStrip
import com.elsalin.ime.ime.candidates.FloatingPreeditCapsule
import com.elsalin.ime.ime.candidates.PredictionCandidateBar
import com.elsalin.ime.ime.candidates.T9QuickPunctuationBar
import com.elsalin.ime.ime.chrome.ErrorContextBanner
import com.elsalin.ime.ime.chrome.TypeFreeTopBar
import com.elsalin.ime.ime.panels.ArcTranslateFullPanel
import com.elsalin.ime.ime.panels.AskAiCardPanel
import com.elsalin.ime.ime.panels.ExpressionSymbolPanelHost
import com.elsalin.ime.ime.panels.HelpMeWritePanel
import com.elsalin.ime.ime.panels.JevCopilotPanel
import com.elsalin.ime.ime.panels.RealtimeTranslatePanel
import com.elsalin.ime.ime.panels.SpeakToEditPanel
import com.elsalin.ime.ime.panels.VoiceMainPanel
import com.elsalin.ime.ui.theme.KeyboardBackdropPatternLayer
import com.elsalin.ime.ui.theme.KeyboardWallpaperLayer
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

/*
 * The KeyboardScreen composable lays out the keyboard surface: the pre-edit
 * preview row, the canvas background, the top divider, the panel that is
 * chosen from the current UI state, and the lift area below the frame.
 */
@Composable
fun KeyboardScreen(
    uiState: ImeUiState,
    settings: AppSettings,
    activeStyle: ToneStyle,
    fullScreenPeek: Boolean,
    onPeekRatio: () -> Float = { 0f },
    peekRatios: List<Float> = emptyList(),
    keyboardHeight: Long,
    showClipboard: Boolean = false,
    clipboardEntries: List<ClipboardEntry> = emptyList(),
    onAction: (ImeUiAction) -> Unit = {},
    onToggleWhisperMode: () -> Unit = { onAction(ImeUiAction.ToggleWhisperMode) },
    onSelectTab: (KeyboardTabMode) -> Unit = { onAction(ImeUiAction.SelectTab(it)) },
    onOpenHelpMeWrite: () -> Unit = { onAction(ImeUiAction.OpenHelpMeWrite) },
    onCloseSubPanel: () -> Unit = { onAction(ImeUiAction.CloseSubPanel) },
    onAcceptChatContextDisclosure: () -> Unit = { onAction(ImeUiAction.AcceptChatContextDisclosure) },
    onDeclineChatContextDisclosure: () -> Unit = { onAction(ImeUiAction.DeclineChatContextDisclosure) },
    onToggleIgnoreChatContext: () -> Unit = { onAction(ImeUiAction.ToggleIgnoreChatContext) },
    onDismissSpeakToEdit: () -> Unit = { onAction(ImeUiAction.DismissSpeakToEdit) },
    onSelectTranslateLanguage: (String) -> Unit = { onAction(ImeUiAction.SelectTranslateLanguage(it)) },
    onTogglePunctuationStrip: () -> Unit = { onAction(ImeUiAction.TogglePunctuationStrip) },
    onToggleStylePicker: () -> Unit = { onAction(ImeUiAction.ToggleStylePicker) },
    onSelectAutoStyle: () -> Unit = { onAction(ImeUiAction.SelectAutoStyle) },
    onSelectManualStyle: (ToneStyle) -> Unit = { onAction(ImeUiAction.SelectManualStyle(it)) },
    onUndo: () -> Unit = { onAction(ImeUiAction.TriggerUndo) },
    onOpenHostApp: (Int) -> Unit = { onAction(ImeUiAction.OpenHostApp(it)) },
    onSelectQuickEditChip: (QuickEditChip) -> Unit = { onAction(ImeUiAction.SelectQuickEditChip(it)) },
    onSelectHelpWritePreset: (HelpWritePromptPreset) -> Unit = { onAction(ImeUiAction.SelectHelpWritePreset(it)) },
    onDirectGenerateHelpWrite: () -> Unit = { onAction(ImeUiAction.DirectGenerateHelpWrite) },
    onMicPressDown: (VoiceIntentMode) -> Unit = { onAction(ImeUiAction.MicPressDown(it)) },
    onMicPressUp: () -> Unit = { onAction(ImeUiAction.MicPressUp) },
    onEnterArcTranslate: (Boolean) -> Unit = { onAction(ImeUiAction.EnterArcTranslate(it)) },
    onUpdateArcTranslate: (String, Boolean) -> Unit = { lang, hovered ->
        onAction(ImeUiAction.UpdateArcTranslate(lang, hovered))
    },
    onReleaseArcTranslate: () -> Unit = { onAction(ImeUiAction.ReleaseArcTranslate) },
    onFinishHandsFree: () -> Unit = { onAction(ImeUiAction.FinishHandsFree) },
    onCancelVoiceRecording: () -> Unit = { onAction(ImeUiAction.CancelVoiceRecording) },
    onRetryLastAudio: () -> Unit = { onAction(ImeUiAction.RetryLastAudio) },
    onDismissError: () -> Unit = { onAction(ImeUiAction.DismissError) },
    onCommitText: (String) -> Unit = { onAction(ImeUiAction.CommitText(it)) },
    onCommitQwertyChar: (String) -> Unit = { onAction(ImeUiAction.CommitQwertyChar(it)) },
    onCommaOrPeriodKey: (Boolean) -> Unit = { onAction(ImeUiAction.CommaOrPeriodKey(it)) },
    onToggleFlypyLanguageMode: () -> Unit = { onAction(ImeUiAction.ToggleFlypyLanguageMode) },
    onSelectFlypyCandidate: (Int) -> Unit = { onAction(ImeUiAction.SelectFlypyCandidate(it)) },
    onClearFlypyComposing: () -> Unit = { onAction(ImeUiAction.ClearFlypyComposing) },
    onFlushFlypyComposing: () -> Unit = { onAction(ImeUiAction.FlushFlypyComposing) },
    onToggleFlypyCandidateSheet: () -> Unit = { onAction(ImeUiAction.ToggleFlypyCandidateSheet) },
    onRequestMoreCandidates: () -> Unit = { onAction(ImeUiAction.RequestMoreCandidates) },
    onRunEditorShortcut: (EditorShortcutAction) -> Unit = { onAction(ImeUiAction.RunEditorShortcut(it)) },
    onInsertPairedSymbol: (String, String) -> Unit = { l, r -> onAction(ImeUiAction.InsertPairedSymbol(l, r)) },
    onHideKeyboard: () -> Unit = { onAction(ImeUiAction.HideKeyboard) },
    onSwitchKeyboard: () -> Unit = { onAction(ImeUiAction.SwitchKeyboard) },
    onShowImePicker: () -> Unit = { onAction(ImeUiAction.ShowImePicker) },
    onInsertSpace: () -> Unit = { onAction(ImeUiAction.InsertSpace) },
    onBackspace: () -> Unit = { onAction(ImeUiAction.Backspace) },
    onEnterOrNewline: () -> Unit = { onAction(ImeUiAction.EnterOrNewline) },
    onOpenClipboard: () -> Unit = { onAction(ImeUiAction.OpenClipboard) },
    onCloseClipboard: () -> Unit = { onAction(ImeUiAction.CloseClipboard) },
    onPasteClipboardText: (String) -> Unit = { onAction(ImeUiAction.PasteClipboardText(it)) },
    onTogglePinClipboardItem: (String) -> Unit = { onAction(ImeUiAction.TogglePinClipboardItem(it)) },
    onDeleteClipboardItem: (String) -> Unit = { onAction(ImeUiAction.DeleteClipboardItem(it)) },
    onClearUnpinnedClipboard: () -> Unit = { onAction(ImeUiAction.ClearUnpinnedClipboard) },
    onSaveSelectionToClipboard: () -> Unit = { onAction(ImeUiAction.SaveSelectionToClipboard) },
    onEnableClipboard: () -> Unit = { onAction(ImeUiAction.EnableClipboard) },
    onOpenClipboardSettings: () -> Unit = { onAction(ImeUiAction.OpenClipboardSettings) },
    onToggleToolPanel: () -> Unit = { onAction(ImeUiAction.ToggleToolPanel) },
    onToggleToolPanelHeight: () -> Unit = { onAction(ImeUiAction.ToggleToolPanelHeight) },
    onSelectKeyboardHeightLevel: (Int) -> Unit = { onAction(ImeUiAction.SelectKeyboardHeightLevel(it)) },
    onSelectKeyboardHeightMode: (KeyboardHeightMode) -> Unit = { onAction(ImeUiAction.SelectKeyboardHeightMode(it)) },
    onSelectKeyboardLiftLevel: (Int) -> Unit = { onAction(ImeUiAction.SelectKeyboardLiftLevel(it)) },
    onCycleInputScheme: () -> Unit = { onAction(ImeUiAction.CycleInputScheme) },
    onOpenStylePickerFromToolPanel: () -> Unit = { onAction(ImeUiAction.OpenStylePickerFromToolPanel) },
    onToggleAiCompletion: () -> Unit = { onAction(ImeUiAction.ToggleAiCompletion) },
    onToggleLiveWrite: () -> Unit = { onAction(ImeUiAction.ToggleLiveWrite) },
    onToggleManualIncognito: () -> Unit = { onAction(ImeUiAction.ToggleManualIncognito) },
    onSelectPredictionCandidate: (Int) -> Unit = { onAction(ImeUiAction.SelectPredictionCandidate(it)) },
    onSelectAiCompletion: (String) -> Unit = { onAction(ImeUiAction.SelectAiCompletion(it)) },
    onDismissPredictions: () -> Unit = { onAction(ImeUiAction.DismissPredictions) },
    spec: CustomKeyboardLayoutSpec? = null,
) {
    // Palette and metrics come from composition locals, so a theme or metrics change higher in the
    // tree recomposes this screen without any new parameter.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    // The resolved voice sub-panel is read once and reused by the `when` branches below, so they
    // all test the same value.
    val rs = uiState.resolvedVoiceSubPanel
    val tmode = uiState.tabMode
    // The sub-panel only counts on the voice tab. For example, with rs == HELP_ME_WRITE but
    // tabMode == QWERTY this is false, and the resolved sub-panel is ignored.
    val voiceSubPanelActive = tmode == KeyboardTabMode.VOICE && rs != VoiceSubPanel.NONE
    // Plain QWERTY: no clipboard, expression, tool, voice sub-panel or arc translate on top
    val isPlainQwerty = !uiState.isClipboardOpen &&
        !uiState.isExpressionPanelOpen &&
        !uiState.isToolPanelOpen &&
        !voiceSubPanelActive &&
        !uiState.isArcTranslateActive &&
        uiState.tabMode == KeyboardTabMode.QWERTY
    // Needs both the setting and a code-table style input. For example, setting on with
    // FLYPY_TABLE gives true; setting on with another scheme and the enhancer inactive gives
    // false; setting off always gives false. The result is passed to both the tool panel and the
    // QWERTY keyboard so they agree.
    val useFiveKeyBottomRow = settings.codetableFiveKeyBottomRow && (
        uiState.activeInputScheme == InputScheme.FLYPY_TABLE ||
            uiState.activeInputScheme == InputScheme.RIME_CUSTOM ||
            uiState.codetableEnhancerActive
        )
    // Keyed on the gesture JSON, the Chinese-mode flag and the number-row setting, so the JSON is
    // parsed again only when one of these changes, not on every recomposition.
    val gestureProfile = remember(
        settings.customKeyGesturesJson,
        uiState.isFlypyChineseMode,
        settings.qwertyShowNumberRow,
    ) {
        // The default profile depends on Chinese mode and the number row, which is why those two
        // values are in the remember keys. Leaving them out would keep a stale default after the
        // user switches language mode or toggles the number row.
        KeyGestureConfig.fromJson(
            settings.customKeyGesturesJson,
            KeyGestureConfig.defaultProfile(uiState.isFlypyChineseMode, settings.qwertyShowNumberRow),
        )
    }

    // Top divider color: rose on error, emerald on success, key border otherwise
    val topDividerColor by animateColorAsState(
        targetValue = when (uiState.voicePhase) {
            is VoicePhase.Error -> TypeFreeRose.copy(alpha = 0.65f)
            is VoicePhase.SuccessToast -> TypeFreeEmerald.copy(alpha = 0.55f)
            else -> palette.keyBorder
        },
        animationSpec = tween(200),
        label = "topDividerColor",
    )

    // Alpha 0 during full-screen peek capture hides the whole surface but keeps it laid out, so
    // the keyboard keeps its height while the capture runs.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (uiState.isFullScreenPeekCapturing) 0f else 1f),
    ) {
        // ── Pre-edit preview row above the keyboard frame ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(start = 12.dp, end = 12.dp, bottom = 2.dp),
        ) {
            // The capsule appears only on the plain QWERTY screen while composing and not
            // capturing. The enclosing 28dp box stays in the layout either way, so the frame below
            // does not shift when the capsule appears or disappears.
            if (!uiState.isFullScreenPeekCapturing && isPlainQwerty && uiState.isFlypyComposing) {
                // The capsule is anchored bottom-left so it sits right above the frame, inside the
                // 2dp bottom padding.
                Box(modifier = Modifier.align(Alignment.BottomStart)) {
                    // It receives the raw composing code, the display form of the pre-edit and the
                    // scheme, which is the same data the candidate strip gets in the top row.
                    FloatingPreeditCapsule(
                        uiState.flypyComposingCode,
                        uiState.preeditDisplay,
                        uiState.activeInputScheme,
                    )
                }
            }
        }

        // The gradient brush is rebuilt only when one of its two palette colors changes. The
        // bottom color is also used by the lift strip, so the strip continues the end of the
        // gradient.
        val canvasBrush = remember(palette.keyboardCanvas, palette.keyboardCanvasBottom) {
            Brush.verticalGradient(listOf(palette.keyboardCanvas, palette.keyboardCanvasBottom))
        }
        // This box is the visible keyboard canvas. Its background is swapped rather than removed
        // during capture, so the modifier chain keeps the same shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (uiState.isFullScreenPeekCapturing) {
                        // A transparent background during peek capture lets whatever is behind the
                        // keyboard show through, while the outer alpha hides the content.
                        Modifier.background(Color.Transparent)
                    } else {
                        // Outside capture the canvas is painted with the remembered vertical
                        // gradient.
                        Modifier.background(canvasBrush)
                    },
                ),
        ) {
            // The pattern and wallpaper layers are skipped during capture rather than faded, so
            // they do no drawing work while hidden.
            if (!uiState.isFullScreenPeekCapturing) {
                // matchParentSize sizes both layers to the box without changing the box's own
                // measured size, which the frame column below decides.
                KeyboardBackdropPatternLayer(palette, Modifier.matchParentSize())
                // It is declared after the pattern, so inside the Box the wallpaper is drawn above
                // the pattern.
                KeyboardWallpaperLayer(palette, Modifier.matchParentSize())
            }

            // Takes the current and the reserved system bottom inset in pixels and returns a dp
            // padding. The lambda gets a pixel value that is written to the diagnostics log as the
            // runtime entry "imeInsetComposePx".
            val bottomInset = KeyboardMetrics.resolveImeSystemBottomInsetDp(
                uiState.systemBottomInsetPx,
                uiState.reservedSystemBottomInsetPx,
            ) { px ->
                ImeDiagnosticLogger.updateRuntimeStateEntry("imeInsetComposePx", px.toString())
            }
            // The bottom padding sits outside the fixed height, so the inset is added below the
            // frame instead of shrinking it. Within frameHeight, the divider and the lift strip
            // take fixed heights and the panel gets the rest: for example 260dp minus a 1dp
            // divider minus a 20dp lift leaves 239dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = bottomInset)
                    .height(metrics.frameHeight),
            ) {
                // ── Top divider: animated color for error/success state ────────
                Box(modifier = Modifier.fillMaxWidth().height(metrics.dividerHeight).background(topDividerColor))

                // ── Panel fills the remaining frame space ──────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .then(
                            if (isPlainQwerty) {
                                // Plain QWERTY gets only top padding, so the keys can use the full
                                // width. Each inner row adds its own small horizontal padding
                                // instead.
                                Modifier.padding(top = 5.dp)
                            } else {
                                // Panels other than plain QWERTY get a uniform 12dp side inset and
                                // 5dp top and bottom inset.
                                Modifier.padding(horizontal = 12.dp, vertical = 5.dp)
                            },
                        ),
                ) {
                    // With arc translate active this column is faded to alpha 0 but still composed
                    // and measured. The panel keeps its size, and the arc panel declared later in
                    // the same Box is drawn over it. Plain QWERTY uses 2dp row spacing; every
                    // other screen uses 4dp.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(if (uiState.isArcTranslateActive) 0f else 1f),
                        verticalArrangement = Arrangement.spacedBy(if (isPlainQwerty) 2.dp else 4.dp),
                    ) {
                        // The first matching branch wins, so the order is a priority list:
                        // clipboard, then expression panel, then the four voice sub-panels, then
                        // the normal top row and main area. For example, clipboard open while on
                        // the voice tab with JEV_COPILOT resolved shows the clipboard.
                        when {
                            // The clipboard panel replaces the whole frame content, including the
                            // top row. It gets its own space, backspace and hide-keyboard
                            // callbacks so the user can still type basic edits while it is open.
                            uiState.isClipboardOpen -> {
                                // Entries come from the parameter and not from uiState. The
                                // enabled flag comes from settings and the selection text from
                                // uiState.rawSelectedText, which the save-selection action works
                                // on.
                                ClipboardKeyboardPanel(
                                    clipboardEntries,
                                    settings.clipboardEnabled,
                                    uiState.rawSelectedText,
                                    onPasteClipboardText,
                                    onTogglePinClipboardItem,
                                    onDeleteClipboardItem,
                                    onClearUnpinnedClipboard,
                                    onSaveSelectionToClipboard,
                                    onEnableClipboard,
                                    onOpenClipboardSettings,
                                    onCloseClipboard,
                                    onHideKeyboard,
                                    onInsertSpace,
                                    onBackspace,
                                )
                            }

                            // The expression panel is checked after the clipboard, so an open
                            // clipboard hides it even when both flags are set.
                            uiState.isExpressionPanelOpen -> {
                                // This host gets the full state, settings and raw onAction, and
                                // turns its own events into actions itself.
                                ExpressionSymbolPanelHost(uiState, settings, onAction)
                            }

                            // Each voice sub-panel branch checks the tab again together with rs.
                            // This matches the voiceSubPanelActive rule, so these panels never
                            // show on another tab.
                            uiState.tabMode == KeyboardTabMode.VOICE && rs == VoiceSubPanel.JEV_COPILOT -> {
                                // Like the expression host, the copilot panel receives onAction
                                // directly instead of single callbacks.
                                JevCopilotPanel(uiState, settings, onAction)
                            }

                            // The ask-AI card needs no settings; it works only from uiState and
                            // onAction.
                            uiState.tabMode == KeyboardTabMode.VOICE && rs == VoiceSubPanel.ASK_AI_CARD -> {
                                AskAiCardPanel(uiState, onAction)
                            }

                            // Help-me-write is one of three panels that receive onPeekRatio,
                            // peekRatios and keyboardHeight, the others being speak-to-edit and
                            // realtime translate.
                            uiState.tabMode == KeyboardTabMode.VOICE && rs == VoiceSubPanel.HELP_ME_WRITE -> {
                                // The mic press here is bound to the HELP_ME_WRITE intent, so a
                                // recording started from this panel is tagged for help-me-write.
                                // The lambda passed in the slot after the disclosure toggles
                                // switches back to the QWERTY tab.
                                HelpMeWritePanel(
                                    uiState,
                                    settings,
                                    onPeekRatio,
                                    peekRatios,
                                    keyboardHeight,
                                    onCloseSubPanel,
                                    { onAction(ImeUiAction.OpenJevCopilot) },
                                    onAcceptChatContextDisclosure,
                                    onDeclineChatContextDisclosure,
                                    onToggleIgnoreChatContext,
                                    { onSelectTab(KeyboardTabMode.QWERTY) },
                                    onOpenClipboard,
                                    onSelectHelpWritePreset,
                                    onDirectGenerateHelpWrite,
                                    { onMicPressDown(VoiceIntentMode.HELP_ME_WRITE) },
                                    onMicPressUp,
                                    onFinishHandsFree,
                                    onCancelVoiceRecording,
                                    onOpenHostApp,
                                    onRetryLastAudio,
                                    onDismissError,
                                    onHideKeyboard,
                                    onSwitchKeyboard,
                                    onShowImePicker,
                                    onAction,
                                )
                            }

                            // Speak-to-edit has its own dismiss callback (onDismissSpeakToEdit)
                            // instead of the generic onCloseSubPanel that help-me-write uses.
                            uiState.tabMode == KeyboardTabMode.VOICE && rs == VoiceSubPanel.SPEAK_TO_EDIT -> {
                                // Mic presses here carry SPEAK_TO_EDIT, and the last lambda opens
                                // the ask-AI card, so from this panel the user can move straight
                                // to that sub-panel.
                                SpeakToEditPanel(
                                    uiState,
                                    onPeekRatio,
                                    peekRatios,
                                    keyboardHeight,
                                    onDismissSpeakToEdit,
                                    { onSelectTab(KeyboardTabMode.QWERTY) },
                                    onOpenClipboard,
                                    onSelectQuickEditChip,
                                    { onMicPressDown(VoiceIntentMode.SPEAK_TO_EDIT) },
                                    onMicPressUp,
                                    onFinishHandsFree,
                                    onCancelVoiceRecording,
                                    onOpenHostApp,
                                    onRetryLastAudio,
                                    onDismissError,
                                    onHideKeyboard,
                                    onSwitchKeyboard,
                                    onShowImePicker,
                                    { onAction(ImeUiAction.OpenAskAiCard) },
                                )
                            }

                            else -> {
                                // ── Candidate strip / top bar row ──
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .then(if (isPlainQwerty) Modifier.padding(horizontal = 12.dp) else Modifier),
                                ) {
                                    // The top row picks one bar in priority order. Composing shows
                                    // candidates. Otherwise the T9 punctuation bar shows when it
                                    // is open and the tool panel is closed. Otherwise the top bar
                                    // shows when the tool panel is open or predictions are hidden.
                                    // Only when all of these fail does the prediction bar appear.
                                    if (uiState.isFlypyComposing) {
                                        // The strip receives the candidate list together with the
                                        // pinning data for the current code. Pin, unpin and block
                                        // are each wrapped in their own action carrying the chosen
                                        // item.
                                        CandidateStrip(
                                            uiState.flypyComposingCode,
                                            uiState.preeditDisplay,
                                            uiState.activeInputScheme,
                                            uiState.flypyCandidates,
                                            uiState.hasMoreCandidates,
                                            uiState.isFlypyCandidateSheetExpanded,
                                            onSelectFlypyCandidate,
                                            onToggleFlypyCandidateSheet,
                                            onClearFlypyComposing,
                                            onRequestMoreCandidates,
                                            uiState.codetableEnhancerActive,
                                            uiState.pinnedWordsForCurrentCode,
                                            { onAction(ImeUiAction.PinCandidate(it)) },
                                            { onAction(ImeUiAction.UnpinCandidate(it)) },
                                            { onAction(ImeUiAction.BlockCandidate(it)) },
                                            uiState.isOrqDateActive,
                                            uiState.orqDateOffsetDays,
                                            { onAction(ImeUiAction.StepOrqDate(it)) },
                                            uiState.composingEmojiSuggestions,
                                            { onAction(ImeUiAction.SelectComposingEmoji(it)) },
                                        )
                                    } else if (!uiState.isToolPanelOpen && uiState.isT9QuickPunctuationOpen) {
                                        // This bar replaces the top bar only while the tool panel
                                        // is closed. Opening the tool panel moves the row to the
                                        // top bar through the next branch.
                                        T9QuickPunctuationBar(
                                            uiState.isToolPanelOpen,
                                            uiState.activeT9CycleSymbol,
                                            onToggleToolPanel,
                                            { onAction(ImeUiAction.SelectT9QuickPunctuation(it)) },
                                            { onAction(ImeUiAction.DismissT9QuickPunctuation) },
                                        )
                                    } else if (uiState.isToolPanelOpen || !uiState.isPredictionBarVisible) {
                                        // The number-layer flag is passed to the top bar only on
                                        // the QWERTY tab. On any other tab the top bar sees false
                                        // even if the layer state is still set.
                                        val numberLayerOnQwerty =
                                            uiState.isNumberLayerActive && uiState.tabMode == KeyboardTabMode.QWERTY
                                        // The top bar gets most of the entry points into other
                                        // modes: tabs, help-me-write, copilot, ask-AI, clipboard,
                                        // style picker and hold-to-talk in place. Each one is
                                        // either a passed-in callback or a small lambda wrapping
                                        // an action.
                                        TypeFreeTopBar(
                                            uiState,
                                            settings,
                                            activeStyle,
                                            fullScreenPeek,
                                            onToggleToolPanel,
                                            onSelectTab,
                                            onOpenHelpMeWrite,
                                            onToggleFlypyLanguageMode,
                                            onToggleStylePicker,
                                            onUndo,
                                            onPasteClipboardText,
                                            { onAction(ImeUiAction.ImportThemeOrLayoutFromClipboard(it)) },
                                            { onAction(ImeUiAction.DismissFreshClipboardBanner) },
                                            onToggleManualIncognito,
                                            { onAction(ImeUiAction.OpenJevCopilot) },
                                            { onAction(ImeUiAction.OpenAskAiCard) },
                                            {
                                                if (uiState.isClipboardOpen) {
                                                    onCloseClipboard()
                                                } else {
                                                    onOpenClipboard()
                                                }
                                            },
                                            { onAction(ImeUiAction.HoldStartInPlaceVoice) },
                                            { onAction(ImeUiAction.HoldReleaseInPlaceVoice) },
                                            { onAction(ImeUiAction.DismissInlineAutofill) },
                                            numberLayerOnQwerty,
                                            uiState.isNineGridNumberPadActive,
                                            { onAction(ImeUiAction.SelectTopBarNineGrid(it)) },
                                        )
                                    } else {
                                        // Shown only when no composition is active, the T9 bar is
                                        // closed, the tool panel is closed and predictions are
                                        // visible. It combines word predictions, AI completion,
                                        // passive math, phrase suggestions, English suggestions
                                        // and emoji suggestions in one bar.
                                        PredictionCandidateBar(
                                            uiState.isToolPanelOpen,
                                            uiState.predictionCandidates,
                                            uiState.aiCompletionSuggestion,
                                            onToggleToolPanel,
                                            onSelectPredictionCandidate,
                                            onSelectAiCompletion,
                                            onDismissPredictions,
                                            uiState.passiveMathResult,
                                            { onAction(ImeUiAction.SelectPassiveMath(it)) },
                                            uiState.activePhraseSuggestionLabel,
                                            { onAction(ImeUiAction.AcceptPhraseSuggestion) },
                                            { onAction(ImeUiAction.DismissPhraseSuggestion) },
                                            uiState.englishSuggestions,
                                            { onAction(ImeUiAction.SelectEnglishSuggestion(it)) },
                                            uiState.postCommitEmojiSuggestions,
                                            { onAction(ImeUiAction.SelectPostCommitEmoji(it)) },
                                        )
                                    }
                                }

                                // ── Main keyboard / panel area ──
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .then(if (isPlainQwerty) Modifier.padding(horizontal = 3.dp) else Modifier),
                                ) {
                                    // The tool panel takes priority over the tab, so opening it on
                                    // the voice tab hides VoiceMainPanel until it is closed.
                                    if (uiState.isToolPanelOpen) {
                                        // Only the clipboard entry count is passed here, not the
                                        // entries. The host-app shortcuts pass the fixed values 1
                                        // and 3 to onOpenHostApp.
                                        KeyboardToolPanel(
                                            uiState,
                                            settings,
                                            activeStyle,
                                            clipboardEntries.size,
                                            onOpenClipboard,
                                            onToggleToolPanelHeight,
                                            onSelectKeyboardHeightLevel,
                                            onSelectKeyboardHeightMode,
                                            onSelectKeyboardLiftLevel,
                                            onCycleInputScheme,
                                            onOpenStylePickerFromToolPanel,
                                            onToggleAiCompletion,
                                            onToggleLiveWrite,
                                            onToggleWhisperMode,
                                            onOpenHelpMeWrite,
                                            { onAction(ImeUiAction.OpenJevCopilot) },
                                            onToggleManualIncognito,
                                            { onAction(ImeUiAction.ToggleSingleCharMode) },
                                            { onAction(ImeUiAction.OpenExpressionPanel(ExpressionTab.EMOJI)) },
                                            { onOpenHostApp(1) },
                                            { onOpenHostApp(3) },
                                            useFiveKeyBottomRow,
                                            onToggleFlypyLanguageMode,
                                            uiState.isPhraseRecording,
                                            { onAction(ImeUiAction.TogglePhraseRecording) },
                                            onAction,
                                        )
                                    } else if (uiState.tabMode == KeyboardTabMode.VOICE) {
                                        // The main voice panel tags its mic presses as DICTATE and
                                        // takes the arc translate enter, update and release
                                        // callbacks, which set isArcTranslateActive for the
                                        // overlay drawn further down.
                                        VoiceMainPanel(
                                            uiState,
                                            settings,
                                            onPeekRatio,
                                            peekRatios,
                                            keyboardHeight,
                                            showClipboard,
                                            onSelectTab,
                                            onOpenHelpMeWrite,
                                            { onAction(ImeUiAction.OpenJevCopilot) },
                                            { onMicPressDown(VoiceIntentMode.DICTATE) },
                                            onMicPressUp,
                                            onEnterArcTranslate,
                                            onUpdateArcTranslate,
                                            onReleaseArcTranslate,
                                            onFinishHandsFree,
                                            onCancelVoiceRecording,
                                            onTogglePunctuationStrip,
                                            onCommitText,
                                            onInsertPairedSymbol,
                                            onBackspace,
                                            onEnterOrNewline,
                                            onHideKeyboard,
                                            onSwitchKeyboard,
                                            onShowImePicker,
                                        )
                                    } else if (uiState.tabMode == KeyboardTabMode.QWERTY) {
                                        // Schema name is re-read when the scheme or the input session changes
                                        val customSchemaName = remember(uiState.activeInputScheme, uiState.inputSessionToken) {
                                            // If reading the schema name throws, runCatching turns
                                            // the failure into null, so the keyboard gets null
                                            // instead of failing the composition. Keying remember
                                            // on scheme and session token means the read runs
                                            // again only when one of them changes.
                                            runCatching {
                                                TypeFreeApp.instance.rimeDataManager.readCustomSchemaName()
                                            }.getOrNull()
                                        }
                                        // Keyed on the field's input type and the setting, so the
                                        // auto-pop decision is worked out again when focus moves
                                        // to a field of another type or the setting is changed.
                                        val autoPopNineGrid = remember(
                                            uiState.currentInputType,
                                            settings.autoPopNineGridOnNumericField,
                                        ) {
                                            shouldAutoPopNineGridNumberPad(
                                                uiState.currentInputType,
                                                settings.autoPopNineGridOnNumericField,
                                            )
                                        }
                                        // The T9 host is used only for RIME_T9_PINYIN while in
                                        // Chinese mode. The same scheme with Chinese mode off
                                        // falls through to the QWERTY keyboard.
                                        if (uiState.activeInputScheme == InputScheme.RIME_T9_PINYIN &&
                                            uiState.isFlypyChineseMode
                                        ) {
                                            // The T9 host reports number-layer changes back as
                                            // UpdateNumberLayerState. That state returns through
                                            // uiState as isNumberLayerActive, which the top bar
                                            // reads.
                                            BuiltInT9KeyboardHost(
                                                uiState,
                                                settings.qwertyKeyPopupPreview,
                                                onAction,
                                                settings.backspaceSwipeUpClearEnabled,
                                                settings.spaceLongPressAction,
                                                languageKeyAlignment = settings.languageKeyAlignment,
                                                onNumberLayerStateChange = { active, nineGrid ->
                                                    onAction(ImeUiAction.UpdateNumberLayerState(active, nineGrid))
                                                },
                                                autoPopNineGridNumberPad = autoPopNineGrid,
                                                externalNineGridOverride = uiState.externalNineGridOverride,
                                            )
                                        } else {
                                            // The Boolean passed in is true for every app language
                                            // other than EN.
                                            val enterActionInfo =
                                                uiState.resolveEnterActionInfo(LocalAppLanguage.current != AppLang.EN)
                                            // The recording flag repeats the QWERTY tab check,
                                            // which is already true inside this branch, so it
                                            // depends only on the voice phase being Recording.
                                            // Gesture triggers go out as TriggerKeyGesture with
                                            // the remembered gestureProfile, and number-layer
                                            // changes go out as UpdateNumberLayerState, as in the
                                            // T9 host.
                                            BuiltInQwertyKeyboard(
                                                enterActionInfo,
                                                uiState.isFlypyChineseMode,
                                                uiState.activeInputScheme,
                                                settings.doublePinyinLayout,
                                                uiState.flypyComposingCode,
                                                uiState.flypyCandidates.size,
                                                settings.flypyCommaPeriodQuickSelect,
                                                onCommitQwertyChar,
                                                { onAction(ImeUiAction.CommitSecondarySymbol(it)) },
                                                onInsertPairedSymbol,
                                                { onAction(ImeUiAction.MoveCursorByChars(it)) },
                                                onCommaOrPeriodKey,
                                                onInsertSpace,
                                                onToggleFlypyLanguageMode,
                                                onClearFlypyComposing,
                                                onFlushFlypyComposing,
                                                onBackspace,
                                                onUndo,
                                                settings.backspaceSwipeUpClearEnabled,
                                                { onAction(ImeUiAction.ClearInputBox) },
                                                onRunEditorShortcut,
                                                onEnterOrNewline,
                                                { onSelectTab(KeyboardTabMode.VOICE) },
                                                onSwitchKeyboard,
                                                onHideKeyboard,
                                                onShowImePicker,
                                                settings.qwertyShowNumberRow,
                                                uiState.inputSessionToken,
                                                settings.qwertyKeyPopupPreview,
                                                gestureProfile,
                                                { onAction(ImeUiAction.TriggerKeyGesture(it)) },
                                                useFiveKeyBottomRow,
                                                { onAction(ImeUiAction.SwipeUpPeriodSlash) },
                                                settings.keycapBadgeMode,
                                                uiState.englishAutoCapActive,
                                                customSchemaName,
                                                settings.spaceLongPressAction,
                                                uiState.tabMode == KeyboardTabMode.QWERTY &&
                                                    uiState.voicePhase is VoicePhase.Recording,
                                                { onAction(ImeUiAction.HoldStartInPlaceVoice) },
                                                { onAction(ImeUiAction.HoldReleaseInPlaceVoice) },
                                                { onAction(ImeUiAction.OpenExpressionPanel(it)) },
                                                spec,
                                                onOpenClipboard,
                                                languageKeyAlignment = settings.languageKeyAlignment,
                                                preferredNineGridNumberPad = settings.preferredQwertyNineGridNumberPad,
                                                autoPopNineGridNumberPad = autoPopNineGrid,
                                                onSelectPreferredNineGrid = {
                                                    onAction(ImeUiAction.SelectPreferredNineGrid(it))
                                                },
                                                onNumberLayerStateChange = { active, nineGrid ->
                                                    onAction(ImeUiAction.UpdateNumberLayerState(active, nineGrid))
                                                },
                                                externalNineGridOverride = uiState.externalNineGridOverride,
                                            )
                                        }
                                        // Expanded candidate sheet covers the keys while composing
                                        if (uiState.isFlypyComposing &&
                                            uiState.isFlypyCandidateSheetExpanded &&
                                            uiState.flypyCandidates.isNotEmpty()
                                        ) {
                                            // Declared after the keyboard in the same Box, so the
                                            // grid is drawn over the keys. It needs composing, an
                                            // expanded sheet and a non-empty candidate list. An
                                            // expanded sheet with zero candidates shows no overlay
                                            // and leaves the keys usable.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .padding(horizontal = 5.dp, vertical = 3.dp),
                                            ) {
                                                // The grid gets backspace and the sheet toggle so
                                                // the user can edit the code or collapse the sheet
                                                // without reaching the keys underneath.
                                                CandidateGridOverlay(
                                                    uiState.flypyCandidates,
                                                    uiState.hasMoreCandidates,
                                                    onSelectFlypyCandidate,
                                                    onBackspace,
                                                    onToggleFlypyCandidateSheet,
                                                    onRequestMoreCandidates,
                                                    uiState.codetableEnhancerActive,
                                                    uiState.pinnedWordsForCurrentCode,
                                                    { onAction(ImeUiAction.PinCandidate(it)) },
                                                    { onAction(ImeUiAction.UnpinCandidate(it)) },
                                                    { onAction(ImeUiAction.BlockCandidate(it)) },
                                                )
                                            }
                                        }
                                    } else {
                                        // Reached for any tab mode other than VOICE and QWERTY
                                        // while the tool panel is closed. Its mic presses carry
                                        // the TRANSLATE intent, and it gets a language selector
                                        // callback.
                                        RealtimeTranslatePanel(
                                            uiState,
                                            settings,
                                            onPeekRatio,
                                            peekRatios,
                                            keyboardHeight,
                                            onSelectTranslateLanguage,
                                            { onMicPressDown(VoiceIntentMode.TRANSLATE) },
                                            onMicPressUp,
                                            onFinishHandsFree,
                                            onCancelVoiceRecording,
                                            onBackspace,
                                            onEnterOrNewline,
                                            onHideKeyboard,
                                            onSwitchKeyboard,
                                            onShowImePicker,
                                        )
                                    }

                                    // ── Overlays pinned to the top of the keyboard area ──
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .align(Alignment.TopCenter)
                                            .zIndex(8f)
                                            .then(
                                                if (isPlainQwerty) Modifier.padding(horizontal = 9.dp) else Modifier,
                                            ),
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        // zIndex 8 draws this column above the main area, and it
                                        // is aligned to the top so the picker and banner cover the
                                        // top of the keys. The picker shows only when expanded,
                                        // not composing and with the tool panel closed. It fades
                                        // in over 130ms while expanding over 150ms, and fades out
                                        // over 110ms while shrinking over 130ms.
                                        AnimatedVisibility(
                                            visible = uiState.isStylePickerExpanded &&
                                                !uiState.isFlypyComposing &&
                                                !uiState.isToolPanelOpen,
                                            enter = fadeIn(tween(130)) + expandVertically(tween(150)),
                                            exit = fadeOut(tween(110)) + shrinkVertically(tween(130)),
                                        ) {
                                            // The style selector gets the palette directly plus
                                            // the auto and manual style callbacks, so the choice
                                            // goes out as SelectAutoStyle or SelectManualStyle.
                                            InlineStyleSelectorPanel(
                                                palette,
                                                settings,
                                                onSelectAutoStyle,
                                                onSelectManualStyle,
                                                onAction,
                                            )
                                        }

                                        // The safe cast yields null for any phase that is not
                                        // Error, so the banner condition needs no separate type
                                        // check.
                                        val error = uiState.voicePhase as? VoicePhase.Error
                                        // Uses the same hiding rules as the style picker: no
                                        // banner while composing or while the tool panel is open.
                                        if (error != null && !uiState.isFlypyComposing && !uiState.isToolPanelOpen) {
                                            // The banner gets the error itself, a retry bound to
                                            // onRetryLastAudio, two host-app openers with fixed
                                            // arguments, and the dismiss callback.
                                            ErrorContextBanner(
                                                error,
                                                onRetryLastAudio,
                                                { onAction(ImeUiAction.OpenHostApp(2, 2)) },
                                                { onOpenHostApp(0) },
                                                onDismissError,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // ── Arc Translate overlay, drawn over the faded panel ────────
                    if (uiState.isArcTranslateActive) {
                        // An empty target list from settings is replaced by the preset defaults,
                        // so the arc panel always gets the targets returned by
                        // defaultTranslationTargets when none are configured.
                        val targets = settings.translationTargets.ifEmpty {
                            DefaultPresets.defaultTranslationTargets()
                        }
                        // ifBlank also treats whitespace-only as missing. For example, "" or " "
                        // falls back to settings.activeTranslateTarget.
                        val selectedLanguage = uiState.arcSelectedLanguage.ifBlank {
                            settings.activeTranslateTarget
                        }
                        // Declared after the faded column inside the same Box, so it is drawn on
                        // top of it and takes the same bounds as the panel area.
                        ArcTranslateFullPanel(
                            targets,
                            selectedLanguage,
                            uiState.arcStartedFromHandsFree,
                            uiState.isArcCancelHovered,
                            onPeekRatio,
                            peekRatios,
                            onHideKeyboard,
                            onSwitchKeyboard,
                        )
                    }
                }

                // The check is a strict greater-than, so a lift of 0dp adds no strip at all. Any
                // positive lift takes its height out of the frame height, which shrinks the
                // weighted panel above it.
                if (metrics.liftHeight > 0.dp) {
                    // The strip is painted with the canvas bottom color so it looks like part of
                    // the gradient below the keys.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(metrics.liftHeight)
                            .background(palette.keyboardCanvasBottom)
                            .pointerInput(Unit) {
                                // Swallow touches in the lift area
                                awaitPointerEventScope {
                                    // The loop never returns by itself. It stops only when the
                                    // pointer-input coroutine is cancelled, which happens when the
                                    // strip leaves the composition. Keying pointerInput on Unit
                                    // keeps the same loop running across recompositions.
                                    while (true) {
                                        // Consuming every change in each event marks it handled,
                                        // so gesture handlers that check for consumed changes
                                        // ignore touches in the strip.
                                        awaitPointerEvent().changes.forEach { it.consume() }
                                    }
                                }
                            },
                    )
                }
            }
        }
    }
}
