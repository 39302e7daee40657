/*
 * Defines the closed set of user-interface actions the input method can emit, as one sealed
 * interface whose variants are all declared in this file. Code that handles an action can match on
 * it with a `when` that covers every subtype, so adding a variant makes each such `when` without
 * an `else` branch fail to compile until it handles the new case. Variants with no payload are
 * data objects: single instances with generated equality and a readable `toString`. Variants with
 * values are data classes, so two actions with the same class and equal fields compare equal.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag

/**
 * Kotlin requires direct subtypes of a sealed interface to live in the same module and package, so
 * a new action must be added here or elsewhere in this package.
 */
sealed interface ImeUiAction {
    data object CycleInputScheme : ImeUiAction
    /**
     * Carries the exact target scheme, while `CycleInputScheme` has no payload and leaves it to
     * the receiver to pick the next scheme.
     */
    data class SelectInputScheme(val scheme: InputScheme) : ImeUiAction
    data object ToggleSingleCharMode : ImeUiAction
    data object ToggleAiCompletion : ImeUiAction
    data object TogglePhraseRecording : ImeUiAction
    data object ToggleToolPanelDoublePinyinSub : ImeUiAction
    data object ToggleToolPanelThemeStrip : ImeUiAction
    data object ToggleToolPanelHeight : ImeUiAction
    data object SwitchKeyboard : ImeUiAction
    data object ShowImePicker : ImeUiAction
    data class TriggerKeyGesture(val binding: KeyGestureBinding) : ImeUiAction
    data object DismissError : ImeUiAction
    data object DismissPredictions : ImeUiAction
    data object ToggleLiveWrite : ImeUiAction
    data object OpenHelpMeWrite : ImeUiAction
    data object DirectGenerateHelpWrite : ImeUiAction
    data class RunHelpWriteDraftTransform(val preset: HelpWritePromptPreset) : ImeUiAction
    data object ToggleToolPanel : ImeUiAction
    data object ToggleToolPanelScheme : ImeUiAction
    data object ToggleStylePicker : ImeUiAction
    data object ToggleThemeMascot : ImeUiAction
    data object PasteJevNoteFromClipboard : ImeUiAction
    data object RequestMoreCandidates : ImeUiAction
    /**
     * Block, pin and unpin each carry only the word, but equality also checks the class, so
     * `BlockCandidate("a")` never equals `PinCandidate("a")`.
     */
    data class BlockCandidate(val word: String) : ImeUiAction
    data class PinCandidate(val word: String) : ImeUiAction
    data class UnpinCandidate(val word: String) : ImeUiAction
    data class SelectTopBarNineGrid(val wantNineGrid: Boolean) : ImeUiAction
    data class SelectPreferredNineGrid(val preferNineGrid: Boolean) : ImeUiAction
    /**
     * Both flags are independent fields, so the type allows every combination, including
     * `isNineGrid = true` with `isNumberLayer = false`, and no pairing is rejected at
     * construction.
     */
    data class UpdateNumberLayerState(val isNumberLayer: Boolean, val isNineGrid: Boolean) : ImeUiAction
    data object ToggleWhisperMode : ImeUiAction
    data object ToggleIgnoreChatContext : ImeUiAction
    data object OpenJevCopilot : ImeUiAction
    data object RefreshJevStrategies : ImeUiAction
    /**
     * The index is a plain `Int` with no bounds check here; negative or out-of-range values can be
     * built, so whoever handles this action must check the index.
     */
    data class SelectJevStrategyCard(val index: Int) : ImeUiAction
    data object ToggleJevContextInspector : ImeUiAction
    data object ToggleJevRelationOverlay : ImeUiAction
    data object CloseSubPanel : ImeUiAction
    data object HideKeyboard : ImeUiAction
    data object DismissSpeakToEdit : ImeUiAction
    data object DismissPhraseSuggestion : ImeUiAction
    data class SelectPostCommitEmoji(val glyph: String) : ImeUiAction
    data class SelectComposingEmoji(val glyph: String) : ImeUiAction
    data object AcceptPhraseSuggestion : ImeUiAction
    data object RetryLastAudio : ImeUiAction
    /**
     * The signed delta is kept as given, for example -3 or +3, and zero is allowed; limiting it to
     * the text length is not done in this type.
     */
    data class MoveCursorByChars(val delta: Int) : ImeUiAction
    data object StartVoiceRecording : ImeUiAction
    data object StopVoiceRecording : ImeUiAction
    data object CancelVoiceRecording : ImeUiAction
    /**
     * The intent mode is fixed at press time; `MicPressUp` has no payload, so the release carries
     * no mode of its own.
     */
    data class MicPressDown(val mode: VoiceIntentMode) : ImeUiAction
    data object MicPressUp : ImeUiAction
    data object HoldStartInPlaceVoice : ImeUiAction
    data object HoldReleaseInPlaceVoice : ImeUiAction
    data object FinishHandsFree : ImeUiAction
    data object CloseClipboard : ImeUiAction
    data class DeleteClipboardItem(val id: String) : ImeUiAction
    data class TogglePinClipboardItem(val id: String) : ImeUiAction
    /**
     * Like the cursor move, `deltaDays` is signed and unbounded, and a value of 0 can be
     * constructed.
     */
    data class StepOrqDate(val deltaDays: Int) : ImeUiAction
    data class SelectPassiveMath(val result: String) : ImeUiAction
    data object OpenAskAiCard : ImeUiAction
    data object RetryAskAiCard : ImeUiAction
    data object DismissAskAiAndClearEditor : ImeUiAction
    data object ReturnFromAskAiToQwerty : ImeUiAction
    data object CopyAskAiAnswer : ImeUiAction
    data object AcceptChatContextDisclosure : ImeUiAction
    data object DeclineChatContextDisclosure : ImeUiAction
    data object FlushFlypyComposing : ImeUiAction
    data object ClearFlypyComposing : ImeUiAction
    /**
     * Same rule as the other index-based selections: any `Int` is accepted when the action is
     * created.
     */
    data class SelectFlypyCandidate(val index: Int) : ImeUiAction
    data object ToggleFlypyCandidateSheet : ImeUiAction
    data object Backspace : ImeUiAction
    data object ToggleManualIncognito : ImeUiAction
    data class PasteClipboardText(val text: String) : ImeUiAction
    data object ClearJevRelationNote : ImeUiAction
    data class RebindJevSessionAlias(val targetSessionUid: String) : ImeUiAction
    data class SelectJevPrivateRelation(val tag: PrivateRelationTag) : ImeUiAction
    data class SelectJevGroupScene(val scene: GroupSceneTag) : ImeUiAction
    data class AppendJevNoteQuickChip(val chipText: String) : ImeUiAction
    data class SelectAiCompletion(val text: String) : ImeUiAction
    data object DismissInlineAutofill : ImeUiAction
    data object TapT9Key1Punctuation : ImeUiAction
    data class SelectT9QuickPunctuation(val symbol: String) : ImeUiAction
    data object DismissT9QuickPunctuation : ImeUiAction
    data class SelectT9Syllable(val syllable: String) : ImeUiAction
    data class SelectQuickKeyboardTheme(val themeId: String) : ImeUiAction
    data class SelectManualStyle(val style: ToneStyle) : ImeUiAction
    data object SelectAutoStyle : ImeUiAction
    data object TriggerFullScreenPeekCapture : ImeUiAction
    data object TriggerUndo : ImeUiAction
    data class SelectDoublePinyinLayout(val layout: DoublePinyinLayout) : ImeUiAction
    data object InsertSpace : ImeUiAction
    data object EnterOrNewline : ImeUiAction
    data object TogglePunctuationStrip : ImeUiAction
    data class CommitSecondarySymbol(val symbol: String) : ImeUiAction
    /**
     * The left and right strings are separate fields with no check that they are non-empty or
     * differ from each other.
     */
    data class InsertPairedSymbol(val left: String, val right: String) : ImeUiAction
    /**
     * A single Boolean picks between the two keys; `false` means the non-comma case.
     */
    data class CommaOrPeriodKey(val isComma: Boolean) : ImeUiAction
    data object SwipeUpPeriodSlash : ImeUiAction
    data class EnterArcTranslate(val startedFromHandsFree: Boolean) : ImeUiAction
    /**
     * The hovered language and the cancel-hover flag always travel together in one update, so the
     * receiver gets both at once.
     */
    data class UpdateArcTranslate(val selectedLanguage: String, val cancelHovered: Boolean) : ImeUiAction
    data object ReleaseArcTranslate : ImeUiAction
    data class SelectTranslateLanguage(val language: String) : ImeUiAction
    data class CommitQwertyChar(val char: String) : ImeUiAction
    data class CommitText(val text: String) : ImeUiAction
    data object ClearInputBox : ImeUiAction
    /**
     * The payload is passed through as raw clipboard text; any parsing or rejection happens
     * outside this type.
     */
    data class ImportThemeOrLayoutFromClipboard(val rawPayload: String) : ImeUiAction
    /**
     * `subTabIndex` defaults to null, so `OpenHostApp(2)` and `OpenHostApp(2, null)` are equal
     * values.
     */
    data class OpenHostApp(val tabIndex: Int, val subTabIndex: Int? = null) : ImeUiAction
    data class RunEditorShortcut(val action: EditorShortcutAction) : ImeUiAction
    data class SelectHelpWritePreset(val preset: HelpWritePromptPreset) : ImeUiAction
    data class SelectQuickEditChip(val chip: QuickEditChip) : ImeUiAction
    data object DismissFreshClipboardBanner : ImeUiAction
    data object EnableClipboard : ImeUiAction
    data object OpenClipboard : ImeUiAction
    data object OpenStylePickerFromToolPanel : ImeUiAction
    data object OpenClipboardSettings : ImeUiAction
    data object SaveSelectionToClipboard : ImeUiAction
    data object ClearUnpinnedClipboard : ImeUiAction
    data object ResetKeyboardAdjustments : ImeUiAction
    data object CommitAskAiAnswerToEditor : ImeUiAction
    data class SelectCandidateFontScale(val scale: CandidateFontScale) : ImeUiAction
    /**
     * Lift, height level and bottom lift in dp are unconstrained `Int`s here; negative values are
     * not rejected by the type.
     */
    data class SelectKeyboardLiftLevel(val liftLevel: Int) : ImeUiAction
    data class SelectKeyboardHeightLevel(val level: Int) : ImeUiAction
    data class SelectKeyboardBottomLiftDp(val bottomLiftDp: Int) : ImeUiAction
    data class SelectKeyboardHeightMode(val mode: KeyboardHeightMode) : ImeUiAction
    data object ToggleFlypyLanguageMode : ImeUiAction
    data class SelectTab(val tab: KeyboardTabMode) : ImeUiAction
    /**
     * The default makes `OpenExpressionPanel()` equal to
     * `OpenExpressionPanel(ExpressionTab.EMOJI)`.
     */
    data class OpenExpressionPanel(val tab: ExpressionTab = ExpressionTab.EMOJI) : ImeUiAction
    data class SelectExpressionTab(val tab: ExpressionTab) : ImeUiAction
    data object CloseExpressionPanel : ImeUiAction
    /**
     * `baseGlyph` is optional and null by default, so an emoji sent without it differs in equality
     * from one sent with a base glyph.
     */
    data class CommitExpressionEmoji(val glyph: String, val baseGlyph: String? = null) : ImeUiAction

    /**
     * The index is an unchecked `Int`, like the other index-carrying selections.
     */
    data class SelectPredictionCandidate(val index: Int) : ImeUiAction

    /**
     * Carries the chosen word itself rather than a position, so it does not depend on the
     * suggestion list order when handled.
     */
    data class SelectEnglishSuggestion(val word: String) : ImeUiAction
}
