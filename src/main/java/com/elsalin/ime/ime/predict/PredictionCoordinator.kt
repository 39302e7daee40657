/*
 * Keeps the post-commit suggestions in the shared UI state flow up to date. On each committed word
 * it learns bigrams and trigrams from the last two valid words, merges learned and static
 * next-word predictions, and may schedule an AI sentence completion. An idle timer launched in the
 * given scope later clears the suggestions, and each dismiss path cancels that timer and any
 * pending completion before emptying the state. A collector started at construction reacts to tab,
 * clipboard, tool-panel and English-mode switches. Incognito, read from four sources, blocks both
 * learning and AI scheduling.
 */
package com.elsalin.ime.ime.predict

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.flypy.FlypyCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Coordinator that manages predictions, candidates, and contextual state.
 * Handles bigram predictions, AI completions, and predictive candidate merging.
 */
class PredictionCoordinator(
    private val scope: CoroutineScope,
    private val stateFlow: MutableStateFlow<ImeUiState>,
    private val settingsProvider: () -> AppSettings = { AppSettings() },
    private val activeStyleResolver: (String, Int) -> ToneStyle = { _, _ -> DefaultPresets.defaultStyles().first() },
    private val surroundingTextReader: (Int) -> String = { "" },
    val predictionStore: PredictionStore = PredictionStore.inMemory(),
    val staticPredictor: StaticPredictor = StaticPredictor(),
    val aiSentenceCompleter: AiSentenceCompleter = AiSentenceCompleter(scope),
    private val idleDismissMs: Long = IDLE_DISMISS_MS,
    private val maxCandidates: Int = DEFAULT_MAX_CANDIDATES,
) {
    // Holds the running idle-dismiss delay; restartIdleTimer cancels the previous job first, so a
    // restart replaces the timer rather than stacking another one.
    private var idleDismissJob: Job? = null

    // Local flag set by setIncognitoMode; it is only one of the four sources that
    // effectiveIncognito reads.
    @Volatile
    private var isIncognitoMode: Boolean = false

    fun isIncognitoMode(): Boolean = isIncognitoMode

    // Predictions and Personalization context
    @Volatile
    var lastCommittedWord: String? = null
        internal set

    // The two most recent valid committed words form the context used for bigram and trigram
    // learning and lookup; secondLastCommittedWord is the older one, and every chain reset clears
    // both together.
    @Volatile
    var secondLastCommittedWord: String? = null
        internal set

    // The last-seen values are captured before collecting starts, so the current value, which a
    // StateFlow delivers first, normally compares equal and triggers nothing.
    init {
        var lastTabMode = stateFlow.value.tabMode
        var lastClipboardOpen = stateFlow.value.isClipboardOpen
        var lastToolPanelOpen = stateFlow.value.isToolPanelOpen
        var lastIsFlypyChineseMode = stateFlow.value.isFlypyChineseMode

        scope.launch {
            stateFlow.collect { state ->
                val tabModeChanged = state.tabMode != lastTabMode
                // The clipboard and tool panel count only when they open (false to true), and
                // English mode only when leaving Chinese mode; closing a panel does nothing.
                val clipboardChanged = !lastClipboardOpen && state.isClipboardOpen
                val toolPanelChanged = !lastToolPanelOpen && state.isToolPanelOpen
                val englishModeChanged = lastIsFlypyChineseMode && !state.isFlypyChineseMode

                // These are updated before acting, so the next emission is compared against this
                // state.
                lastTabMode = state.tabMode
                lastClipboardOpen = state.isClipboardOpen
                lastToolPanelOpen = state.isToolPanelOpen
                lastIsFlypyChineseMode = state.isFlypyChineseMode

                if (tabModeChanged || clipboardChanged || toolPanelChanged || englishModeChanged) {
                    val hasPredictions = state.predictionCandidates.isNotEmpty() ||
                        state.postCommitEmojiSuggestions.isNotEmpty() ||
                        state.aiCompletionSuggestion != null

                    // If anything is shown, the timer is running or a completion is pending, a
                    // full dismiss runs (which also resets the chain); otherwise only the chain is
                    // cleared, so context never carries across the switch.
                    if (hasPredictions || idleDismissJob?.isActive == true || aiSentenceCompleter.isPending()) {
                        onPanelSwitched()
                    } else {
                        secondLastCommittedWord = null
                        lastCommittedWord = null
                    }
                }
            }
        }
    }

    // Any one of the local flag, the UI state flag, the store's flag or the manual setting is
    // enough; settingsProvider is invoked on every check.
    private fun effectiveIncognito(): Boolean =
        isIncognitoMode || stateFlow.value.isIncognitoMode ||
            predictionStore.isIncognitoMode || settingsProvider().manualIncognitoMode

    // Enabling drops the word chain, the pending completion and the shown AI suggestion, so
    // nothing from before continues into incognito; disabling only clears both flags.
    fun setIncognitoMode(incognito: Boolean) {
        isIncognitoMode = incognito
        predictionStore.isIncognitoMode = incognito
        if (incognito) {
            secondLastCommittedWord = null
            lastCommittedWord = null
            aiSentenceCompleter.cancel()
            stateFlow.update {
                it.copy(
                    aiCompletionSuggestion = null,
                    isIncognitoMode = true,
                )
            }
        } else {
            stateFlow.update { it.copy(isIncognitoMode = false) }
        }
    }

    // Learned context results come first, then static ones, skipping blank, invalid and duplicate
    // words and prevWord itself, and the method stops at limit. Example with all words valid:
    // prevWord " the ", learned [cat, the, dog], static [dog, end], limit 3 gives cat, dog, end.
    fun mergePredictions(
        prevWord: String,
        limit: Int = maxCandidates,
        prevPrevWord: String? = secondLastCommittedWord,
    ): List<FlypyCandidate> {
        if (limit <= 0) return emptyList()
        val normalizedWord = prevWord.trim()
        if (!PredictionStore.isValidWord(normalizedWord)) return emptyList()
        val learnedList = predictionStore.queryNextWordsWithContext(prevPrevWord, normalizedWord, limit)
        val staticList = staticPredictor.predictWords(normalizedWord, limit)

        val merged = ArrayList<FlypyCandidate>(limit)
        // Sized as a capacity hint for the learned and static lists combined.
        val seen = HashSet<String>(limit * 2)
        seen.add(normalizedWord)

        for (word in learnedList) {
            val trimmed = word.trim()
            if (trimmed.isNotEmpty() && PredictionStore.isValidWord(trimmed) && seen.add(trimmed)) {
                merged.add(FlypyCandidate(trimmed))
                if (merged.size >= limit) return merged
            }
        }

        for (word in staticList) {
            val trimmed = word.trim()
            if (trimmed.isNotEmpty() && PredictionStore.isValidWord(trimmed) && seen.add(trimmed)) {
                merged.add(FlypyCandidate(trimmed))
                if (merged.size >= limit) return merged
            }
        }

        return merged
    }

    // Pending work is cancelled first, then the text is classified. Empty text dismisses but keeps
    // the chain, and punctuation-only text resets it. A word with trailing punctuation is learned
    // and then resets the chain, while a plain word extends the chain and may show predictions.
    fun onWordCommitted(committedText: String, isComposing: Boolean = false) {
        aiSentenceCompleter.cancel()
        cancelIdleTimer()
        val committed = committedText.trim()
        if (committed.isEmpty()) {
            dismissPredictions(resetChain = false)
            return
        }
        if (PredictionStore.isPunctuationOrSymbolOnly(committed)) {
            onPunctuationCommitted()
            return
        }

        // Strip trailing punctuation and symbols to get the base word for learning
        val lastNonPunctIdx = committed.indexOfLast { !PredictionStore.isPunctuationChar(it) }
        // Example: "hello!!" gives lastNonPunctIdx 4 and baseWord "hello" if isPunctuationChar
        // accepts '!'; text made only of such characters yields an empty baseWord.
        val baseWord = if (lastNonPunctIdx >= 0) committed.substring(0, lastNonPunctIdx + 1).trim() else ""

        // A shorter base word means trailing punctuation was stripped. The word is learned against
        // the chain, but the punctuation then ends the chain instead of extending it.
        if (baseWord.length < committed.length) {
            val prev = lastCommittedWord
            val prevPrev = secondLastCommittedWord
            if (!effectiveIncognito() && prev != null && PredictionStore.isValidWord(baseWord)) {
                predictionStore.recordBigram(prev, baseWord)
                if (prevPrev != null) {
                    predictionStore.recordTrigram(prevPrev, prev, baseWord)
                }
            }
            onPunctuationCommitted()
            return
        }

        // An invalid word clears the chain, so learning never links words across it.
        val isValidBaseWord = PredictionStore.isValidWord(committed)
        if (isValidBaseWord) {
            val prev = lastCommittedWord
            val prevPrev = secondLastCommittedWord
            if (!effectiveIncognito() && prev != null) {
                predictionStore.recordBigram(prev, committed)
                if (prevPrev != null) {
                    predictionStore.recordTrigram(prevPrev, prev, committed)
                }
            }
            // Shifts the chain so that, below, mergePredictions gets the word before committed as
            // its context.
            secondLastCommittedWord = lastCommittedWord
            lastCommittedWord = committed
        } else {
            secondLastCommittedWord = null
            lastCommittedWord = null
        }

        // While composing, learning has already happened above; only the shown predictions and AI
        // suggestion are cleared, and nothing new is scheduled.
        if (isComposing) {
            stateFlow.update {
                it.copy(
                    predictionCandidates = emptyList(),
                    aiCompletionSuggestion = null,
                )
            }
            return
        }

        val settings = settingsProvider()
        val predicted = if (settings.predictionEnabled && isValidBaseWord) {
            mergePredictions(committed, limit = maxCandidates, prevPrevWord = secondLastCommittedWord)
        } else {
            emptyList()
        }
        stateFlow.update {
            it.copy(
                predictionCandidates = predicted,
                aiCompletionSuggestion = null,
            )
        }

        // Needs AI completion enabled, no incognito and a valid word; incognito is checked again
        // and passed along when scheduling.
        val shouldScheduleAi = settings.aiCompletionEnabled && !effectiveIncognito() && isValidBaseWord
        if (shouldScheduleAi) {
            // Surrounding text read with the argument 200 becomes the context; if it is blank, the
            // committed word alone is used.
            val context = surroundingTextReader(200)
                .ifBlank { committed }
            val uiState = stateFlow.value
            val style = activeStyleResolver(
                uiState.targetPackage,
                uiState.currentInputType,
            )
            aiSentenceCompleter.scheduleCompletion(
                context = context,
                settings = settings,
                style = style,
                targetAppName = uiState.targetAppName,
                incognitoMode = effectiveIncognito(),
            ) { suggestion ->
                if (!stateFlow.value.isFlypyComposing) {
                    // The callback runs only if composing has not started since scheduling; a
                    // blank suggestion is still stored but does not restart the timer.
                    stateFlow.update { it.copy(aiCompletionSuggestion = suggestion) }
                    if (suggestion.isNotBlank()) {
                        restartIdleTimer()
                    }
                }
            }
        }

        // Starts the timer when predictions are shown or a completion is pending; a non-blank
        // completion restarts it again when it arrives.
        if (predicted.isNotEmpty() || shouldScheduleAi) {
            restartIdleTimer()
        }
    }

    // A key press cancels the pending completion and the timer but leaves the shown suggestions
    // and the chain untouched.
    fun onUserKeyPressed() {
        aiSentenceCompleter.cancel()
        cancelIdleTimer()
    }

    fun onComposingStarted() {
        dismissPredictions(resetChain = false)
    }

    fun onPunctuationCommitted() {
        dismissPredictions(resetChain = true)
    }

    fun onBackspacePressed() {
        dismissPredictions(resetChain = true)
    }

    fun onPanelSwitched() {
        dismissPredictions(resetChain = true)
    }

    // resetChain false keeps the context for the next word (composing start, idle timeout, empty
    // commit); true is used for punctuation, backspace, panel switches and AI selection. When
    // everything is already empty, the update returns the same state, so no changed value is
    // published.
    fun dismissPredictions(resetChain: Boolean = false) {
        aiSentenceCompleter.cancel()
        cancelIdleTimer()
        if (resetChain) {
            secondLastCommittedWord = null
            lastCommittedWord = null
        }
        stateFlow.update {
            if (it.predictionCandidates.isEmpty() &&
                it.postCommitEmojiSuggestions.isEmpty() &&
                it.aiCompletionSuggestion == null
            ) {
                return@update it
            }
            it.copy(
                predictionCandidates = emptyList(),
                postCommitEmojiSuggestions = emptyList(),
                aiCompletionSuggestion = null,
            )
        }
    }

    fun ensureIdleDismissTimerRunning() {
        restartIdleTimer()
    }

    // Clears text predictions, the AI suggestion and the chain but keeps emoji suggestions. The
    // timer is restarted rather than cancelled, so its timeout later clears the emoji too.
    fun clearTextPredictionsKeepEmojiAndRestartTimer() {
        aiSentenceCompleter.cancel()
        secondLastCommittedWord = null
        lastCommittedWord = null
        stateFlow.update {
            if (it.predictionCandidates.isEmpty() && it.aiCompletionSuggestion == null) {
                return@update it
            }
            it.copy(
                predictionCandidates = emptyList(),
                aiCompletionSuggestion = null,
            )
        }
        restartIdleTimer()
    }

    // A selected candidate is handled as a normal commit, so it is learned against the chain and
    // produces fresh predictions. Returns null for an out-of-range index or a candidate without
    // text.
    fun selectPredictionCandidate(index: Int): String? {
        val candidate = stateFlow.value.predictionCandidates.getOrNull(index) ?: return null
        val text = candidate.text ?: return null
        onWordCommitted(text, isComposing = false)
        return text
    }

    // Only a non-blank suggestion is returned; all suggestions are then dismissed and the chain is
    // reset.
    fun selectAiCompletion(): String? {
        val completion = stateFlow.value.aiCompletionSuggestion?.takeIf { it.isNotBlank() } ?: return null
        dismissPredictions(resetChain = true)
        return completion
    }

    fun onIdleTimeout() {
        dismissPredictions(resetChain = false)
    }

    private fun restartIdleTimer() {
        cancelIdleTimer()
        // A zero or negative delay turns off the automatic dismiss.
        if (idleDismissMs <= 0L) return
        idleDismissJob = scope.launch {
            delay(idleDismissMs)
            onIdleTimeout()
        }
    }

    private fun cancelIdleTimer() {
        idleDismissJob?.cancel()
        idleDismissJob = null
    }

    companion object {
        /**
         * Constructor defaults: a 4 second idle delay and at most 8 prediction candidates.
         */
        const val IDLE_DISMISS_MS: Long = 4_000L
        const val DEFAULT_MAX_CANDIDATES = 8
    }
}
