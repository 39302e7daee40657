/*
 * Runs the keyboard as an Android input method service that renders a Compose keyboard and turns
 * its actions into edits, engine calls and settings changes. `onCreate` builds the typing and
 * voice controllers and launches collectors that feed settings, dictionary, deployment,
 * metadata-version and autofill changes into one `MutableStateFlow` of UI state. Each editor
 * session resets composing, clears or keeps the undo stack and re-reads the target app, input type
 * and incognito state before the keyboard reads that state again. The service also keeps a bounded
 * undo stack, a one-shot auto-learn baseline and clipboard syncing, and exposes them to the
 * controllers as host callbacks. `handleImeUiAction` is the single dispatch point, routing each
 * action to the typing controller, the voice controller, the repository or local state.
 */
package com.elsalin.ime.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import com.elsalin.core.theme.CustomSoundPackId
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.CodetableEnhancedInputEngine
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.autofill.InlineAutofillController
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.ui.theme.TypeFreeImeTheme
import com.elsalin.ime.ui.screens.loadFlypyReverseLookup
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The keyboard service. It owns the UI state, the typing controller and the voice controller,
 * wires the settings, deployment, dictionary, data-version and autofill flows into them, and
 * turns every [ImeUiAction] from [KeyboardScreen] into an engine call, an editor edit or a
 * settings change.
 */
class TypeFreeInputMethodService : ComposeInputMethodService(), ImeHostCallbacks {
    /**
     * Both getters read the application singleton on every access, so `TypeFreeApp.instance` must
     * already be set before any callback touches them.
     */
    override val repository: AppRepository get() = TypeFreeApp.instance.repository
    override val aiEngine: AiPipelineEngine get() = TypeFreeApp.instance.aiEngine

    /**
     * `SupervisorJob` keeps one failing child, such as a collector, from cancelling the other
     * children. With `Main.immediate`, a launch from the main thread starts running at once
     * instead of waiting for the next dispatch.
     */
    val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    override val scope: CoroutineScope get() = serviceScope

    /**
     * Single source of truth for the keyboard UI. Every change goes through `update { copy(...)
     * }`, so concurrent updates from collectors and callbacks do not overwrite each other.
     */
    internal val _imeState = MutableStateFlow(ImeUiState())
    override val stateFlow: MutableStateFlow<ImeUiState> get() = _imeState

    /**
     * Created in `onCreate`. Touching it earlier, for example from a callback that fires before
     * `onCreate`, throws `UninitializedPropertyAccessException`.
     */
    lateinit var typingController: TypingController
        private set
    lateinit var voiceController: VoiceController
        private set
    /**
     * Lazily created so no recorder exists until voice input or the Compose content first reads
     * it.
     */
    val audioRecorder: WavAudioRecorder by lazy { WavAudioRecorder(this) }

    /**
     * The lambda reads the current settings value on every call, so feedback follows setting
     * changes without the controller being rebuilt.
     */
    private val keyFeedbackController: KeyFeedbackController by lazy {
        KeyFeedbackController(this) { repository.settings.value }
    }
    private val inlineAutofillController = InlineAutofillController()
    /**
     * Newest snapshot sits at the end. `pushUndoSnapshot` caps the size at `MAX_UNDO`, and a new
     * (non-restarting) input session clears it.
     */
    private val undoStack = ArrayDeque<UndoSnapshot>()
    /**
     * Assigned per input session by the autofill controller.
     */
    private var inlineSessionId: Long = 0L
    /**
     * Editor text right after a dictation commit. It is null when no auto-learn comparison is
     * pending.
     */
    private var autoLearnBaseline: String? = null
    private var autoLearnBaselineAtMs: Long = 0L
    /**
     * Zero means no manual edit has been recorded since the service started.
     * `tryAutoLearnFromRecentEdit` requires it to be positive.
     */
    private var lastManualEditAtMs: Long = 0L

    /**
     * Order matters here: the controllers and the initial state exist before any collector is
     * launched, because the collectors push into them.
     */
    override fun onCreate() {
        super.onCreate()
        // Published before anything else so code reaching the service through the companion sees
        // it during the rest of setup.
        instance = this
        val app = TypeFreeApp.instance
        typingController = TypingController(this)
        typingController.setRimeInputEngine(app.rimeInputEngine)
        // The predicate is evaluated on demand, so a scheme counts as enhanced only once the data
        // manager reports ready.
        typingController.setEnhancedSchemePredicate { scheme ->
            app.rimeDataManager.isReady() && app.rimeDataManager.isSchemeHandledByEnhancedEngine(scheme)
        }
        typingController.onUndoRequested = { performUndo() }
        typingController.reverseLookupMapProvider = { loadFlypyReverseLookup(this) }
        // The phrase is written on the IO dispatcher, keeping the file work off the main thread.
        // The schema id is read when the coroutine body runs, not when the callback fires.
        typingController.onSaveUserPhrase = { word, code ->
            val dm = app.rimeDataManager
            serviceScope.launch(Dispatchers.IO) { dm.getUserPhraseEditor(dm.activeSchemaProfile.schemaId).addPhrase(word, code, false) }
        }
        // Created after the typing controller, since both receive this service as their host.
        voiceController = VoiceController(this)
        val settings = repository.settings.value
        // Seeds the session-independent state from the stored settings so the first frame matches
        // them before `SettingsObserver` delivers any update.
        _imeState.update {
            it.copy(
                activeInputScheme = settings.inputScheme,
                isFlypyChineseMode = settings.flypyEnabled,
                activeHeightLevel = settings.keyboardHeightLevel,
                activeHeightMode = settings.keyboardHeightMode,
                activeLiftLevel = settings.keyboardLiftLevel,
                activeBottomLiftDp = settings.resolvedBottomLiftDp(),
                activeCandidateFontScale = settings.candidateFontScale,
            )
        }
        // The settings captured above are handed to the observer as its starting point.
        serviceScope.launch { SettingsObserver(settings, this@TypeFreeInputMethodService).observe() }
        serviceScope.launch {
            // Deployment, dictionary, version and autofill flows each get their own coroutine, so
            // a slow collector does not hold up the others.
            app.rimeDataManager.deploymentState.collect(DeploymentStateCollector(this@TypeFreeInputMethodService))
        }
        serviceScope.launch { app.flypyDictionary.collect(FlypyDictionaryCollector(this@TypeFreeInputMethodService)) }
        serviceScope.launch {
            // The ref is seeded with the version current at launch and handed to the collector, so
            // it starts from that value rather than from zero.
            val version = app.rimeDataManager.metadataVersion
            version.collect(VersionChangeCollector(Ref.LongRef().apply { element = version.value }, this@TypeFreeInputMethodService))
        }
        serviceScope.launch { inlineAutofillController.state.collect(InlineAutofillCollector(this@TypeFreeInputMethodService)) }
        // Called after the collectors are launched, so a load that finishes quickly still reaches
        // a collector that is already running.
        app.ensureFlypyDictionaryLoaded()
        app.ensureRimeDeployed()
    }

