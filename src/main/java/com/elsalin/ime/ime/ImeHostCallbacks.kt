package com.elsalin.ime.ime

import android.view.inputmethod.InputConnection
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.network.AiPipelineEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

interface ImeHostCallbacks {
    val aiEngine: AiPipelineEngine
    val repository: AppRepository
    val stateFlow: MutableStateFlow<ImeUiState>
    val scope: CoroutineScope

    val lastRecordingWavFile: File?
    fun hasRetryWavFile(): Boolean
    fun archiveWavForHistory(wavFile: File, retention: HistoryRetention): File?

    fun onDictationCommittedForAutoLearn(fullBufferAfterCommit: String)
    /**
     * The default is a no-op, so implementers override it only if they react to explicit sends.
     */
    fun onExplicitImeSendForJev(currentEditorText: String?) {}

    /** Called when the user deletes or cuts text. */
    fun onUserDeleteOrCutForJev(remainingTextLengthHint: Int = -1) {}

    /** Called when the user performs an undo. */
    fun onUserUndoForJev() {}
    fun tryAutoLearnFromRecentEdit()
    fun clearAutoLearnBaseline()

    fun recordManualEditTouch()
    fun pushUndoSnapshot(snapshot: UndoSnapshot)
    fun peekTopUndoSnapshot(): UndoSnapshot?
    /** Updates the inserted length recorded on the top undo snapshot. */
    fun replaceTopUndoInsertedLength(prevInsertedLength: Int, newInsertedLength: Int) {}

    /**
     * May return null, so callers must check before editing text.
     */
    fun currentInputConnection(): InputConnection?
    fun commitDirectText(
        text: String,
        recordUndo: Boolean,
        markManualEdit: Boolean = false,
        playFeedback: Boolean = true,
    )
    /** Empty when nothing is selected or the editor cannot be read. */
    fun readSelectedTextSafely(): String
    fun readFullEditorTextSafely(): String?
    /** Empty when the editor cannot be read. */
    fun readSurroundingBeforeCursor(maxChars: Int): String
    fun currentEditorFieldId(): Int = 0

    fun copyTextToClipboard(text: String) {}
    /** Empty when the clipboard holds no text. */
    fun readSystemClipboardText(): String
    fun showQuickActionToast(message: String)
    fun syncSystemClipboardIfNeeded(allowFreshBanner: Boolean)
    fun performKeyFeedback(strong: Boolean = false)
    fun performHaptic(strong: Boolean = false)
    fun performTieredHaptic(tier: HapticTier) {
        // Only MIC_STRONG and GESTURE_CONFIRM map to a strong haptic; every other tier falls back
        // to the light one.
        performHaptic(strong = tier == HapticTier.MIC_STRONG || tier == HapticTier.GESTURE_CONFIRM)
    }

    /** Clipboard text for a JEV note; null by default. */
    fun readClipboardTextForJevNote(): String? = null

    /** Opens the JEV copilot in response to a command. */
    fun openJevCopilotFromCommand() {}
}
