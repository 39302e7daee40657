package com.elsalin.ime.ime

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elsalin.ime.data.SpaceLongPressAction

// Host composable that turns T9 keyboard callbacks into ImeUiAction values.
@Composable
fun BuiltInT9KeyboardHost(
    uiState: ImeUiState,
    enabled: Boolean,
    onAction: (ImeUiAction) -> Unit,
    clearInput: Boolean = false,
    action: SpaceLongPressAction = SpaceLongPressAction.VOICE_HOLD,
    modifier: Modifier = Modifier,
    alignment: LanguageKeyAlignment = LanguageKeyAlignment.LEFT_ALIGNED,
    onStateChange: (isFlypyComposing: Boolean, canFlypyToggle: Boolean) -> Unit = { _, _ -> },
    showPopup: Boolean = false,
    includeAdvancedInput: Boolean? = null,
) {
    // voiceRecording is true only while the tab mode is QWERTY and the voice phase is Recording,
    // so a recording started from any other tab never shows as recording on this keyboard.
    // includeAdvancedInput is passed on as extra unchanged, including null.
    BuiltInT9Keyboard(
        enterActionInfo = uiState.enterActionInfo,
        flypyComposing = uiState.isFlypyComposing,
        flypyComposingCode = uiState.flypyComposingCode,
        t9Syllables = uiState.t9Syllables,
        onCommitChar = { onAction(ImeUiAction.CommitQwertyChar(it)) },
        onCommitSecondary = { onAction(ImeUiAction.CommitSecondarySymbol(it)) },
        onInsertPair = { l, r -> onAction(ImeUiAction.InsertPairedSymbol(l, r)) },
        onSelectSyllable = { onAction(ImeUiAction.SelectT9Syllable(it)) },
        onMoveCursor = { onAction(ImeUiAction.MoveCursorByChars(it)) },
        onSpace = { onAction(ImeUiAction.InsertSpace) },
        onToggleFlypy = { onAction(ImeUiAction.ToggleFlypyLanguageMode) },
        onClearFlypy = { onAction(ImeUiAction.ClearFlypyComposing) },
        onFlushFlypy = { onAction(ImeUiAction.FlushFlypyComposing) },
        onBackspace = { onAction(ImeUiAction.Backspace) },
        onClearOrUndo = { clearOrUndo(onAction, clearInput) },
        onEnter = { onAction(ImeUiAction.EnterOrNewline) },
        onSelectVoiceTab = { onAction(ImeUiAction.SelectTab(KeyboardTabMode.VOICE)) },
        onTapT9Key1 = { onAction(ImeUiAction.TapT9Key1Punctuation) },
        spaceLongPressAction = action,
        voiceRecording = uiState.tabMode == KeyboardTabMode.QWERTY &&
            uiState.voicePhase is VoicePhase.Recording,
        onHoldStart = { onAction(ImeUiAction.HoldStartInPlaceVoice) },
        onHoldRelease = { onAction(ImeUiAction.HoldReleaseInPlaceVoice) },
        onOpenExpression = { onAction(ImeUiAction.OpenExpressionPanel(it)) },
        inputSessionToken = uiState.inputSessionToken,
        enabled = enabled,
        modifier = modifier,
        alignment = alignment,
        onStateChange = onStateChange,
        showPopup = showPopup,
        extra = includeAdvancedInput,
    )
}

/**
 * Sends exactly one action for each press of the clear/undo key: ClearInputBox when clearInput is
 * true, otherwise TriggerUndo. With the host's default of false, the key undoes.
 */
private fun clearOrUndo(
    onAction: (ImeUiAction) -> Unit,
    clearInput: Boolean,
) {
    onAction(if (clearInput) ImeUiAction.ClearInputBox else ImeUiAction.TriggerUndo)
}