    /**
     * Clears the static reference only if it still points to this service, so a newer instance
     * already published is not wiped.
     */
    override fun onDestroy() {
        if (instance === this) instance = null
        // Cancelling the scope stops every collector and any pending toast-clearing delay launched
        // from it.
        serviceScope.cancel()
        super.onDestroy()
    }

    // ── Editor session ───────────────────────────────────────────────────────────────

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        // Each session re-reads the settings snapshot, because settings may have changed while the
        // keyboard was hidden.
        super.onStartInputView(info, restarting)
        val settings = repository.settings.value
        // A null `EditorInfo` is treated as input type 0 and options 0, and the same zeros feed
        // the password and incognito checks below.
        val inputType = info?.inputType ?: 0
        val imeOptions = info?.imeOptions ?: 0
        val isPassword = ImeLogic.isPasswordEditorInputType(inputType)
        val previous = _imeState.value
        // The previous tab and Chinese mode are passed in so the resolver can keep or override
        // them depending on password fields, restarts and settings.
        val mode = ImeLogic.resolveSessionKeyboardMode(
            previousTabMode = previous.tabMode,
            previousFlypyChineseMode = previous.isFlypyChineseMode,
            settings = settings,
            isPasswordField = isPassword,
            restarting = restarting,
        )
        val pkg = info?.packageName.orEmpty()
        // The label lookup throws for an unknown or empty package. In that case the previous app
        // name is kept rather than blanked.
        val appName = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(previous.targetAppName)
        val incognito = ImeLogic.isIncognitoImeOptions(imeOptions, inputType, settings.manualIncognitoMode)
        // A restart of the same field keeps its undo history. A brand-new session starts with an
        // empty stack.
        if (!restarting) undoStack.clear()
        // Composing is reset before incognito is set, so no half-typed buffer from the last field
        // leaks into the new one.
        typingController.resetComposing()
        typingController.setIncognitoMode(incognito)
        _imeState.update {
            // The token is incremented on every session start, including restarts, so UI keyed on
            // it can tell one session from the next. The undo snapshot shown is whatever remains
            // on the stack after the optional clear.
            it.copy(
                inputSessionToken = it.inputSessionToken + 1,
                tabMode = mode.tabMode,
                isFlypyChineseMode = mode.flypyChineseMode,
                targetPackage = pkg,
                targetAppName = appName,
                currentInputType = inputType,
                currentImeOptions = imeOptions,
                isIncognitoMode = incognito,
                rawSelectedText = readSelectedTextSafely(),
                ignoreSelectionForThisTurn = false,
                undoSnapshot = undoStack.lastOrNull(),
            )
        }
        voiceController.jevFeedbackMonitor.onInputTargetChanged(pkg, info?.fieldId ?: 0)
        // The SDK level and input type are passed in, and the returned id is kept for this
        // session.
        inlineSessionId = inlineAutofillController.onStartInputSession(Build.VERSION.SDK_INT, inputType)
        // Fresh-banner suggestions are allowed only here at session start. Opening the clipboard
        // panel later passes false.
        syncSystemClipboardIfNeeded(allowFreshBanner = true)
        // Runs after the state update so auto-capitalisation sees the new field's input type.
        typingController.refreshEnglishAutoCapState()
    }

    override fun onWindowHidden() {
        // Voice work is told first, before the platform hides the window.
        voiceController.onTabSwitchOrWindowHidden()
        super.onWindowHidden()
    }

    override fun onFinishInput() {
        // Finishing input drops any composing buffer, so no text stays half-composed against an
        // editor that is gone.
        typingController.resetComposing()
        inlineAutofillController.onFinishInputSession()
        super.onFinishInput()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        // Android passes -1 for `candidatesStart` and `candidatesEnd` when there is no composing
        // region, which is what `composing` tests below.
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // An empty range, a bare cursor, is treated as no selection without querying the input
        // connection.
        val selected = if (newSelStart != newSelEnd) readSelectedTextSafely() else ""
        voiceController.onUpdateSelection(newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        val monitor = voiceController.jevFeedbackMonitor
        val composing = candidatesStart >= 0
        // The full editor text is read for the monitor only when it asks to poll now, sparing an
        // extra read on most updates.
        monitor.onSelectionOrTextUpdated(
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd,
            isComposing = composing,
            editorTextSnapshot = if (monitor.shouldPollSnapshotNow(composing)) readFullEditorTextSafely() else null,
        )
        // Only a changed selection resets `ignoreSelectionForThisTurn`, so repeated updates with
        // the same selection keep that flag.
        if (selected != _imeState.value.rawSelectedText) {
            _imeState.update { it.copy(rawSelectedText = selected, ignoreSelectionForThisTurn = false) }
        }
        // A failed or absent read becomes an empty string, so the stored editor text is cleared
        // rather than left stale. The equality check skips producing a new state copy when nothing
        // changed.
        val full = readFullEditorTextSafely().orEmpty()
        if (full != _imeState.value.currentEditorText) _imeState.update { it.copy(currentEditorText = full) }
    }

    /**
     * Inline autofill suggestions exist only from API 30 (R). The request uses the current field's
     * input type and keyboard metrics to size the suggestion chips.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreateInlineSuggestionsRequest(uiExtras: android.os.Bundle): InlineSuggestionsRequest? {
        val settings = repository.settings.value
        return inlineAutofillController.createInlineSuggestionsRequest(
            inputType = _imeState.value.currentInputType,
            metrics = currentMetrics(settings),
            density = resources.displayMetrics.density,
            screenWidthPx = resources.displayMetrics.widthPixels,
        )
    }

    /**
     * Delegates the response to the autofill controller, which reports whether it handled it, with
     * the same metrics and density the request used.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean =
        inlineAutofillController.onInlineSuggestionsResponse(
            response,
            this,
            currentMetrics(repository.settings.value),
            resources.displayMetrics.density,
        )

    /**
     * Built from the stored settings alone, without the screen configuration that
     * `KeyboardContent` uses. It is only used to size inline suggestions.
     */
    private fun currentMetrics(settings: AppSettings): KeyboardMetrics =
        KeyboardMetrics.fromLevel(
            level = settings.keyboardHeightLevel,
            heightMode = settings.keyboardHeightMode,
            liftLevel = settings.keyboardLiftLevel,
            showNumberRow = settings.qwertyShowNumberRow,
            candidateFontScale = settings.candidateFontScale,
        )

    /**
     * The system bottom inset is stored in pixels in UI state.
     */
    override fun onDecorSystemBottomInsetChanged(bottomPx: Int) {
        _imeState.update { it.copy(systemBottomInsetPx = bottomPx) }
    }

    fun requestRefreshImeInsets() {
        // Asks the decor view to dispatch window insets again. Any link in the null chain being
        // absent makes this a no-op.
        window?.window?.decorView?.requestApplyInsets()
    }

    // ── Compose content ──────────────────────────────────────────────────────────────

    @Composable
    override fun KeyboardContent() {
        // Settings are collected twice: once as a plain value used as a `remember` key, and once
        // as a `State` passed on so content can read changes without being rebuilt.
        val settings by repository.settings.collectAsState()
        val uiState = _imeState.collectAsState()
        val settingsState = repository.settings.collectAsState()
        val amplitudes = audioRecorder.amplitudes.collectAsState()
        val elapsedMs = audioRecorder.elapsedMs.collectAsState()
        val didPauseMedia = audioRecorder.didPauseExternalMedia.collectAsState()
        val clipboardItems = repository.clipboardItems.collectAsState()
        // `uiState` stays a `State` object for the content lambda. `state` is the value at this
        // composition, used only as a remember key.
        val state = uiState.value
        // Re-resolved only when settings or the target package change. The Pro snapshot is derived
        // from the same settings.
        val themeRuntime = remember(settings, state.targetPackage) {
            ThemeRuntimeResolver.resolveRuntimeState(
                settings,
                ProEntitlementManager.resolveSnapshot(settings),
                state.targetPackage,
            )
        }
        // The input type is part of the key, so moving between fields of different types in the
        // same app can pick a different style.
        val (activeStyle, isAutoMatched) = remember(settings, state.targetPackage, state.currentInputType) {
            repository.resolveActiveStyle(state.targetPackage, state.currentInputType)
        }
        val configuration = LocalConfiguration.current
        // Recomputed on width, orientation or font-scale changes, so rotating or resizing the
        // screen refreshes key sizes. Landscape is detected from the configuration orientation.
        val metrics = remember(settings, configuration.screenWidthDp, configuration.orientation, configuration.fontScale) {
            KeyboardMetrics.resolve(
                level = settings.keyboardHeightLevel,
                bottomLiftDp = settings.resolvedBottomLiftDp(),
                isLandscape = configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE,
                showNumberRow = settings.qwertyShowNumberRow,
                candidateFontScale = settings.candidateFontScale,
                screenWidthDp = configuration.screenWidthDp,
                systemFontScale = configuration.fontScale,
            )
        }
        // The lambda is rebuilt only when style or theme changes. The other arguments are `State`
        // objects read later, so their updates flow through without a new lambda.
        val content = remember(activeStyle, isAutoMatched, themeRuntime) {
            KeyboardContentLambda(
                activeStyle,
                isAutoMatched,
                this,
                themeRuntime,
                uiState,
                settingsState,
                amplitudes,
                elapsedMs,
                didPauseMedia,
                clipboardItems,
            )
        }
        // Metrics and the feedback trigger are provided as composition locals inside the theme, so
        // every key composable can read them without parameters.
        TypeFreeImeTheme(settings = settings) {
            CompositionLocalProvider(
                LocalKeyboardMetrics provides metrics,
                LocalKeyFeedbackTrigger provides keyFeedbackController.composeTrigger,
            ) {
                content()
            }
        }
    }

    // ── Codetable engine binding ─────────────────────────────────────────────────────

    fun bindCodetableEnhancedEngineIfAvailable() {
        // Either this finds the enhanced engine is not applicable and unbinds it, or it reuses or
        // creates one for the active schema, then applies the settings and refreshes the UI flags.
        val dm = TypeFreeApp.instance.rimeDataManager
        val scheme = repository.settings.value.inputScheme
        // When data is not ready or the scheme is not handled by the enhanced engine, binding null
        // detaches the engine, and the UI flags are synced so the enhancer indicator turns off.
        if (!dm.isReady() || !dm.isSchemeHandledByEnhancedEngine(scheme)) {
            typingController.setCodetableEnhancedEngine(null)
            syncCodetableUiFlags()
            return
        }
        val profile = dm.activeSchemaProfile
        val symbols = dm.loadQuickSymbolsTrie(profile.schemaId)
        val brief = dm.loadBriefIndex(profile.schemaId)
        // The reverse-lookup map is loaded only for the schema id "flypy". Every other schema gets
        // an empty map.
        val reverseLookup = if (profile.schemaId == "flypy") loadFlypyReverseLookup(this) else emptyMap()
        val existing = typingController.codetableEnhancedEngine
        // Same schema id: the existing engine is refreshed in place and keeps its callbacks. A
        // different schema, or none bound, gets a new engine.
        if (existing != null && existing.activeProfile.schemaId == profile.schemaId) {
            existing.refreshFromMetadata(profile, symbols, brief, reverseLookup)
        } else {
            val engine = CodetableEnhancedInputEngine(
                rimeClient = dm.rimeBridge,
                initialProfile = profile,
                symbolTrie = symbols,
                briefIndex = brief,
                reverseLookupMap = reverseLookup,
                schemaDir = dm.schemaDirFor(profile.schemaId),
                clipboardReader = { readSystemClipboardText() },
                onToast = { showQuickActionToast(it) },
                onOpenJevCopilot = { openJevCopilotFromCommand() },
                onAsyncReloadSchema = { schemaId ->
                    serviceScope.launch(Dispatchers.IO) { SchemeDeployTask(dm, schemaId, this@TypeFreeInputMethodService)() }
                },
            )
            // These hooks are attached only to newly created engines. A refreshed engine keeps the
            // hooks it was given when first created.
            engine.isIncognitoPredicate = { typingController.isIncognitoMode }
            engine.onSingleCharModeChanged = { syncCodetableUiFlags() }
            engine.onPhraseSuggestion = { typingController.onL2PhraseSuggestion(it) }
            typingController.setCodetableEnhancedEngine(engine)
        }
        // Applied after both branches, so a refreshed engine also picks up settings changed since
        // it was built.
        typingController.codetableEnhancedEngine?.let { applyCodetableV362Settings(it, repository.settings.value) }
        syncCodetableUiFlags()
    }

    /**
     * Copies the five Xiaohe and phrase-suggestion settings into the engine. It is public, so
     * callers can reapply them after settings change.
     */
    fun applyCodetableV362Settings(engine: CodetableEnhancedInputEngine, settings: AppSettings) {
        engine.setXiaoheDirectCommandsEnabled(settings.xiaoheDirectCommandsEnabled)
        engine.setXiaoheReverseSplitEnabled(settings.xiaoheReverseSplitEnabled)
        engine.setXiaoheNaturalContinuationEnabled(settings.xiaoheNaturalContinuationEnabled)
        engine.setXiaoheNaturalContinuationLimit(settings.xiaoheNaturalContinuationLimit)
        engine.phraseSuggestionL2Enabled = settings.phraseSuggestionL2Enabled
    }

    fun syncCodetableUiFlags() {
        // The enhancer flag checks which engine is active, not merely bound, so a bound enhanced
        // engine that is not active reports false.
        val enhanced = typingController.codetableEnhancedEngine
        _imeState.update {
            it.copy(
                codetableEnhancerActive = typingController.activeEngine is CodetableEnhancedInputEngine,
                singleCharModeEnabled = enhanced?.singleCharModeEnabled ?: false,
                pinnedWordsForCurrentCode = enhanced?.currentPinnedWordsForBuffer() ?: emptySet(),
            )
        }
    }

    fun syncRimeUserData(dm: RimeDataManager) {
        // User dictionaries are not synced from incognito sessions.
        if (_imeState.value.isIncognitoMode) return
        // Any failure from the bridge sync is caught and dropped, so a failed sync never reaches
        // the caller.
        runCatching { dm.rimeBridge.syncUserData() }
    }

    // ── ImeHostCallbacks ─────────────────────────────────────────────────────────────

    override val lastRecordingWavFile: File?
        get() = WavAudioRecorder.getLastRecordingFile(this).takeIf { it.isFile }

    /**
     * True only when the last recording exists as a regular file.
     */
    override fun hasRetryWavFile(): Boolean = lastRecordingWavFile != null

    /**
     * Null when archiving hands back the same file as given. Callers get a file only when it
     * differs from the input.
     */
    override fun archiveWavForHistory(wavFile: File, retention: HistoryRetention): File? =
        WavAudioRecorder.archiveWavForHistory(filesDir, wavFile, retention).takeIf { it != wavFile }

    /**
     * Records the text and time right after a dictation commit. Only a manual edit made after this
     * moment can trigger learning.
     */
    override fun onDictationCommittedForAutoLearn(fullBufferAfterCommit: String) {
        autoLearnBaseline = fullBufferAfterCommit
        autoLearnBaselineAtMs = System.currentTimeMillis()
    }

    override fun tryAutoLearnFromRecentEdit() {
        // Without a pending baseline there is nothing to compare.
        val baseline = autoLearnBaseline ?: return
        val settings = repository.settings.value
        // When the setting is off or the field is incognito, this returns early and the baseline
        // is left in place.
        if (!settings.autoLearnDictionary || _imeState.value.isIncognitoMode) return
        val current = readFullEditorTextSafely() ?: return
        // Learning needs a changed text and a manual edit at or after the baseline time. For
        // example, a baseline at 1000 ms and an edit at 1500 ms learns, while an edit at 900 ms
        // does not, and neither does an edit-free zero.
        if (current != baseline && lastManualEditAtMs > 0L && lastManualEditAtMs >= autoLearnBaselineAtMs) {
            repository.learnCorrectionFromDiff(baseline, current)
        }
        // After one attempt, successful or not, the baseline is dropped, so a later edit cannot
        // learn from the same dictation.
        autoLearnBaseline = null
    }

    override fun clearAutoLearnBaseline() {
        autoLearnBaseline = null
    }

    override fun recordManualEditTouch() {
        lastManualEditAtMs = System.currentTimeMillis()
    }

    override fun pushUndoSnapshot(snapshot: UndoSnapshot) {
        // Bounded at `MAX_UNDO`: pushing a 21st snapshot drops the oldest, leaving 20.
        undoStack.addLast(snapshot)
        while (undoStack.size > MAX_UNDO) undoStack.removeFirst()
        // The UI always shows the newest snapshot.
        _imeState.update { it.copy(undoSnapshot = snapshot) }
    }

    override fun peekTopUndoSnapshot(): UndoSnapshot? = undoStack.lastOrNull()

    /**
     * Resizes the top snapshot only if it still records `prevInsertedLength`. For example, a top
     * of 3 with prev 3 and new 5 becomes 5, while a top of 4 is left untouched.
     */
    override fun replaceTopUndoInsertedLength(prevInsertedLength: Int, newInsertedLength: Int) {
        val top = undoStack.lastOrNull() ?: return
        if (top.insertedTextLength != prevInsertedLength) return
        // `ArrayDeque` supports indexed set, so the top entry is replaced with a copy rather than
        // popped and pushed.
        undoStack[undoStack.lastIndex] = top.copy(insertedTextLength = newInsertedLength)
    }

    override fun currentInputConnection(): InputConnection? = currentInputConnection

    /**
     * With no input connection, nothing is committed, recorded or played.
     */
    override fun commitDirectText(text: String, recordUndo: Boolean, markManualEdit: Boolean, playFeedback: Boolean) {
        val ic = currentInputConnection ?: return
        // The selection is read before committing because the commit replaces it. The undo
        // snapshot needs the text that was overwritten.
        val selected = readSelectedTextSafely()
        ic.commitText(text, 1)
        // `createUndoSnapshot` may return null, in which case nothing is pushed.
        if (recordUndo) ImeLogic.createUndoSnapshot(text, selected)?.let { pushUndoSnapshot(it) }
        if (markManualEdit) recordManualEditTouch()
        if (playFeedback) performKeyFeedback()
        // Lets the typing controller account for text committed outside its own paths.
        typingController.recordExternalCommit(text)
    }

    /**
     * Failures and a missing connection both become an empty string.
     */
    override fun readSelectedTextSafely(): String =
        runCatching { currentInputConnection?.getSelectedText(0)?.toString() }.getOrNull().orEmpty()

    /**
     * Returns null, not empty, when there is no connection or the read fails, letting callers tell
     * "unreadable" from "empty field".
     */
    override fun readFullEditorTextSafely(): String? = runCatching {
        currentInputConnection?.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString()
    }.getOrNull()

    /**
     * Reads at most `maxChars` characters before the cursor, and returns empty on failure.
     */
    override fun readSurroundingBeforeCursor(maxChars: Int): String =
        runCatching { currentInputConnection?.getTextBeforeCursor(maxChars, 0)?.toString() }.getOrNull().orEmpty()

    /**
     * Falls back to 0 when there is no current editor info.
     */
    override fun currentEditorFieldId(): Int = currentInputEditorInfo?.fieldId ?: 0

    override fun copyTextToClipboard(text: String) {
        // Silently does nothing if the clipboard service is unavailable.
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * Only the first clip item is read, coerced to text. No clip, no items or a failure all yield
     * an empty string.
     */
    override fun readSystemClipboardText(): String = runCatching {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
    }.getOrNull().orEmpty()

    override fun readClipboardTextForJevNote(): String? = readSystemClipboardText()

    /**
     * The toast text goes into UI state. A coroutine clears it after `TOAST_MS`.
     */
    override fun showQuickActionToast(message: String) {
        _imeState.update { it.copy(quickActionToast = message) }
        serviceScope.launch {
            kotlinx.coroutines.delay(TOAST_MS)
            // Clears only if the same message is still showing. For example, if message A appears
            // at 0 s and B at 1 s, A's timer at 1.8 s leaves B, and B clears at 2.8 s.
            _imeState.update { if (it.quickActionToast == message) it.copy(quickActionToast = null) else it }
        }
    }

    override fun syncSystemClipboardIfNeeded(allowFreshBanner: Boolean) {
        val settings = repository.settings.value
        // No syncing when the clipboard feature is off or the field is incognito.
        if (!settings.clipboardEnabled || _imeState.value.isIncognitoMode) return
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Clips marked with `EXTRA_IS_SENSITIVE` are skipped entirely and never recorded.
        if (cm?.primaryClipDescription?.extras?.getBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE) == true) return
        val text = readSystemClipboardText().takeIf { it.isNotBlank() } ?: return
        // Checked before recording, so the banner below appears only for text not already in the
        // history.
        val known = repository.clipboardItems.value.any { it.text == text }
        // If recording returns null, the method stops without showing a banner.
        val entry = repository.recordClipboardText(text) ?: return
        if (allowFreshBanner && !known && settings.clipboardQuickPasteSuggestion) {
            _imeState.update { it.copy(freshClipboardBannerItem = entry) }
        }
    }

    override fun performKeyFeedback(strong: Boolean) {
        // Feedback goes through the decor view. A null view is passed on as is.
        keyFeedbackController.performLegacyUpOrProgrammaticFeedback(strong, view = window?.window?.decorView)
    }

    /** The effective theme's key sound pack and haptic scale drive the key feedback. */
    internal fun applyThemeKeyFeedback(settings: AppSettings) {
        // Resolved against the current target package, matching how `KeyboardContent` picks the
        // theme.
        val theme = ThemeRuntimeResolver.resolveRuntimeState(
            settings,
            ProEntitlementManager.resolveSnapshot(settings),
            _imeState.value.targetPackage,
        ).effectiveTheme
        // Without an effective theme, the system sound pack and a haptic scale of 1 are used.
        keyFeedbackController.activeSoundPackOverride = theme?.soundPackId ?: CustomSoundPackId.SYSTEM
        keyFeedbackController.activeHapticScaleOverride = theme?.hapticScale ?: 1f
    }

    override fun performHaptic(strong: Boolean) {
        val view: View? = window?.window?.decorView
        // Vibration tier only: `KeySoundType.NONE` means no key sound plays.
        keyFeedbackController.composeTrigger.onTouchFeedback(
            if (strong) HapticTier.MIC_STRONG else HapticTier.ALPHA_KEY,
            view,
            KeySoundType.NONE,
        )
    }

    /**
     * Set by the first `triggerWarmup` call. Only `force` bypasses it afterwards.
     */
    private var warmedUp = false

    /**
     * Opens the AI endpoints (and a live ASR session where configured) ahead of use; [force]
     * repeats it after the AI slots changed.
     */
    suspend fun triggerWarmup(force: Boolean = false) {
        // The flag is set before the suspending prewarm calls, so a second call arriving while the
        // first is suspended returns early. If a prewarm throws, the flag stays set.
        if (warmedUp && !force) return
        warmedUp = true
        val settings = repository.settings.value
        aiEngine.prewarmEndpoints(settings)
        aiEngine.prewarmLiveStreamingIfNeeded(settings)
    }

    override fun onExplicitImeSendForJev(currentEditorText: String?) =
        voiceController.jevFeedbackMonitor.onExplicitImeSendAction(currentEditorText)

    override fun onUserDeleteOrCutForJev(remainingTextLengthHint: Int) =
        voiceController.jevFeedbackMonitor.onUserDeleteOrCutTriggered(remainingTextLengthHint)

    override fun onUserUndoForJev() = voiceController.jevFeedbackMonitor.onUserUndoTriggered()

    override fun openJevCopilotFromCommand() {
        // Routed through the normal dispatcher so a command-triggered open follows the same path
        // as a button press.
        handleImeUiAction(ImeUiAction.OpenJevCopilot)
    }

    // ── Action dispatch ──────────────────────────────────────────────────────────────

    private fun performUndo() {
        // Pops the newest snapshot, deletes its inserted text before the cursor and restores any
        // replaced text. For example, inserted 5 with original "abc" deletes 5 characters then
        // commits "abc".
        val snapshot = undoStack.removeLastOrNull() ?: return
        val ic = currentInputConnection ?: return
        // The batch edit lets the editor apply the delete and the restore as one change.
        ic.beginBatchEdit()
        ic.deleteSurroundingText(snapshot.insertedTextLength, 0)
        if (snapshot.replacedOriginalText.isNotEmpty()) ic.commitText(snapshot.replacedOriginalText, 1)
        ic.endBatchEdit()
        onUserUndoForJev()
        // Afterwards the UI shows the next snapshot down, or null when the stack is empty.
        _imeState.update { it.copy(undoSnapshot = undoStack.lastOrNull()) }
    }

    /**
     * All keyboard-side setting changes go through the repository's transform, so each one is
     * applied to the latest settings.
     */
    private fun updateSettings(transform: (AppSettings) -> AppSettings) = repository.updateSettings(transform)

    private fun openHostApp(tabIndex: Int, subTabIndex: Int?) {
        // `FLAG_ACTIVITY_NEW_TASK` is needed to start an activity from a service context.
        // `CLEAR_TOP` reuses an existing instance of the activity.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("extra_open_tab", tabIndex)
            if (subTabIndex != null) putExtra("extra_settings_subtab", subTabIndex)
        }
        // The keyboard is hidden before the host activity starts.
        requestHideSelf(0)
        startActivity(intent)
    }

    private fun importThemeOrLayout(rawPayload: String) {
        // A theme is tried first. The payload is decoded as a layout only when it is not a theme,
        // and a payload that is neither is ignored.
        val theme = ThemeJsonCodec.decodeThemeFromPayloadOrJson(rawPayload)
        val layout = if (theme == null) ThemeJsonCodec.decodeLayoutFromPayloadOrJson(rawPayload) else null
        if (theme == null && layout == null) return
        updateSettings { s ->
            if (theme != null) {
                // The new theme goes first, and installed entries with the same id, ignoring case,
                // are dropped. An installed "ocean" is replaced by an incoming "Ocean".
                val merged = listOf(theme) + ThemeRuntimeResolver.parseInstalledThemes(s.installedCustomThemesJson)
                    .filter { !it.id.equals(theme.id, ignoreCase = true) }
                val base = s.copy(installedCustomThemesJson = ThemeRuntimeResolver.encodeInstalledThemes(merged))
                val snap = ProEntitlementManager.resolveSnapshot(base)
                // Full Pro access or a free theme activates it at once. Otherwise a live trial is
                // started. If the trial returns null, the theme stays installed but inactive.
                when {
                    snap.hasFullProAccess -> base.copy(activeKeyboardThemeId = theme.id)
                    theme.isFreeTier || ProEntitlementManager.isFreeThemeId(theme.id) -> base.copy(activeKeyboardThemeId = theme.id)
                    else -> ProEntitlementManager.startLiveThemeTrial(base, themeId = theme.id) ?: base
                }
            } else {
                // Safe to assert: the early return guarantees a layout whenever the theme is null.
                val spec = layout!!
                // Layouts follow the same merge and activation rules as themes, keyed on layout
                // ids.
                val merged = listOf(spec) + ThemeRuntimeResolver.parseInstalledLayouts(s.installedCustomLayoutsJson)
                    .filter { !it.id.equals(spec.id, ignoreCase = true) }
                val base = s.copy(installedCustomLayoutsJson = ThemeRuntimeResolver.encodeInstalledLayouts(merged))
                val snap = ProEntitlementManager.resolveSnapshot(base)
                when {
                    snap.hasFullProAccess -> base.copy(activeCustomLayoutId = spec.id)
                    spec.isFreeTier || ProEntitlementManager.isFreeLayoutId(spec.id) -> base.copy(activeCustomLayoutId = spec.id)
                    else -> ProEntitlementManager.startLiveThemeTrial(base, layoutId = spec.id) ?: base
                }
            }
        }
    }

    private fun selectInputScheme(scheme: InputScheme) {
        // Composing is reset before the scheme changes so a buffer typed under the old scheme is
        // not carried into the new one.
        typingController.resetComposing()
        updateSettings { it.copy(inputScheme = scheme) }
    }

    /**
     * Maps every UI action to exactly one handler branch. Most branches delegate, and the rest
     * update local state or settings directly.
     */
    fun handleImeUiAction(action: ImeUiAction) {
        val tc = typingController
        when (action) {
            // Typing
            is ImeUiAction.CommitQwertyChar -> tc.commitQwertyChar(action.char)
            is ImeUiAction.CommitText -> commitDirectText(action.text, recordUndo = true)
            is ImeUiAction.CommitSecondarySymbol -> tc.commitSecondarySymbol(action.symbol)
            is ImeUiAction.InsertPairedSymbol -> tc.insertPairedSymbol(action.left, action.right)
            is ImeUiAction.CommaOrPeriodKey -> tc.handleCommaOrPeriodKey(action.isComma)
            // These no-argument actions are singleton objects, matched by equality rather than by
            // type.
            ImeUiAction.SwipeUpPeriodSlash -> tc.triggerSwipeUpPeriodSlash()
            ImeUiAction.InsertSpace -> tc.insertSpace()
            ImeUiAction.Backspace -> tc.deleteBackward()
            // Enter receives a callback that lets the typing controller hand a question and
            // language to the voice controller's Ask-AI flow.
            ImeUiAction.EnterOrNewline -> tc.performEnterOrNewline { question, lang ->
                voiceController.runEqualEqualAskAi(question, lang)
            }
            is ImeUiAction.MoveCursorByChars -> tc.moveCursorByChars(action.delta)
            is ImeUiAction.RunEditorShortcut -> tc.handleEditorShortcutAction(action.action)
            is ImeUiAction.TriggerKeyGesture -> tc.handleKeyGesture(action.binding)
            ImeUiAction.TriggerUndo -> performUndo()
            // Clears up to `MAX_CLEAR_CHARS` on each side of the cursor. With no connection,
            // nothing happens.
            ImeUiAction.ClearInputBox -> currentInputConnection?.let { ic ->
                val before = readSurroundingBeforeCursor(MAX_CLEAR_CHARS)
                val after = runCatching { ic.getTextAfterCursor(MAX_CLEAR_CHARS, 0)?.toString() }.getOrNull().orEmpty()
                ic.deleteSurroundingText(before.length, after.length)
                // A snapshot is pushed only when something was actually cleared. The deleted text
                // is joined before then after the cursor.
                if (before.isNotEmpty() || after.isNotEmpty()) pushUndoSnapshot(UndoSnapshot(before + after, 0))
                onUserDeleteOrCutForJev(0)
            }
            ImeUiAction.FlushFlypyComposing -> tc.flushFlypyComposing()
            ImeUiAction.ClearFlypyComposing -> tc.clearFlypyComposing()
            is ImeUiAction.SelectFlypyCandidate -> tc.selectFlypyCandidate(action.index)
            ImeUiAction.ToggleFlypyCandidateSheet -> tc.toggleFlypyCandidateSheet()
            ImeUiAction.RequestMoreCandidates -> tc.requestMoreCandidates()
            ImeUiAction.ToggleFlypyLanguageMode -> tc.toggleFlypyLanguageMode()
            is ImeUiAction.SelectEnglishSuggestion -> tc.selectEnglishSuggestion(action.word)
            is ImeUiAction.SelectPredictionCandidate -> tc.selectPredictionCandidate(action.index)
            is ImeUiAction.SelectAiCompletion -> tc.selectAiCompletion()
            ImeUiAction.DismissPredictions -> tc.dismissPredictions()
            is ImeUiAction.SelectComposingEmoji -> tc.selectComposingEmoji(action.glyph)
            is ImeUiAction.SelectPostCommitEmoji -> tc.selectPostCommitEmoji(action.glyph)
            is ImeUiAction.SelectPassiveMath -> tc.selectPassiveMath(action.result)
            ImeUiAction.TogglePhraseRecording -> tc.togglePhraseRecording()
            ImeUiAction.AcceptPhraseSuggestion -> tc.acceptPhraseSuggestion()
            ImeUiAction.DismissPhraseSuggestion -> tc.dismissPhraseSuggestion()
            is ImeUiAction.StepOrqDate -> tc.stepOrqDate(action.deltaDays)
            is ImeUiAction.PinCandidate -> {
                // Pinning changes the pinned set, so the codetable flags are synced first, then
                // the engine's candidate state is pushed to the UI.
                tc.codetableEnhancedEngine?.pinCandidate(action.word)
                syncCodetableUiFlags()
                tc.syncEngineStateToUi()
            }
            is ImeUiAction.UnpinCandidate -> {
                tc.codetableEnhancedEngine?.unpinCandidate(action.word)
                syncCodetableUiFlags()
                tc.syncEngineStateToUi()
            }
            is ImeUiAction.BlockCandidate -> {
                // Blocking does not touch pinned words or single-char mode, so only the engine
                // state is synced.
                tc.codetableEnhancedEngine?.blockCandidate(action.word)
                tc.syncEngineStateToUi()
            }
            ImeUiAction.ToggleSingleCharMode -> {
                // Does nothing without an enhanced engine, but the flags are still synced.
                tc.codetableEnhancedEngine?.toggleSingleCharMode()
                syncCodetableUiFlags()
            }
            ImeUiAction.TapT9Key1Punctuation -> tc.handleT9Key1IdleTap()
            is ImeUiAction.SelectT9QuickPunctuation -> tc.selectT9QuickPunctuation(action.symbol)
            ImeUiAction.DismissT9QuickPunctuation -> tc.dismissT9QuickPunctuation()
            is ImeUiAction.SelectT9Syllable -> tc.selectT9Syllable(action.syllable)
            ImeUiAction.DismissInlineAutofill -> inlineAutofillController.dismissCurrentSuggestions()

            // Panels and tabs
            is ImeUiAction.SelectTab -> {
                // Switching tabs stops voice work, tells typing about the panel change, closes the
                // clipboard, expression and tool panels, and stores the tab name as the last tab.
                voiceController.onTabSwitchOrWindowHidden()
                tc.onPanelSwitched()
                _imeState.update {
                    it.copy(tabMode = action.tab, isClipboardOpen = false, isExpressionPanelOpen = false, isToolPanelOpen = false)
                }
                updateSettings { it.copy(lastKeyboardTab = action.tab.name) }
            }
            // These panel toggles are pure UI state and are not written to settings.
            ImeUiAction.ToggleToolPanel -> _imeState.update { it.copy(isToolPanelOpen = !it.isToolPanelOpen) }
            ImeUiAction.ToggleToolPanelHeight ->
                _imeState.update { it.copy(isToolPanelHeightExpanded = !it.isToolPanelHeightExpanded) }
            ImeUiAction.ToggleToolPanelScheme ->
                _imeState.update { it.copy(isToolPanelSchemeExpanded = !it.isToolPanelSchemeExpanded) }
            ImeUiAction.ToggleToolPanelDoublePinyinSub ->
                _imeState.update { it.copy(isToolPanelDoublePinyinSubOpen = !it.isToolPanelDoublePinyinSubOpen) }
            ImeUiAction.ToggleToolPanelThemeStrip ->
                _imeState.update { it.copy(isToolPanelThemeExpanded = !it.isToolPanelThemeExpanded) }
            ImeUiAction.ToggleStylePicker -> _imeState.update { it.copy(isStylePickerExpanded = !it.isStylePickerExpanded) }
            // Opening the style picker from the tool panel closes the tool panel in the same
            // update.
            ImeUiAction.OpenStylePickerFromToolPanel ->
                _imeState.update { it.copy(isToolPanelOpen = false, isStylePickerExpanded = true) }
            ImeUiAction.TogglePunctuationStrip ->
                _imeState.update { it.copy(isPunctuationStripOpen = !it.isPunctuationStripOpen) }
            is ImeUiAction.OpenExpressionPanel -> {
                // Composing is flushed before the panel opens, so the pending text is committed
                // instead of hidden behind the panel.
                tc.flushFlypyComposing()
                _imeState.update { it.copy(isExpressionPanelOpen = true, activeExpressionTab = action.tab, isClipboardOpen = false) }
            }
            is ImeUiAction.SelectExpressionTab -> _imeState.update { it.copy(activeExpressionTab = action.tab) }
            ImeUiAction.CloseExpressionPanel -> _imeState.update { it.copy(isExpressionPanelOpen = false) }
            is ImeUiAction.CommitExpressionEmoji -> {
                // Emojis are committed with undo. Recent-emoji history is skipped in incognito
                // fields.
                commitDirectText(action.glyph, recordUndo = true)
                if (!_imeState.value.isIncognitoMode) repository.recordRecentEmoji(action.glyph, action.baseGlyph)
            }
            ImeUiAction.OpenClipboard -> {
                // Flushes composing and pulls in the current system clip without a fresh banner,
                // then shows the clipboard with the other panels closed.
                tc.flushFlypyComposing()
                syncSystemClipboardIfNeeded(allowFreshBanner = false)
                _imeState.update { it.copy(isClipboardOpen = true, isExpressionPanelOpen = false, isToolPanelOpen = false) }
            }
            // Closing the clipboard also drops `bigBangClipboardItem`.
            ImeUiAction.CloseClipboard -> _imeState.update { it.copy(isClipboardOpen = false, bigBangClipboardItem = null) }
            is ImeUiAction.PasteClipboardText -> {
                // Pasting counts as a manual edit, so it can trigger auto-learn, and it dismisses
                // the fresh-clip banner.
                commitDirectText(action.text, recordUndo = true, markManualEdit = true)
                _imeState.update { it.copy(freshClipboardBannerItem = null) }
            }
            is ImeUiAction.DeleteClipboardItem -> repository.deleteClipboardItem(action.id)
            is ImeUiAction.TogglePinClipboardItem -> repository.togglePinClipboardItem(action.id)
            ImeUiAction.ClearUnpinnedClipboard -> repository.clearUnpinnedClipboardItems()
            // A blank or missing selection does nothing. Otherwise the text goes into clipboard
            // history and into the system clipboard.
            ImeUiAction.SaveSelectionToClipboard -> readSelectedTextSafely().takeIf { it.isNotBlank() }?.let { text ->
                repository.recordClipboardText(text)
                copyTextToClipboard(text)
            }
            ImeUiAction.EnableClipboard -> updateSettings { it.copy(clipboardEnabled = true) }
            ImeUiAction.OpenClipboardSettings -> openHostApp(2, 3)
            ImeUiAction.DismissFreshClipboardBanner -> _imeState.update { it.copy(freshClipboardBannerItem = null) }
            ImeUiAction.HideKeyboard -> requestHideSelf(0)
            // Below API 28 (P) this does nothing. From P on it tries the previous input method and
            // falls back to the next one.
            ImeUiAction.SwitchKeyboard -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!switchToPreviousInputMethod()) switchToNextInputMethod(false)
            }
            ImeUiAction.ShowImePicker ->
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
            is ImeUiAction.OpenHostApp -> openHostApp(action.tabIndex, action.subTabIndex)
            is ImeUiAction.SelectTopBarNineGrid -> _imeState.update { it.copy(externalNineGridOverride = action.wantNineGrid) }
            is ImeUiAction.SelectPreferredNineGrid ->
                updateSettings { it.copy(preferredQwertyNineGridNumberPad = action.preferNineGrid) }
            is ImeUiAction.UpdateNumberLayerState -> _imeState.update {
                it.copy(
                    isNumberLayerActive = action.isNumberLayer,
                    isNineGridNumberPadActive = action.isNineGrid,
                    externalNineGridOverride = null,
                )
            }

            // Settings from the keyboard
            ImeUiAction.CycleInputScheme -> selectInputScheme(nextCycledInputScheme(repository.settings.value.inputScheme))
            is ImeUiAction.SelectInputScheme -> selectInputScheme(action.scheme)
            is ImeUiAction.SelectDoublePinyinLayout -> updateSettings { it.copy(doublePinyinLayout = action.layout) }
            ImeUiAction.ToggleAiCompletion -> updateSettings { it.copy(aiCompletionEnabled = !it.aiCompletionEnabled) }
            ImeUiAction.ToggleLiveWrite -> updateSettings { it.copy(liveWriteToEditor = !it.liveWriteToEditor) }
            ImeUiAction.ToggleWhisperMode -> updateSettings { it.copy(whisperModeEnabled = !it.whisperModeEnabled) }
            ImeUiAction.ToggleThemeMascot -> updateSettings { it.copy(showThemeMascot = !it.showThemeMascot) }
            ImeUiAction.ToggleManualIncognito -> updateSettings { it.copy(manualIncognitoMode = !it.manualIncognitoMode) }
            is ImeUiAction.SelectQuickKeyboardTheme -> updateSettings { it.copy(activeKeyboardThemeId = action.themeId) }
            is ImeUiAction.ImportThemeOrLayoutFromClipboard -> importThemeOrLayout(action.rawPayload)
            is ImeUiAction.SelectManualStyle -> {
                updateSettings { it.copy(selectedManualStyleId = action.style.id) }
                _imeState.update { it.copy(isStylePickerExpanded = false) }
            }
            ImeUiAction.SelectAutoStyle -> {
                // Selecting the automatic style stores the id "auto". Both style choices collapse
                // the picker.
                updateSettings { it.copy(selectedManualStyleId = "auto") }
                _imeState.update { it.copy(isStylePickerExpanded = false) }
            }
            is ImeUiAction.SelectCandidateFontScale -> updateSettings { it.copy(candidateFontScale = action.scale) }
            is ImeUiAction.SelectKeyboardLiftLevel -> updateSettings { it.copy(keyboardLiftLevel = action.liftLevel) }
            is ImeUiAction.SelectKeyboardHeightLevel -> updateSettings { it.copy(keyboardHeightLevel = action.level) }
            is ImeUiAction.SelectKeyboardBottomLiftDp -> updateSettings { it.copy(keyboardBottomLiftDp = action.bottomLiftDp) }
            is ImeUiAction.SelectKeyboardHeightMode -> updateSettings { it.copy(keyboardHeightMode = action.mode) }
            // Resets only the five size and lift fields to the values of a fresh `AppSettings()`.
            // All other settings stay as they are.
            ImeUiAction.ResetKeyboardAdjustments -> {
                val defaults = AppSettings()
                updateSettings {
                    it.copy(
                        keyboardHeightLevel = defaults.keyboardHeightLevel,
                        keyboardHeightMode = defaults.keyboardHeightMode,
                        keyboardLiftLevel = defaults.keyboardLiftLevel,
                        keyboardBottomLiftDp = defaults.keyboardBottomLiftDp,
                        candidateFontScale = defaults.candidateFontScale,
                    )
                }
            }

            // Voice, AI writing, translation, Ask-AI and JEV: the voice controller owns these.
            ImeUiAction.StartVoiceRecording -> voiceController.startVoiceRecording()
            // From here down, every branch hands the action straight to the voice controller.
            ImeUiAction.StopVoiceRecording -> voiceController.stopVoiceRecording()
            ImeUiAction.CancelVoiceRecording -> voiceController.cancelVoiceRecording()
            is ImeUiAction.MicPressDown -> voiceController.onMicPressDown(action.mode)
            ImeUiAction.MicPressUp -> voiceController.onMicPressUp()
            ImeUiAction.HoldStartInPlaceVoice -> voiceController.holdStartInPlaceVoice()
            ImeUiAction.HoldReleaseInPlaceVoice -> voiceController.holdReleaseInPlaceVoice()
            ImeUiAction.FinishHandsFree -> voiceController.finishHandsFree()
            ImeUiAction.RetryLastAudio -> voiceController.retryLastAudio()
            ImeUiAction.DismissError -> voiceController.dismissError()
            ImeUiAction.OpenHelpMeWrite -> voiceController.openHelpMeWrite()
            ImeUiAction.DirectGenerateHelpWrite -> voiceController.directGenerateHelpWrite()
            is ImeUiAction.RunHelpWriteDraftTransform -> voiceController.runHelpWriteDraftTransform(action.preset)
            is ImeUiAction.SelectHelpWritePreset -> voiceController.selectHelpWritePreset(action.preset)
            is ImeUiAction.SelectQuickEditChip -> voiceController.selectQuickEditChip(action.chip)
            ImeUiAction.DismissSpeakToEdit -> voiceController.dismissSpeakToEdit()
            ImeUiAction.CloseSubPanel -> voiceController.closeSubPanel()
            ImeUiAction.ToggleIgnoreChatContext -> voiceController.toggleIgnoreChatContext()
            ImeUiAction.AcceptChatContextDisclosure -> voiceController.acceptChatContextDisclosure()
            ImeUiAction.DeclineChatContextDisclosure -> voiceController.declineChatContextDisclosure()
            is ImeUiAction.EnterArcTranslate -> voiceController.enterArcTranslate(action.startedFromHandsFree)
            is ImeUiAction.UpdateArcTranslate -> voiceController.updateArcTranslate(action.selectedLanguage, action.cancelHovered)
            ImeUiAction.ReleaseArcTranslate -> voiceController.releaseArcTranslate()
            is ImeUiAction.SelectTranslateLanguage -> voiceController.selectTranslateLanguage(action.language)
            ImeUiAction.OpenAskAiCard -> voiceController.openAskAiCard()
            ImeUiAction.RetryAskAiCard -> voiceController.retryAskAiCard()
            ImeUiAction.DismissAskAiAndClearEditor -> voiceController.dismissAskAiAndClearEditor()
            ImeUiAction.ReturnFromAskAiToQwerty -> voiceController.returnFromAskAiToQwerty()
            ImeUiAction.CopyAskAiAnswer -> voiceController.copyAskAiAnswer()
            ImeUiAction.CommitAskAiAnswerToEditor -> voiceController.commitAskAiAnswerToEditor()
            ImeUiAction.OpenJevCopilot -> voiceController.openJevCopilot()
            ImeUiAction.RefreshJevStrategies -> voiceController.refreshJevStrategies()
            is ImeUiAction.SelectJevStrategyCard -> voiceController.selectJevStrategyCard(action.index)
            ImeUiAction.ToggleJevContextInspector -> voiceController.toggleJevContextInspector()
            ImeUiAction.ToggleJevRelationOverlay -> voiceController.toggleJevRelationOverlay()
            ImeUiAction.PasteJevNoteFromClipboard -> voiceController.pasteJevNoteFromClipboard()
            ImeUiAction.ClearJevRelationNote -> voiceController.clearJevRelationNote()
            is ImeUiAction.RebindJevSessionAlias -> voiceController.rebindJevSessionAlias(action.targetSessionUid)
            is ImeUiAction.SelectJevPrivateRelation -> voiceController.selectJevPrivateRelation(action.tag)
            is ImeUiAction.SelectJevGroupScene -> voiceController.selectJevGroupScene(action.scene)
            is ImeUiAction.AppendJevNoteQuickChip -> voiceController.appendJevNoteQuickChip(action.chipText)
            ImeUiAction.TriggerFullScreenPeekCapture -> voiceController.triggerFullScreenPeekCapture()
        }
    }

    /**
     * Holds the static handle to the running service plus the limits used above.
     */
    companion object {
        /** The running keyboard service, or null while none is bound. */
        @Volatile
        var instance: TypeFreeInputMethodService? = null
            private set

        /**
         * 20 snapshots, 10 000 characters per side for clearing, and 1.8 s for quick-action
         * toasts.
         */
        private const val MAX_UNDO = 20
        private const val MAX_CLEAR_CHARS = 10_000
        private const val TOAST_MS = 1_800L
    }
}
