/*
 * Routes each keyboard action (keys, candidate and suggestion taps, gestures, editor shortcuts) to
 * the input engine that is currently active, then mirrors that engine's state into the host state
 * flow. activeEngine is recomputed from settings on every read and picks the codetable-enhanced,
 * Rime or Flypy engine. Most entry points send a key to it, keep the result and pass it to
 * handleEngineResult, which syncs the UI and tells the PredictionCoordinator whether composing
 * goes on. Around that path the class keeps small session state and gates stats and recording on
 * incognito and password editors. After commits it refreshes the math, English, auto-cap and emoji
 * suggestions.
 */
package com.elsalin.ime.ime

import android.content.Context
import android.view.inputmethod.ExtractedTextRequest

import com.elsalin.core.ime.enhancer.CodetableCodeDeriver
import com.elsalin.core.ime.enhancer.PhraseSuggestion
import com.elsalin.core.ime.enhancer.SafeMathEvaluator
import com.elsalin.core.ime.enhancer.Utf8Safety
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.data.SnippetMatcher
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.stats.SchemeStatsKeys
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.CodetableEnhancedInputEngine
import com.elsalin.ime.ime.engine.EngineResult
import com.elsalin.ime.ime.engine.FlypyInputEngine
import com.elsalin.ime.ime.engine.InputEngine
import com.elsalin.ime.ime.engine.KeyInput
import com.elsalin.ime.ime.engine.RimeInputEngine
import com.elsalin.ime.ime.expression.EmojiSuggestionEngine
import com.elsalin.ime.ime.expression.ExpressionCatalog
import com.elsalin.ime.ime.flypy.FlypyDictionary
import com.elsalin.ime.ime.predict.AiSentenceCompleter
import com.elsalin.ime.ime.predict.EnglishWordSuggester
import com.elsalin.ime.ime.predict.PassiveCalculatorHelper
import com.elsalin.ime.ime.predict.PredictionCoordinator
import com.elsalin.ime.ime.predict.PredictionStore
import com.elsalin.ime.ime.predict.SentenceCompletionExecutor
import com.elsalin.ime.ime.predict.StaticPredictor

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.update

/**
 * The constructor defaults let a caller pass only a host. settingsOverride replaces the repository
 * settings, and emojiGlyphSupportOverride skips the Paint glyph check. The prediction store is
 * built from the host only when the host is a Context, because otherwise the lambda yields null.
 * The injected clock is read only by the T9 key-1 cycle timing. The optimistic before-cursor
 * timing reads System.currentTimeMillis directly.
 */
class TypingController(
    private val host: ImeHostCallbacks,
    val flypyInputEngine: FlypyInputEngine = FlypyInputEngine(),
    val predictionStore: PredictionStore = PredictionStore.fromContextOrInMemory { host as? Context },
    val staticPredictor: StaticPredictor = StaticPredictor(),
    aiSentenceCompleter: AiSentenceCompleter? = null,
    predictionIdleDismissMs: Long = 4_000L,
    private val settingsOverride: (() -> AppSettings)? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Emoji suggestion engine (candidate bar). One instance, reused. */
    val emojiSuggestionEngine: EmojiSuggestionEngine = EmojiSuggestionEngine(),
    /** Anti-tofu: host/tests override; null = check via [android.graphics.Paint.hasGlyph]. */
    private val emojiGlyphSupportOverride: ((String) -> Boolean)? = null,
) {
    // Attached from outside through setRimeInputEngine. Holding an engine here does not make it
    // usable: activeEngine returns it only after isRimeReady is set.
    private var rimeInputEngine: InputEngine? = null
    // isRimeReady gates both the Rime engine and the codetable-enhanced engine in activeEngine.
    // While it is false, both are skipped and Flypy handles input.
    var isRimeReady: Boolean = false
    // codetableEnhancedEngine is written only through setCodetableEnhancedEngine, which also wires
    // its isActiveEnginePredicate.
    var codetableEnhancedEngine: CodetableEnhancedInputEngine? = null
        private set
    // The default rule lets the enhanced engine take FLYPY_TABLE only when its active profile's
    // schemaId is "flypy", and lets it take RIME_CUSTOM always. Every other scheme returns false,
    // so activeEngine falls through to the usesRime check.
    private var enhancedSchemePredicate: (com.elsalin.ime.data.InputScheme) -> Boolean = { scheme ->
        when (scheme) {
            com.elsalin.ime.data.InputScheme.FLYPY_TABLE ->
                codetableEnhancedEngine?.activeProfile?.schemaId == "flypy"
            com.elsalin.ime.data.InputScheme.RIME_CUSTOM -> true
            else -> false
        }
    }

    fun setRimeInputEngine(engine: InputEngine?) {
        // Pushing the current incognito flag straight away makes an engine attached later start
        // with the same flag that setIncognitoMode gave the other engines.
        rimeInputEngine = engine
        engine?.setIncognitoMode(isIncognitoMode)
    }

    fun getRimeInputEngine(): InputEngine? = rimeInputEngine


    fun setCodetableEnhancedEngine(engine: CodetableEnhancedInputEngine?) {
        // The predicate compares identity with activeEngine each time it runs, so the engine can
        // learn whether it is live even after settings switch schemes. Incognito and fixed order
        // are pushed here only when it is already active, while snippets are always pushed.
        codetableEnhancedEngine = engine
        engine?.isActiveEnginePredicate = {
            activeEngine === engine
        }
        if (engine != null && activeEngine === engine) {
            engine.setIncognitoMode(isIncognitoMode)
            engine.setFixedCandidateOrder(safeSettings().fixedCandidateOrder)
        }
        engine?.updateSnippets(safeSettings().snippets)
    }

    // Exposed so the predicate can be read, wrapped and set again; activeEngine always reads the
    // field, so a replacement takes effect on the next access.
    fun getEnhancedSchemePredicate(): (com.elsalin.ime.data.InputScheme) -> Boolean = enhancedSchemePredicate

    fun setEnhancedSchemePredicate(predicate: (com.elsalin.ime.data.InputScheme) -> Boolean) {
        enhancedSchemePredicate = predicate
    }

    private fun safeSettings(): AppSettings {
        // The override wins whenever it returns non-null. Any Throwable from reading the
        // repository falls back to a default AppSettings(), so callers of this method never see an
        // exception from settings.
        val override = settingsOverride?.invoke()
        if (override != null) return override
        return try {
            host.repository.settings.value
        } catch (_: Throwable) {
            AppSettings()
        }
    }

    val activeEngine: InputEngine get() {
        // The choice is made in this order: the enhanced engine (it must be non-null, Rime must be
        // ready, and the predicate must accept the scheme), then Rime for schemes whose usesRime
        // is true, then Flypy. For example, with RIME_CUSTOM, the enhanced engine attached and
        // isRimeReady false, the first check fails and usesRime decides between Rime (not ready)
        // and Flypy. This is a getter evaluated on each access, so two reads in one method can
        // differ if settings change in between.
        val scheme = safeSettings().inputScheme
        val enhanced = codetableEnhancedEngine
        if (enhanced != null && isRimeReady && enhancedSchemePredicate(scheme)) return enhanced
        val rime = rimeInputEngine
        if (scheme.usesRime) {
            return if (isRimeReady && rime != null) rime else flypyInputEngine
        }
        return flypyInputEngine
    }

    fun getActiveAllowsAutoLearn(): Boolean {
        // The enhanced engine defers to its active profile's allowAutoLearn. Any other engine
        // allows auto-learn for every scheme except FLYPY_TABLE. handleEngineResult records
        // keyboard stats itself only when this returns false.
        val activeEngine = activeEngine
        return if (activeEngine is CodetableEnhancedInputEngine) {
            activeEngine.activeProfile.allowAutoLearn
        } else {
            safeSettings().inputScheme != com.elsalin.ime.data.InputScheme.FLYPY_TABLE
        }
    }

    // isDictionaryLoaded reports only the Flypy dictionary, whatever engine is active.
    val isDictionaryLoaded: Boolean
        get() = flypyInputEngine.dictionary.isLoaded

    // isComposing follows activeEngine, so it is true only for the engine selected at the moment
    // of the read.
    val isComposing: Boolean
        get() = activeEngine.state.value.isComposing

    // englishWordSuggester and englishSmartTyper are single instances shared by all English paths.
    // Many paths call englishSmartTyper.resetSession() whenever its token state can no longer
    // match the editor.
    val englishWordSuggester: EnglishWordSuggester = EnglishWordSuggester()
    val englishSmartTyper: EnglishSmartTyper = EnglishSmartTyper()
    // Read only when a recorded phrase is turned into a code. The default empty map gives the code
    // deriver no reverse lookups.
    var reverseLookupMapProvider: () -> Map<String, List<String>> = { emptyMap() }
    // onSaveUserPhrase receives the word and the code accepted from phrase recording or from an L2
    // suggestion, after the enhanced engine has been given them.
    var onSaveUserPhrase: ((String, String) -> Unit)? = null
    var onUndoRequested: (() -> Unit)? = null

    // Set by recordExternalCommit. repeatLastCommittedText uses it as the second choice, after the
    // enhanced coordinator's preview and before the Flypy delegate's lastCommittedText.
    private var lastCommittedForRepeat: String = ""
    /** Last text recorded during dispatch; used when [EngineResult.Commit.text] is empty. */
    private var lastCommitDuringDispatch: String = ""
    // Written by the English branch of commitQwertyChar, together with lastOptimisticAtMs. It is
    // consumed and cleared by tryCommitEnglishAutoCorrectDelimiter, which trusts it only within
    // 600 ms.
    private var lastOptimisticBeforeCursor: String = ""
    private var lastOptimisticAtMs: Long = 0L

    // -1 means no active cycle. dismissT9QuickPunctuation resets the index, the symbol and the tap
    // time together, and handleT9Key1IdleTap checks all three before it continues a cycle.
    private var t9CycleActiveIndex: Int = -1
    private var t9CycleLastCommittedSymbol: String = ""
    private var t9CycleLastTapAtMs: Long = 0L

    /** Shared AI completion path for predictions. */
    val aiCompleter: AiSentenceCompleter = aiSentenceCompleter ?: AiSentenceCompleter(
        scope = host.scope,
        executor = object : SentenceCompletionExecutor {
            // This executor is built only when no completer was injected. It returns a failure
            // Result when AI completion is switched off, so the completer gets an outcome without
            // calling host.aiEngine at all.
            override suspend fun complete(
                settings: AppSettings,
                activeStyle: ToneStyle,
                contextBeforeCursor: String,
                targetAppName: String,
            ): Result<String> {
                if (!settings.aiCompletionEnabled) return Result.failure(IllegalStateException("AI completion disabled"))
                return host.aiEngine.completeSentence(settings, activeStyle, contextBeforeCursor, targetAppName)
            }
        },
    )

    /** 预测主控中枢（Store + Predictor + AiCompleter）。 */
    val predictionCoordinator: PredictionCoordinator = PredictionCoordinator(
        scope = host.scope,
        stateFlow = host.stateFlow,
        settingsProvider = { safeSettings() },
        activeStyleResolver = { pkg, imeOptions ->
            try {
                // Only the first element of the resolved pair is used. Any failure falls back to
                // the first default preset style, so the coordinator always gets a style.
                host.repository.resolveActiveStyle(pkg, imeOptions).first
            } catch (_: Throwable) {
                DefaultPresets.defaultStyles().first()
            }
        },
        surroundingTextReader = { host.readSurroundingBeforeCursor(it) },
        predictionStore = predictionStore,
        staticPredictor = staticPredictor,
        aiSentenceCompleter = aiCompleter,
        idleDismissMs = predictionIdleDismissMs,
    )

    /**
     * 隐私隐身模式。
     *
     * 开启后该状态会同步到所有引擎与预测编排，由它们旁路打字数据的记录。
     */
    var isIncognitoMode: Boolean = false
        // The setter is private, so changes go through setIncognitoMode, which fans the flag out
        // to every engine and to the coordinator.
        private set

    // ── 核心接线 ──

    /**
     * 更新飞鹤词典并同步 UI 状态。
     */
    fun updateFlypyDictionary(dict: FlypyDictionary) {
        // The UI is synced unconditionally so the dictionary state shows even when nothing is
        // being composed.
        flypyInputEngine.updateDictionary(dict)
        syncEngineStateToUi()
    }

    fun updateSnippets(snippets: List<SnippetEntry>) {
        // Each attached engine gets the list, whether it is active or not. The UI is resynced only
        // while composing, because only then can candidates on screen change.
        flypyInputEngine.updateSnippets(snippets)
        rimeInputEngine?.updateSnippets(snippets)
        codetableEnhancedEngine?.updateSnippets(snippets)
        if (isComposing) syncEngineStateToUi()
    }

    fun setIncognitoMode(enabled: Boolean) {
        // The field is set first so any engine attached later by setRimeInputEngine copies the new
        // value. Every engine and the prediction coordinator get the same flag.
        isIncognitoMode = enabled
        flypyInputEngine.setIncognitoMode(enabled)
        rimeInputEngine?.setIncognitoMode(enabled)
        codetableEnhancedEngine?.setIncognitoMode(enabled)
        predictionCoordinator.setIncognitoMode(enabled)
    }

    /**
     * 候选排序：将固定排序开关应用到所有引擎。
     */
    fun setFixedCandidateOrder(enabled: Boolean?) {
        // setFixedCandidateOrder passes the flag to all three engines; a null is forwarded
        // unchanged.
        flypyInputEngine.setFixedCandidateOrder(enabled)
        rimeInputEngine?.setFixedCandidateOrder(enabled)
        codetableEnhancedEngine?.setFixedCandidateOrder(enabled)
    }

    /**
     * 全量重置：清空编码 + 预测编排状态，并强制把 StateFlow 再对齐一次。
     */
    fun resetComposing() {
        // All three engines are cleared, not only the active one, so none keeps a partial code
        // after a scheme switch. The UI sync comes after the clears so it publishes the empty
        // state. Auto-cap is then recomputed for the editor as it stands.
        dismissT9QuickPunctuation()
        flypyInputEngine.clear()
        rimeInputEngine?.clear()
        codetableEnhancedEngine?.clear()
        englishSmartTyper.resetSession()
        predictionCoordinator.onPanelSwitched()
        syncEngineStateToUi()
        refreshEnglishAutoCapState()
    }

    /**
     * 在不切换键盘面板、不震动的前提下清空当前 composing 缓冲区。
     */
    fun clearComposing(): Boolean {
        dismissT9QuickPunctuation()
        // Returns false without touching predictions or engines when nothing is composing. Only
        // the active engine is cleared, which is enough because isComposing reads that same
        // engine.
        if (!isComposing) return false
        activeEngine.clear()
        predictionCoordinator.dismissPredictions(false)
        syncEngineStateToUi()
        return true
    }

    /** 外部已直接上屏的文本回传进引擎（避免后续候选仍基于旧上下文）。 */
    fun recordExternalCommit(text: String) {
        // Blank text is ignored. It fills both the repeat source and lastCommitDuringDispatch. The
        // dispatch paths reset lastCommitDuringDispatch before a key and read it afterwards, so a
        // call arriving between those points supplies the text used for snippet detection.
        if (text.isBlank()) return
        lastCommittedForRepeat = text
        lastCommitDuringDispatch = text
        flypyInputEngine.recordExternalCommit(text)
        rimeInputEngine?.recordExternalCommit(text)
        codetableEnhancedEngine?.recordExternalCommit(text)
    }

    private fun canRecordInputStats(): Boolean {
        // Stats are allowed only when every gate passes: stats enabled, no manual incognito,
        // neither incognito flag set, and the editor not a password field.
        val snapshot = host.stateFlow.value
        val settings = safeSettings()
        return settings.inputStatsEnabled &&
            !settings.manualIncognitoMode &&
            !isIncognitoMode &&
            !snapshot.isIncognitoMode &&
            !ImeLogic.isPasswordEditorInputType(snapshot.currentInputType)
    }

    private fun recordKeyboardCommitIfEligible(text: String) {
        // The length counted is text.length in UTF-16 units. The stats key combines the scheme
        // with the Chinese-mode flag, and any exception is swallowed so typing continues.
        if (text.isBlank() || !canRecordInputStats()) return
        val snapshot = host.stateFlow.value
        val settings = safeSettings()
        try {
            host.repository.dailyStatsStore.recordKeyboardCommit(
                text.length,
                SchemeStatsKeys.fromInputScheme(settings.inputScheme, snapshot.isFlypyChineseMode),
                snapshot.targetAppName,
            )
        } catch (_: Throwable) {
            // 统计异常不影响键盘主流程。
        }
    }

    private fun recordSnippetHitIfEligible(savedChars: Int) {
        // A non-positive count is ignored before the stats gate is checked.
        if (savedChars <= 0 || !canRecordInputStats()) return
        try {
            host.repository.dailyStatsStore.recordSnippetHit(savedChars)
        } catch (_: Throwable) {
            // best-effort
        }
    }

    private fun recordPredictionHitIfEligible(savedKeys: Int) {
        if (savedKeys <= 0 || !canRecordInputStats()) return
        try {
            host.repository.dailyStatsStore.recordPredictionHit(savedKeys)
        } catch (_: Throwable) {
            // best-effort
        }
    }

    /**
     * 在 commit 时检测是否命中了某条用户代码片段。
     * 此刻 `prevCode` 是**按键之前**的 rawCode：
     *   匹配条件：
     *     - prevCode == "/"，或
     *     - snippet.flypyCode startsWith prevCode，或
     *     - ";" 前缀改写为 "/" 后 startsWith
     *   且 committedText == snippet.content || committedText startsWith snippet.content
     * 节省字符数 = content.length - prevCode.length（下限 1）。
     */
    private fun detectAndRecordSnippetHitIfMatched(prevCode: String, committedText: String) {
        // Cheap checks run first: empty commits, a bare "/" and codes that start with neither "/"
        // nor ";" return before settings are read.
        if (committedText.isEmpty()) return
        if (committedText == "/") return
        // 热路径优化：仅当 prevCode 以 '/' 或 ';' 开头才有可能命中片段
        if (!prevCode.startsWith("/") && !prevCode.startsWith(";")) return
        if (!canRecordInputStats()) return
        val snippets = safeSettings().snippets
        if (snippets.isEmpty()) return
        // The first enabled, non-blank snippet that matches wins, so the order of the settings
        // list decides which hit is counted. For example, prevCode ";ab" matches the normalized
        // code "/abc" through the ";" to "/" rewrite.
        val hit = snippets.firstOrNull { snippet ->
            if (!snippet.enabled || snippet.content.isBlank()) return@firstOrNull false
            val code = SnippetMatcher.normalizeFlypyCode(snippet.flypyCode)
            if (code.isEmpty()) return@firstOrNull false
            val prefixOk = prevCode == "/" ||
                code.startsWith(prevCode) ||
                (prevCode.startsWith(";") && code.startsWith("/" + prevCode.removePrefix(";"))
            )
            prefixOk && (committedText == snippet.content ||
                committedText.startsWith(snippet.content))
        } ?: return
        // Example: prevCode "/dz" (length 3) with content of length 10 records 7 saved characters.
        // Content "好" with prevCode "/ab" gives -2, which is raised to 1.
        recordSnippetHitIfEligible((hit.content.length - prevCode.length).coerceAtLeast(1))
    }

    /** 缓存 emoji 字形可渲染性，避免与 [android.graphics.Paint] 跨线程误用。 */
    private val emojiGlyphSupportCache = ConcurrentHashMap<String, Boolean>()
    // One lock serialises all use of the shared Paint: the probe and every hasGlyph call.
    private val emojiGlyphPaintLock = Any()

    private val emojiGlyphPaint: android.graphics.Paint? by lazy {
        // If constructing Paint throws, the value is null and every glyph check treats emoji as
        // renderable.
        try { android.graphics.Paint() } catch (_: Throwable) { null }
    }
    private val emojiGlyphPaintOperational: Boolean by lazy {
        // The probe runs once. If Paint cannot even report a glyph for "a", isEmojiGlyphSupported
        // returns true for everything, so suggestions are not hidden.
        synchronized(emojiGlyphPaintLock) {
            try {
                emojiGlyphPaint?.hasGlyph("a") == true
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * 判断 emoji 字形能否渲染；Paint 不可用时视为可渲染。
     * 缓存 hasGlyph 结果以减少重复调用。
     */
    internal fun isEmojiGlyphSupported(glyph: String): Boolean {
        // The override, when set, decides alone and nothing is cached. Otherwise a lock-free cache
        // read comes first. A second read inside the lock stops two threads that missed together
        // from calling hasGlyph twice. A null Paint or an exception counts as supported, and
        // cached results are never evicted.
        emojiGlyphSupportOverride?.let { return it(glyph) }
        if (!emojiGlyphPaintOperational) return true
        emojiGlyphSupportCache[glyph]?.let { return it }
        // Paint 非线程安全，必须串行化。
        synchronized(emojiGlyphPaintLock) {
            emojiGlyphSupportCache[glyph]?.let { return it }
            val result = try {
                emojiGlyphPaint?.hasGlyph(glyph) ?: true
            } catch (_: Throwable) {
                true
            }
            emojiGlyphSupportCache[glyph] = result
            return result
        }
    }

    private fun refreshPostCommitEmojiSuggestions(committedText: String) {
        // Emoji suggestions after a commit appear only for schemes that support them, in Chinese
        // mode, and outside blocked editors. In every other case the list is set to empty. The
        // idle-dismiss timer is started only when there is something to dismiss.
        val snapshot = host.stateFlow.value
        val settings = safeSettings()
        val emojis = if (
            settings.inputScheme.supportsEmojiSuggestions &&
            snapshot.isFlypyChineseMode &&
            !ImeLogic.isEmojiSuggestionBlockedEditor(snapshot.currentInputType, snapshot.currentImeOptions)
        ) {
            emojiSuggestionEngine.suggestForCommittedText(
                committedText,
                settings.emojiSkinTonePrefs,
            ) { isEmojiGlyphSupported(it) }
        } else {
            emptyList()
        }
        // 未命中时必须清空，否则会残留上一次的候选。
        host.stateFlow.update { current -> current.copy(postCommitEmojiSuggestions = emojis) }
        if (emojis.isNotEmpty()) {
            predictionCoordinator.ensureIdleDismissTimerRunning()
        }
    }

    private fun recordEmojiRecentIfAllowed(glyph: String) {
        // Recent emoji are recorded unless manual incognito, either incognito flag or a password
        // editor applies. Unlike the stats gate, this path does not check inputStatsEnabled.
        val snapshot = host.stateFlow.value
        if (safeSettings().manualIncognitoMode || isIncognitoMode || snapshot.isIncognitoMode) return
        if (ImeLogic.isPasswordEditorInputType(snapshot.currentInputType)) return
        try {
            host.repository.recordRecentEmoji(
                glyph,
                ExpressionCatalog.resolveBaseGlyph(glyph),
            )
        } catch (_: Throwable) {
            // best-effort
        }
    }

    /**
     * Composing 态直接选 emoji → 清空 code 并上屏。
     */
    fun selectComposingEmoji(glyph: String) {
        // The engine is cleared and the UI synced before the commit, so the pending code is thrown
        // away rather than flushed next to the emoji. Predictions are dismissed and the glyph is
        // recorded as recent afterwards.
        if (glyph.isEmpty()) return
        dismissT9QuickPunctuation()
        predictionCoordinator.onUserKeyPressed()
        host.performKeyFeedback(false)
        activeEngine.clear()
        syncEngineStateToUi()
        predictionCoordinator.dismissPredictions(true)
        host.commitDirectText(glyph, true, true, false)
        recordEmojiRecentIfAllowed(glyph)
    }

    /**
     * 空闲态直接选 emoji → 上屏并重启空闲计时。
     */
    fun selectPostCommitEmoji(glyph: String) {
        // No engine is touched here because this runs while idle. The coordinator keeps the emoji
        // row and restarts its timer, so further emoji can be tapped in a row.
        if (glyph.isEmpty()) return
        dismissT9QuickPunctuation()
        predictionCoordinator.clearTextPredictionsKeepEmojiAndRestartTimer()
        host.performKeyFeedback(false)
        host.commitDirectText(glyph, true, true, false)
        recordEmojiRecentIfAllowed(glyph)
    }

    /**
     * 将当前引擎状态同步到 UI 状态。
     */
    fun syncEngineStateToUi() {
        // The preedit falls back to rawCode when the engine's preedit is empty. For example, raw
        // code "ni" with an empty preedit is shown as "ni". Emoji suggestions while composing
        // follow the same gates as after a commit, plus the engine must be composing.
        val currentEngineState = activeEngine.state.value
        val rawCode = currentEngineState.rawCode
        val preedit = if (currentEngineState.preedit.isNotEmpty()) {
            currentEngineState.preedit.toString()
        } else {
            rawCode
        }
        val candidates = currentEngineState.candidates
        val settings = safeSettings()
        val scheme = settings.inputScheme
        val snapshot = host.stateFlow.value
        val composingEmojis = if (
            scheme.supportsEmojiSuggestions &&
            snapshot.isFlypyChineseMode &&
            currentEngineState.isComposing &&
            !ImeLogic.isEmojiSuggestionBlockedEditor(snapshot.currentInputType, snapshot.currentImeOptions)
        ) {
            emojiSuggestionEngine.suggestForComposing(
                candidates,
                preedit,
                rawCode,
                settings.emojiSkinTonePrefs,
            ) { isEmojiGlyphSupported(it) }
        } else {
            emptyList()
        }
        // While composing, every idle-only field is cleared in the same update: emoji after a
        // commit, T9 punctuation, passive math and English suggestions. When idle those fields
        // keep their current values.
        val isComposing = currentEngineState.isComposing
        val expandThreshold =
            KeyboardMetrics.expandButtonCandidateThreshold(settings.candidateFontScale)
        host.stateFlow.update { current ->
            current.copy(
                flypyComposingCode = rawCode,
                flypyCandidates = candidates,
                preeditDisplay = preedit,
                t9Syllables = currentEngineState.t9Syllables,
                hasMoreCandidates = currentEngineState.hasMore,
                activeInputScheme = scheme,
                isOrqDateActive = currentEngineState.isOrqDateActive,
                orqDateOffsetDays = currentEngineState.orqDateOffsetDays,
                // Rime 方案已选中但引擎尚未就绪
                isRimeDeploying = (
                    scheme.usesRime &&
                        !isRimeReady &&
                        rimeInputEngine != null
                ),
                composingEmojiSuggestions = composingEmojis,
                postCommitEmojiSuggestions = if (isComposing) {
                    emptyList()
                } else {
                    current.postCommitEmojiSuggestions
                },
                isT9QuickPunctuationOpen = if (isComposing) false else current.isT9QuickPunctuationOpen,
                activeT9CycleSymbol = if (isComposing) null else current.activeT9CycleSymbol,
                passiveMathResult = if (isComposing) null else current.passiveMathResult,
                passiveMathExpression = if (isComposing) null else current.passiveMathExpression,
                passiveMathEndsWithEquals = if (isComposing) false else current.passiveMathEndsWithEquals,
                englishSuggestions = if (isComposing) emptyList() else current.englishSuggestions,
                englishSuggestionReplaceLength = if (isComposing) 0 else current.englishSuggestionReplaceLength,
                // 候选数不足以显示展开按钮时收起抽屉
                isFlypyCandidateSheetExpanded = if (
                    isComposing && (candidates.size > expandThreshold || currentEngineState.hasMore)
                ) current.isFlypyCandidateSheetExpanded else false,
            )
        }
    }

    // ── 引擎调度 ──

    fun handleEngineResult(result: EngineResult) {
        // Every branch syncs the UI first, then tells the coordinator whether composing continues.
        // For a Commit, remain also counts an engine that is still composing after the commit. The
        // emoji and math refreshes after a commit run only when composing ended. A Commit with
        // empty text is handled like Consumed.
        when (result) {
            is EngineResult.Consumed -> {
                syncEngineStateToUi()
                if (isComposing) {
                    predictionCoordinator.onComposingStarted()
                } else {
                    predictionCoordinator.dismissPredictions(false)
                }
            }
            is EngineResult.Commit -> {
                val remain = result.remainComposing || isComposing
                syncEngineStateToUi()
                if (result.text.isNotEmpty()) {
                    val allowAutoLearn = getActiveAllowsAutoLearn()
                    // Keyboard stats are recorded here only when the engine disallows auto-learn.
                    // The text then goes to phrase tracking and the coordinator in that order.
                    host.commitDirectText(result.text, true, allowAutoLearn, false)
                    if (!allowAutoLearn) {
                        recordKeyboardCommitIfEligible(result.text)
                    }
                    onCommittedTextForPhraseTracking(result.text)
                    predictionCoordinator.onWordCommitted(result.text, remain)
                    if (!remain) {
                        refreshPostCommitEmojiSuggestions(result.text)
                        refreshPassiveMathSuggestion()
                    }
                } else {
                    if (remain) {
                        predictionCoordinator.onComposingStarted()
                    } else {
                        predictionCoordinator.dismissPredictions(false)
                    }
                }
            }
            is EngineResult.PassThrough -> {
                syncEngineStateToUi()
                if (isComposing) predictionCoordinator.onComposingStarted()
                else predictionCoordinator.dismissPredictions(false)
            }
        }
    }

    fun stepOrqDate(deltaDays: Int) {
        // Does nothing without an enhanced engine, and it does not check that this engine is the
        // active one before it adjusts the offset.
        val enhanced = codetableEnhancedEngine ?: return
        host.performKeyFeedback(false)
        enhanced.adjustOrqDateOffset(deltaDays)
        syncEngineStateToUi()
    }

    fun handleKeyGesture(binding: KeyGestureBinding) {
        // Disabled bindings are ignored. A COMMIT_TEXT binding with empty text does nothing, while
        // COMMIT_PAIRED passes its texts unchecked.
        if (!binding.isEnabled) return
        when (binding.type) {
            KeyGestureActionType.NONE -> Unit
            KeyGestureActionType.COMMIT_TEXT -> {
                if (binding.text.isNotEmpty()) {
                    commitSecondarySymbol(binding.text)
                }
            }
            KeyGestureActionType.COMMIT_PAIRED -> {
                commitPairedSymbol(binding.text, binding.rightText)
            }
            KeyGestureActionType.UNDO_LAST -> {
                onUndoRequested?.invoke()
            }
            KeyGestureActionType.REPEAT_LAST -> {
                repeatLastCommittedText()
            }
            KeyGestureActionType.EDITOR_SHORTCUT -> {
                binding.editorShortcut?.let { handleEditorShortcutAction(it) }
            }
        }
    }

    fun repeatLastCommittedText() {
        // Pending code is flushed first so it lands before the repeated text. The source is taken
        // in order: the enhanced coordinator's preview, lastCommittedForRepeat, then the Flypy
        // delegate's lastCommittedText. If all are empty nothing is committed.
        if (isComposing) flushFlypyComposing()
        val enhanced = codetableEnhancedEngine
        val repeatablePreview = enhanced?.coordinator
            ?.lastCommittedPreview
            ?.ifEmpty { null }
        if (!repeatablePreview.isNullOrEmpty()) {
            host.commitDirectText(repeatablePreview, true, false, true)
            onCommittedTextForPhraseTracking(repeatablePreview)
            refreshPassiveMathSuggestion()
            return
        }
        val last = lastCommittedForRepeat.ifEmpty {
            flypyInputEngine.delegate.lastCommittedText.ifEmpty { null }
        } ?: return
        host.commitDirectText(last, true, false, true)
        onCommittedTextForPhraseTracking(last)
        refreshPassiveMathSuggestion()
    }

    fun triggerSwipeUpPeriodSlash() {
        // In Chinese QWERTY while idle, "/" goes through commitQwertyChar so the engine receives
        // it as a key and can start a "/" code. In every other case it is committed as a symbol,
        // which flushes any composing first.
        val snapshot = host.stateFlow.value
        if (snapshot.tabMode == KeyboardTabMode.QWERTY && snapshot.isFlypyChineseMode && !isComposing) {
            commitQwertyChar("/")
            return
        }
        commitSecondarySymbol("/")
    }

    fun refreshPassiveMathSuggestion() {
        // While composing or outside QWERTY, and again when the calculator is off or the editor is
        // a password field, the math fields are cleared. In all these cases the flow is written
        // only when a field is actually set, so repeated calls send no updates.
        val snapshot = host.stateFlow.value
        if (isComposing || snapshot.tabMode != KeyboardTabMode.QWERTY) {
            if (
                snapshot.passiveMathResult != null ||
                snapshot.passiveMathExpression != null ||
                snapshot.passiveMathEndsWithEquals
            ) {
                host.stateFlow.update {
                    it.copy(
                        passiveMathResult = null,
                        passiveMathExpression = null,
                        passiveMathEndsWithEquals = false,
                    )
                }
            }
            return
        }
        if (!safeSettings().passiveCalculatorEnabled ||
            ImeLogic.isPasswordEditorInputType(snapshot.currentInputType)
        ) {
            if (
                snapshot.passiveMathResult != null ||
                snapshot.passiveMathExpression != null ||
                snapshot.passiveMathEndsWithEquals
            ) {
                host.stateFlow.update {
                    it.copy(
                        passiveMathResult = null,
                        passiveMathExpression = null,
                        passiveMathEndsWithEquals = false,
                    )
                }
            }
            return
        }
        // Reads up to 64 characters before the cursor. detectTrailingExpression runs only when
        // evaluateTrailing found something, and each of its fields takes precedence on its own,
        // falling back to the evaluated one.
        val before = host.readSurroundingBeforeCursor(64)
        val evaluated = PassiveCalculatorHelper.evaluateTrailing(before)
        val suggestion = if (evaluated != null) SafeMathEvaluator.detectTrailingExpression(before) else null
        val formatted = suggestion?.formattedResult ?: evaluated?.formattedResult
        val expression = suggestion?.expression ?: evaluated?.expression
        val endsWithEquals = suggestion?.endsWithEquals ?: evaluated?.endsWithEquals ?: false
        if (
            snapshot.passiveMathResult != formatted ||
            snapshot.passiveMathExpression != expression ||
            snapshot.passiveMathEndsWithEquals != endsWithEquals
        ) {
            host.stateFlow.update {
                it.copy(
                    passiveMathResult = formatted,
                    passiveMathExpression = expression,
                    passiveMathEndsWithEquals = endsWithEquals,
                )
            }
        }
    }

    fun selectPassiveMath(result: String) {
        // Surrounding whitespace and one leading "=" are stripped. "=" is added back unless the
        // detected expression ended with equals or the trimmed last 4 characters before the cursor
        // end in "=" or the full-width "＝". For example, "3+4" with result "7" commits "=7", while
        // "3+4=" commits "7".
        val text = result.trim().removePrefix("=").trim()
        if (text.isEmpty()) return
        val expressionEndsWithEquals = host.stateFlow.value.passiveMathEndsWithEquals
        val beforeCursor = host.readSurroundingBeforeCursor(4).trimEnd()
        val needsEqualPrefix = !expressionEndsWithEquals &&
            !beforeCursor.endsWith('=') &&
            !beforeCursor.endsWith('＝')
        val commitText = if (needsEqualPrefix) "=$text" else text
        host.stateFlow.update {
            it.copy(
                passiveMathResult = null,
                passiveMathExpression = null,
                passiveMathEndsWithEquals = false,
            )
        }
        host.commitDirectText(commitText, true, false, true)
    }

    fun refreshEnglishWordSuggestions(overrideBeforeCursor: String? = null) {
        // Suggestions show only in QWERTY English mode with the setting on and outside password
        // editors. Up to 6 are requested from the last 32 characters, or from the override. The
        // flow is written only when the list or replace length changes.
        val snapshot = host.stateFlow.value
        if (
            snapshot.tabMode != KeyboardTabMode.QWERTY ||
            snapshot.isFlypyChineseMode ||
            !safeSettings().englishModeWordSuggestionEnabled ||
            ImeLogic.isPasswordEditorInputType(snapshot.currentInputType)
        ) {
            if (snapshot.englishSuggestions.isNotEmpty() || snapshot.englishSuggestionReplaceLength != 0) {
                host.stateFlow.update {
                    it.copy(
                        englishSuggestions = emptyList(),
                        englishSuggestionReplaceLength = 0,
                    )
                }
            }
            return
        }
        val before = overrideBeforeCursor ?: host.readSurroundingBeforeCursor(32)
        val result = englishWordSuggester.suggestForBeforeCursor(before, 6)
        val suggestions = result?.suggestions ?: emptyList()
        val replaceLength = result?.replaceLength ?: 0
        if (
            snapshot.englishSuggestions != suggestions ||
            snapshot.englishSuggestionReplaceLength != replaceLength
        ) {
            host.stateFlow.update {
                it.copy(
                    englishSuggestions = suggestions,
                    englishSuggestionReplaceLength = replaceLength,
                )
            }
        }
    }

    fun selectEnglishSuggestion(word: String) {
        val normalized = word.trim()
        if (normalized.isEmpty()) return
        // replaceLength is read before the state is cleared, because the clear sets it to 0.
        val replaceLength = host.stateFlow.value.englishSuggestionReplaceLength
        host.stateFlow.update {
            it.copy(
                englishSuggestions = emptyList(),
                englishSuggestionReplaceLength = 0,
            )
        }
        host.performKeyFeedback(false)
        val ic = host.currentInputConnection()
        // The typed prefix is deleted and the word plus a space committed in one batch edit. Only
        // the characters the suggestion added are counted: typing "hel" and choosing "hello"
        // records "lo" (5 - 3 = 2). Without an input connection the word goes through
        // commitDirectText with no deletion.
        if (ic != null) {
            ic.beginBatchEdit()
            if (replaceLength > 0) {
                ic.deleteSurroundingText(replaceLength, 0)
            }
            ic.commitText(normalized + " ", 1)
            ic.endBatchEdit()
            recordExternalCommit(normalized)
            val savedChars = (normalized.length - replaceLength).coerceAtLeast(0)
            if (savedChars > 0) {
                recordKeyboardCommitIfEligible(normalized.takeLast(savedChars))
            }
            host.recordManualEditTouch()
        } else {
            host.commitDirectText(normalized + " ", true, true, false)
        }
        englishSmartTyper.onRegularInputCommitted()
        refreshPassiveMathSuggestion()
        refreshEnglishAutoCapState()
    }

    fun refreshEnglishAutoCapState(overrideBeforeCursor: String? = null) {
        // Auto-cap is considered only in QWERTY English mode, and every other mode turns it off.
        // The override lets callers that just wrote text decide from what they wrote instead of
        // reading the editor again.
        val snapshot = host.stateFlow.value
        val settings = safeSettings()
        val shouldCaps = if (
            snapshot.tabMode == KeyboardTabMode.QWERTY && !snapshot.isFlypyChineseMode
        ) {
            val before = overrideBeforeCursor ?: host.readSurroundingBeforeCursor(32)
            EnglishSmartTyper.shouldAutoCapitalize(
                before,
                snapshot.currentInputType,
                snapshot.currentImeOptions,
                false,
                settings.englishAutoCap,
            )
        } else {
            false
        }
        if (snapshot.englishAutoCapActive != shouldCaps) {
            host.stateFlow.update { it.copy(englishAutoCapActive = shouldCaps) }
        }
    }

    private fun tryCommitEnglishAutoCorrectDelimiter(delimiter: String): Boolean {
        // Returns false, so the caller commits the delimiter itself, outside QWERTY English, when
        // the typer proposes nothing, or when there is no connection or the edit throws. The typer
        // session is reset on the failing branches, though not when it simply proposes nothing.
        val snapshot = host.stateFlow.value
        if (snapshot.tabMode != KeyboardTabMode.QWERTY || snapshot.isFlypyChineseMode) {
            englishSmartTyper.resetSession()
            return false
        }
        val settings = safeSettings()
        val currentBefore = host.readSurroundingBeforeCursor(48)
        // The snapshot is trusted only when it is under 600 ms old, longer than the editor text
        // and starts with it. For example, "teh" stored while the editor still reports "te". It is
        // cleared right after this check, so each snapshot is used at most once.
        val beforeForTyper = if (
            lastOptimisticBeforeCursor.isNotEmpty() &&
            (System.currentTimeMillis() - lastOptimisticAtMs) <= 600L &&
            lastOptimisticBeforeCursor.length > currentBefore.length &&
            lastOptimisticBeforeCursor.startsWith(currentBefore)
        ) {
            lastOptimisticBeforeCursor
        } else {
            currentBefore
        }
        lastOptimisticBeforeCursor = ""
        val commit = englishSmartTyper.onCommitDelimiter(
            beforeForTyper,
            delimiter,
            snapshot.currentInputType,
            snapshot.currentImeOptions,
            false,
            settings.englishAutoCorrect,
        ) ?: return false
        val ic = host.currentInputConnection() ?: run {
            englishSmartTyper.resetSession()
            return false
        }
        host.performKeyFeedback(false)
        try {
            ic.beginBatchEdit()
            if (commit.deleteBeforeLength > 0) {
                ic.deleteSurroundingText(commit.deleteBeforeLength, 0)
            }
            ic.commitText(commit.textToCommit, 1)
            ic.endBatchEdit()
            recordExternalCommit(commit.replacementText)
            host.recordManualEditTouch()
        } catch (_: Exception) {
            englishSmartTyper.resetSession()
            return false
        }
        // Example: before "teh", deleteBeforeLength 3 and textToCommit "the " give "the ". That
        // string is passed as the override so auto-cap decides from the text just written, while
        // word suggestions read the editor again.
        val updatedBefore = beforeForTyper
            .dropLast(commit.deleteBeforeLength.coerceAtMost(beforeForTyper.length))
            .plus(commit.textToCommit)
        refreshEnglishWordSuggestions(overrideBeforeCursor = null)
        refreshPassiveMathSuggestion()
        refreshEnglishAutoCapState(overrideBeforeCursor = updatedBefore)
        return true
    }

    /** 切换造词录入模式。 */
    fun togglePhraseRecording() {
        // The buffer and code are reset in both directions. The tool panel flags are forced closed
        // only when recording is being turned on, and are kept as they are when it is turned off.
        val active = host.stateFlow.value.isPhraseRecording
        host.performKeyFeedback(false)
        host.stateFlow.update {
            it.copy(
                isPhraseRecording = !active,
                recordedPhraseBuffer = "",
                recordedPhraseCode = null,
                // 开启录入时一并收起工具面板
                isToolPanelOpen = if (active) it.isToolPanelOpen else false,
                isToolPanelHeightExpanded = if (active) it.isToolPanelHeightExpanded else false,
                isToolPanelSchemeExpanded = if (active) it.isToolPanelSchemeExpanded else false,
                isToolPanelDoublePinyinSubOpen = if (active) it.isToolPanelDoublePinyinSubOpen else false,
            )
        }
        host.showQuickActionToast(
            if (!active) "🎙️ 造词模式已开启，连续打字后点击顶部芯片保存" else "造词模式已关闭",
        )
    }

    /** [PredictionCoordinator] L2 回调 → 同步 StateFlow 芯片显示模型候选。 */
    fun onL2PhraseSuggestion(suggestion: PhraseSuggestion?) {
        // A null suggestion always clears the chip. A non-null one is dropped without clearing an
        // existing chip when L2 is disabled, either incognito flag is set, the editor is a
        // password field, or phrase recording is on.
        if (suggestion == null) {
            host.stateFlow.update {
                it.copy(l2PhraseSuggestionWord = null, l2PhraseSuggestionCode = null)
            }
            return
        }
        // 隐身 / 密码域闸门。
        val snapshot = host.stateFlow.value
        if (!safeSettings().phraseSuggestionL2Enabled) return
        if (isIncognitoMode || snapshot.isIncognitoMode || ImeLogic.isPasswordEditorInputType(snapshot.currentInputType) || snapshot.isPhraseRecording) return
        host.stateFlow.update {
            it.copy(l2PhraseSuggestionWord = suggestion.word, l2PhraseSuggestionCode = suggestion.code)
        }
    }

    fun onExternalCommittedTextForV362(committedText: String) {
        // onExternalCommittedTextForV362 runs phrase tracking and the passive math refresh for
        // text committed elsewhere.
        onCommittedTextForPhraseTracking(committedText)
        refreshPassiveMathSuggestion()
    }

    /**
     * 录制模式：累积真实上屏的中文字符（最多 8 字），并推导其编码。
     */
    fun onCommittedTextForPhraseTracking(committedText: String) {
        // Only while recording and outside incognito and password editors. A commit is accepted
        // only when its trimmed text equals its extracted Han code points joined, so text that
        // differs from them is ignored. The merged buffer is cut to 8 Han characters again, and
        // the code is derived afresh from the whole merged buffer each time.
        val snapshot = host.stateFlow.value
        if (!snapshot.isPhraseRecording) return
        // 隐身 + 密码编辑器闸门，避免把敏感文本攒进录制缓冲。
        if (isIncognitoMode || snapshot.isIncognitoMode || ImeLogic.isPasswordEditorInputType(snapshot.currentInputType)) return
        val trimmed = committedText.trim()
        if (trimmed.isEmpty()) return
        val codePoints = Utf8Safety.extractHanziCodePoints(trimmed, 8)
        if (codePoints.isEmpty()) return
        // 仅当本次上屏内容全部为汉字时才累积
        if (trimmed != codePoints.joinToString("")) return
        val merged = Utf8Safety.extractHanziCodePoints(
            snapshot.recordedPhraseBuffer + trimmed,
            8,
        ).joinToString("")
        val derivedCode = CodetableCodeDeriver.deriveXiaohe4Code(merged, reverseLookupMapProvider())
        host.stateFlow.update { current ->
            current.copy(
                recordedPhraseBuffer = merged,
                recordedPhraseCode = derivedCode,
            )
        }
    }

    fun acceptPhraseSuggestion() {
        // Recording mode saves the buffer only when it holds at least 2 code points and a derived
        // code exists. Otherwise a toast is shown and recording stays on. Counting code points
        // means a Han character outside the BMP counts once.
        val snapshot = host.stateFlow.value
        if (snapshot.isPhraseRecording) {
            // 录入模式：保存录制缓冲中的词与推导出的编码，并退出录入。
            val phraseWord = snapshot.recordedPhraseBuffer.trim()
            val phraseCode = snapshot.recordedPhraseCode?.trim().orEmpty()
            if (phraseWord.codePointCount(0, phraseWord.length) < 2 || phraseCode.isEmpty()) {
                host.showQuickActionToast("请继续打出至少 2 个汉字以自动生成 4 码")
                return
            }
            host.performKeyFeedback(true)
            host.stateFlow.update {
                it.copy(isPhraseRecording = false, recordedPhraseBuffer = "", recordedPhraseCode = null)
            }
            // The phrase is handed to the enhanced engine, which may be absent, and then to
            // onSaveUserPhrase, so the callback still fires without an enhanced engine.
            codetableEnhancedEngine?.addRuntimeUserPhrase(phraseWord, phraseCode)
            codetableEnhancedEngine?.markPhraseSuggestionAccepted(phraseWord)
            onSaveUserPhrase?.invoke(phraseWord, phraseCode)
            return
        }
        // 采纳 L2 模型候选。
        val word = snapshot.l2PhraseSuggestionWord?.trim().orEmpty()
        val code = snapshot.l2PhraseSuggestionCode?.trim().orEmpty()
        if (word.isEmpty()) return
        if (code.isEmpty()) return
        host.performKeyFeedback(true)
        host.stateFlow.update {
            it.copy(l2PhraseSuggestionWord = null, l2PhraseSuggestionCode = null)
        }
        codetableEnhancedEngine?.addRuntimeUserPhrase(word, code)
        codetableEnhancedEngine?.markPhraseSuggestionAccepted(word)
        onSaveUserPhrase?.invoke(word, code)
    }

    fun dismissPhraseSuggestion() {
        // In recording mode dismissing only exits recording and discards the buffer. Otherwise a
        // non-blank L2 word is reported as dismissed to the enhanced engine before the chip is
        // cleared.
        val snapshot = host.stateFlow.value
        host.performKeyFeedback(false)
        if (snapshot.isPhraseRecording) {
            host.stateFlow.update {
                it.copy(isPhraseRecording = false, recordedPhraseBuffer = "", recordedPhraseCode = null)
            }
        } else {
            val dismissedWord = snapshot.l2PhraseSuggestionWord?.trim().orEmpty()
            if (dismissedWord.isNotEmpty()) {
                codetableEnhancedEngine?.markPhraseSuggestionDismissed(dismissedWord)
            }
            host.stateFlow.update {
                it.copy(l2PhraseSuggestionWord = null, l2PhraseSuggestionCode = null)
            }
        }
    }

    fun toggleFlypyLanguageMode() {
        // English-only input pins the next mode to English. Leaving Chinese mode while composing
        // sends Enter to the engine and commits any text it returns before clearing, so the typed
        // code is not lost. Every other case runs the full reset. The mode is saved to settings
        // except in password editors, and failures there are swallowed.
        dismissT9QuickPunctuation()
        host.performKeyFeedback(true)
        val currentSnapshot = host.stateFlow.value
        val nextFlypyMode = !currentSnapshot.isFlypyChineseMode && !safeSettings().englishOnlyInput
        if (currentSnapshot.isFlypyChineseMode && isComposing) {
            val result = activeEngine.onKey(KeyInput.Enter)
            if (result is EngineResult.Commit && result.text.isNotEmpty()) {
                host.commitDirectText(result.text, true, true, false)
            }
            activeEngine.clear()
        } else {
            resetComposing()
        }
        predictionCoordinator.onPanelSwitched()
        // 把当前语言持久化到 AppSettings，下次启动沿用
        val current = host.stateFlow.value
        if (!ImeLogic.isPasswordEditorInputType(current.currentInputType)) {
            val targetFlypy = nextFlypyMode
            runCatching {
                host.repository.updateSettings { it.copy(lastKeyboardTab = "QWERTY", lastQwertyIsChinese = targetFlypy) }
            }
        }
        val finalLang = AppStrings.resolveLang(safeSettings().appLanguage)
        val nextScheme = safeSettings().inputScheme
        englishSmartTyper.resetSession()
        // All candidate, suggestion, date and prediction fields are cleared in one update together
        // with the mode flag, so nothing from the previous language stays visible.
        host.stateFlow.update {
            it.copy(
                isFlypyChineseMode = nextFlypyMode,
                composingEmojiSuggestions = emptyList(),
                postCommitEmojiSuggestions = emptyList(),
                flypyCandidates = emptyList(),
                isFlypyCandidateSheetExpanded = false,
                t9Syllables = emptyList(),
                hasMoreCandidates = false,
                isOrqDateActive = false,
                orqDateOffsetDays = 0,
                englishSuggestions = emptyList(),
                englishSuggestionReplaceLength = 0,
                predictionCandidates = emptyList(),
                aiCompletionSuggestion = null,
                flypyComposingCode = "",
                preeditDisplay = "",
            )
        }
        refreshEnglishAutoCapState()
        val toastMsg = if (nextFlypyMode) {
            val schemeShortLabel = AppStrings.inputSchemeShortBadge(nextScheme, finalLang)
            val doubleLayout = safeSettings().doublePinyinLayout
            val detailLabel = AppStrings.inputSchemeLabel(nextScheme, finalLang, doubleLayout)
            "$schemeShortLabel · $detailLabel"
        } else {
            AppStrings.pick(finalLang, "EN · 英文键盘", "EN · English Keyboard", "EN · 英文鍵盤")
        }
        host.showQuickActionToast(toastMsg)
    }

    fun commitQwertyChar(ch: String) {
        // In Chinese QWERTY a single character goes to the engine, and the raw code is captured
        // before the key so snippet detection sees the code as it was. A longer string flushes the
        // pending code and commits it joined with the string.
        if (ch.isEmpty()) return
        dismissT9QuickPunctuation()
        predictionCoordinator.onUserKeyPressed()

        val currentSnapshot = host.stateFlow.value
        if (currentSnapshot.tabMode == KeyboardTabMode.QWERTY && currentSnapshot.isFlypyChineseMode) {
            if (ch.length == 1) {
                host.performKeyFeedback(false)
                val previousCodeForSnippet = activeEngine.state.value.rawCode
                lastCommitDuringDispatch = ""
                val result = activeEngine.onKey(KeyInput.CharKey(ch[0]))
                val commitTrueText = (result as? EngineResult.Commit)?.text?.ifEmpty { null }
                    ?: lastCommitDuringDispatch
                // 片段命中检测：记录上屏前的 prevCode + committedText。
                detectAndRecordSnippetHitIfMatched(
                    prevCode = previousCodeForSnippet,
                    committedText = commitTrueText,
                )
                handleEngineResult(result)
                return
            }

            // Multi-char input in Chinese mode: flush pending code first, then commit.
            val flushedText = activeEngine.flush()
            syncEngineStateToUi()
            val combined = flushedText + ch
            host.commitDirectText(combined, true, true)
            onCommittedTextForPhraseTracking(combined)
            predictionCoordinator.onWordCommitted(combined, false)
            refreshPostCommitEmojiSuggestions(combined)
            refreshPassiveMathSuggestion()
            return
        }

        // In English mode punctuation keeps predictions alive through onPunctuationCommitted,
        // while any other character dismisses them.
        if (PredictionStore.isPunctuationOrSymbolOnly(ch)) {
            predictionCoordinator.onPunctuationCommitted()
        } else {
            predictionCoordinator.dismissPredictions(true)
        }
        englishSmartTyper.onRegularInputCommitted()
        // The editor is read before and after the commit. If the after text ends with the
        // character and grew by at least its length, it is trusted. Otherwise the snapshot is made
        // up from the before text, for example "te" + "h" = "teh", kept to 32 characters. That
        // snapshot feeds the suggestion and auto-cap refreshes right away.
        val beforeForOptimistic = host.readSurroundingBeforeCursor(32)
        host.commitDirectText(ch, true, true)
        val afterForOptimistic = host.readSurroundingBeforeCursor(32)
        val optimisticBefore = if (
            afterForOptimistic.endsWith(ch) &&
            afterForOptimistic.length >= beforeForOptimistic.length + ch.length
        ) {
            afterForOptimistic
        } else {
            (beforeForOptimistic + ch).takeLast(32)
        }
        lastOptimisticBeforeCursor = optimisticBefore
        lastOptimisticAtMs = System.currentTimeMillis()
        refreshEnglishWordSuggestions(overrideBeforeCursor = optimisticBefore)
        refreshPassiveMathSuggestion()
        refreshEnglishAutoCapState(overrideBeforeCursor = optimisticBefore)
    }

    fun handleCommaOrPeriodKey(isComma: Boolean) {
        dismissT9QuickPunctuation()
        predictionCoordinator.onUserKeyPressed()

        val currentSnapshot = host.stateFlow.value
        // The Chinese path sends the key with the comma/period quick-select setting and follows
        // the same capture and snippet steps as commitQwertyChar. In English the autocorrect path
        // is tried first, and the literal is committed only if it declines.
        if (currentSnapshot.tabMode == KeyboardTabMode.QWERTY && currentSnapshot.isFlypyChineseMode) {
            host.performKeyFeedback(false)
            val numericQuickSelect = safeSettings().flypyCommaPeriodQuickSelect
            val previousCodeForSnippet = activeEngine.state.value.rawCode
            lastCommitDuringDispatch = ""
            val result = activeEngine.onKey(
                KeyInput.CommaOrPeriod(
                    isComma,
                    numericQuickSelect,
                ),
            )
            val commitTrueText = (result as? EngineResult.Commit)?.text?.ifEmpty { null }
                ?: lastCommitDuringDispatch
            detectAndRecordSnippetHitIfMatched(
                prevCode = previousCodeForSnippet,
                committedText = commitTrueText,
            )
            handleEngineResult(result)
            return
        }

        val literal = if (isComma) "," else "."
        predictionCoordinator.onPunctuationCommitted()
        if (tryCommitEnglishAutoCorrectDelimiter(literal)) return
        host.commitDirectText(literal, true, true)
        refreshEnglishWordSuggestions(overrideBeforeCursor = null)
        refreshEnglishAutoCapState(overrideBeforeCursor = null)
    }

    fun selectFlypyCandidate(index: Int) {
        // Unlike the key paths, this path does not dismiss T9 punctuation.
        // lastCommitDuringDispatch is reset before select so the fallback text can only come from
        // this selection.
        predictionCoordinator.onUserKeyPressed()
        host.performKeyFeedback(false)
        val previousCodeForSnippet = activeEngine.state.value.rawCode
        lastCommitDuringDispatch = ""
        val result = activeEngine.select(index)
        val commitTrueText = (result as? EngineResult.Commit)?.text?.ifEmpty { null }
            ?: lastCommitDuringDispatch
        detectAndRecordSnippetHitIfMatched(
            prevCode = previousCodeForSnippet,
            committedText = commitTrueText,
        )
        handleEngineResult(result)
    }

    fun selectT9Syllable(syllable: String) {
        // Acts only when the Rime engine is a RimeInputEngine and is the active engine. Otherwise
        // the tap is ignored without feedback.
        if (syllable.isBlank()) return
        dismissT9QuickPunctuation()
        val rime = rimeInputEngine as? RimeInputEngine ?: return
        if (activeEngine !== rime) return
        predictionCoordinator.onUserKeyPressed()
        host.performKeyFeedback(false)
        handleEngineResult(rime.lockT9Syllable(syllable))
    }

    fun handleT9Key1IdleTap() {
        // While composing the key sends an apostrophe through commitQwertyChar. A tap continues
        // the cycle only when the popup is open, a symbol was committed, the index is valid and
        // the last tap was 0 to 1200 ms ago. A clock that went backwards also breaks the cycle.
        // The index wraps: with 3 symbols, index 2 moves to 0.
        if (isComposing) {
            commitQwertyChar("'")
            return
        }
        val now = clock()
        val snapshot = host.stateFlow.value
        val symbols = ImeLogic.t9Key1CycleSymbols
        val isContinuousCycle = snapshot.isT9QuickPunctuationOpen &&
            t9CycleLastCommittedSymbol.isNotEmpty() &&
            t9CycleActiveIndex in symbols.indices &&
            (now - t9CycleLastTapAtMs) in 0L..1200L
        if (isContinuousCycle) {
            val prevSym = t9CycleLastCommittedSymbol
            val nextIndex = (t9CycleActiveIndex + 1) % symbols.size
            val nextSym = symbols[nextIndex]
            replaceT9CyclePunctuationInEditor(prevSym, nextSym)
            t9CycleActiveIndex = nextIndex
            t9CycleLastCommittedSymbol = nextSym
            t9CycleLastTapAtMs = now
            host.stateFlow.update {
                it.copy(
                    isT9QuickPunctuationOpen = true,
                    activeT9CycleSymbol = nextSym,
                )
            }
            return
        }

        // A fresh cycle commits the first symbol and records index 0, the symbol and the tap time,
        // so the next tap within the window replaces it.
        val firstSym = symbols.first()
        predictionCoordinator.onPunctuationCommitted()
        host.commitDirectText(firstSym, true, true, true)
        t9CycleActiveIndex = 0
        t9CycleLastCommittedSymbol = firstSym
        t9CycleLastTapAtMs = now
        host.stateFlow.update {
            it.copy(
                isT9QuickPunctuationOpen = true,
                activeT9CycleSymbol = firstSym,
            )
        }
    }

    fun selectT9QuickPunctuation(symbol: String) {
        // An empty symbol only dismisses. replaceFrom is read before dismissing because dismissing
        // clears it. Choosing the symbol already in the editor only plays feedback, another symbol
        // replaces it in place, and with no cycle the symbol is committed fresh.
        if (symbol.isEmpty()) {
            dismissT9QuickPunctuation()
            return
        }
        val replaceFrom = t9CycleLastCommittedSymbol
        dismissT9QuickPunctuation()
        if (replaceFrom.isNotEmpty()) {
            if (symbol == replaceFrom) {
                host.performKeyFeedback(false)
                return
            }
            replaceT9CyclePunctuationInEditor(replaceFrom, symbol)
            return
        }
        commitSecondarySymbol(symbol)
    }

    fun dismissT9QuickPunctuation(playFeedback: Boolean = false) {
        // The cycle fields are always reset. The flow is written only when the popup is open or a
        // symbol is marked, so this can be called on every key.
        if (playFeedback) {
            host.performKeyFeedback(false)
        }
        t9CycleActiveIndex = -1
        t9CycleLastCommittedSymbol = ""
        t9CycleLastTapAtMs = 0L
        if (host.stateFlow.value.isT9QuickPunctuationOpen || host.stateFlow.value.activeT9CycleSymbol != null) {
            host.stateFlow.update {
                it.copy(
                    isT9QuickPunctuationOpen = false,
                    activeT9CycleSymbol = null,
                )
            }
        }
    }

    private fun replaceT9CyclePunctuationInEditor(prevSym: String, nextSym: String) {
        // The old symbol is deleted only when the text before the cursor equals it or the read
        // returned nothing. Then the new one is committed in the same batch, and the top undo
        // entry's inserted length is changed to match. Without a connection the new symbol is
        // simply committed.
        host.performKeyFeedback(false)
        val ic = host.currentInputConnection()
        if (ic != null) {
            ic.beginBatchEdit()
            val textBefore: String = runCatching {
                ic.getTextBeforeCursor(prevSym.length, 0)?.toString().orEmpty()
            }.getOrDefault("")
            if (textBefore == prevSym || textBefore.isEmpty()) {
                ic.deleteSurroundingText(prevSym.length, 0)
            }
            ic.commitText(nextSym, 1)
            ic.endBatchEdit()
            recordExternalCommit(nextSym)
            host.recordManualEditTouch()
            // 把撤销栈顶记录的插入长度从旧符号改为新符号。
            host.replaceTopUndoInsertedLength(prevSym.length, nextSym.length)
        } else {
            host.commitDirectText(nextSym, true, true, false)
        }
    }

    fun selectPredictionCandidate(index: Int) {
        // An index out of range or a candidate with null text is ignored. The prediction hit
        // counts the text length, at least 1.
        val candidate = host.stateFlow.value.predictionCandidates.getOrNull(index) ?: return
        val text = candidate.text ?: return
        host.performKeyFeedback(false)
        host.commitDirectText(text, true, true, false)
        recordPredictionHitIfEligible(text.length.coerceAtLeast(1))
        predictionCoordinator.onWordCommitted(text, false)
        refreshPostCommitEmojiSuggestions(text)
    }

    fun selectAiCompletion() {
        // Nothing happens unless the coordinator returns a continuation.
        val continuation = predictionCoordinator.selectAiCompletion() ?: return
        host.performKeyFeedback(true)
        host.commitDirectText(continuation, true, true, false)
    }

    fun dismissPredictions() {
        // Besides predictions, this clears passive math, English suggestions and the L2 chip, and
        // it also ends phrase recording and discards its buffer. A non-blank L2 word is reported
        // as dismissed first.
        host.performKeyFeedback(false)
        predictionCoordinator.dismissPredictions(false)
        val dismissedWord = host.stateFlow.value.l2PhraseSuggestionWord?.trim().orEmpty()
        if (dismissedWord.isNotEmpty()) {
            codetableEnhancedEngine?.markPhraseSuggestionDismissed(dismissedWord)
        }
        host.stateFlow.update {
            it.copy(
                passiveMathResult = null,
                passiveMathExpression = null,
                passiveMathEndsWithEquals = false,
                isPhraseRecording = false,
                recordedPhraseBuffer = "",
                recordedPhraseCode = null,
                l2PhraseSuggestionWord = null,
                l2PhraseSuggestionCode = null,
                englishSuggestions = emptyList(),
                englishSuggestionReplaceLength = 0,
            )
        }
    }

    // ── 辅助触发 ──

    fun onPanelSwitched() {
        // onPanelSwitched resets the T9 cycle and the coordinator and clears math and English
        // suggestions. It leaves the engines' composing state as it is.
        dismissT9QuickPunctuation()
        predictionCoordinator.onPanelSwitched()
        host.stateFlow.update {
            it.copy(
                passiveMathResult = null,
                passiveMathExpression = null,
                passiveMathEndsWithEquals = false,
                englishSuggestions = emptyList(),
                englishSuggestionReplaceLength = 0,
            )
        }
    }

    /** 清空未上屏编码。 */
    fun clearFlypyComposing() {
        // clearFlypyComposing plays feedback even when there is nothing to clear.
        host.performKeyFeedback(false)
        clearComposing()
    }

    /**
     * 把当前 composing 内容 flush 并上屏。
     */
    fun flushFlypyComposing() {
        // flushFlypyComposing is used by symbol, repeat and cursor paths to put pending code on
        // screen first. An empty flush just dismisses predictions.
        val text = activeEngine.flush()
        syncEngineStateToUi()
        if (text.isNotEmpty()) {
            host.commitDirectText(text, true, true, false)
            predictionCoordinator.onWordCommitted(text, false)
            refreshPostCommitEmojiSuggestions(text)
        } else {
            predictionCoordinator.dismissPredictions(false)
        }
    }

    // 展开候选抽屉时先拉取更多候选。
    fun toggleFlypyCandidateSheet() {
        // When expanding, more candidates are requested and synced before the flag is written.
        // Because the flag is written last, the sync's collapse rule cannot undo the toggle.
        host.performKeyFeedback(false)
        val next = !host.stateFlow.value.isFlypyCandidateSheetExpanded
        if (next) {
            activeEngine.requestMoreCandidates(60)
            syncEngineStateToUi()
        }
        host.stateFlow.update { it.copy(isFlypyCandidateSheetExpanded = next) }
    }

    /** 按需拉取更多候选。 */
    fun requestMoreCandidates(minCount: Int = 60) {
        // requestMoreCandidates asks the active engine for at least minCount candidates, 60 by
        // default, and syncs the UI so they show.
        activeEngine.requestMoreCandidates(minCount)
        syncEngineStateToUi()
    }

    // ── 基础输入 ──

    fun insertSpace() {
        // A Chinese composing space goes to the engine with the same capture and snippet steps as
        // the other keys. Otherwise suggestions are cleared and autocorrect is tried. If it
        // declines, auto-learn runs before the plain space is committed.
        dismissT9QuickPunctuation()
        predictionCoordinator.onUserKeyPressed()
        val snapshot = host.stateFlow.value
        if (snapshot.tabMode == KeyboardTabMode.QWERTY && snapshot.isFlypyChineseMode && isComposing) {
            host.performKeyFeedback(false)
            val previousCodeForSnippet = activeEngine.state.value.rawCode
            lastCommitDuringDispatch = ""
            val result = activeEngine.onKey(KeyInput.Space)
            val commitTrueText = (result as? EngineResult.Commit)?.text?.ifEmpty { null }
                ?: lastCommitDuringDispatch
            detectAndRecordSnippetHitIfMatched(
                prevCode = previousCodeForSnippet,
                committedText = commitTrueText,
            )
            handleEngineResult(result)
        } else {
            predictionCoordinator.dismissPredictions(true)
            host.stateFlow.update {
                it.copy(
                    passiveMathResult = null,
                    passiveMathExpression = null,
                    passiveMathEndsWithEquals = false,
                    englishSuggestions = emptyList(),
                    englishSuggestionReplaceLength = 0,
                )
            }
            if (tryCommitEnglishAutoCorrectDelimiter(" ")) return
            host.tryAutoLearnFromRecentEdit()
            host.commitDirectText(" ", false, false)
            refreshEnglishAutoCapState(overrideBeforeCursor = null)
        }
    }

    fun deleteBackward() {
        // The engine is asked only in Chinese QWERTY. It handles Backspace unless it returns
        // PassThrough, in which case the editor deletion below runs. A selection is deleted whole.
        // In English mode the smart typer may restore the token it corrected. Otherwise the length
        // from the last 2 characters is deleted, at least 1.
        dismissT9QuickPunctuation()
        predictionCoordinator.onBackspacePressed()
        val snapshot = host.stateFlow.value
        if (snapshot.tabMode == KeyboardTabMode.QWERTY && snapshot.isFlypyChineseMode &&
            activeEngine.onKey(KeyInput.Backspace()) != EngineResult.PassThrough
        ) {
            host.performKeyFeedback(false)
            syncEngineStateToUi()
            return
        } else {
            host.performKeyFeedback(false)
            val ic = host.currentInputConnection() ?: return
            try {
                val selectedText = ic.getSelectedText(0)?.toString().orEmpty()
                if (selectedText.isNotEmpty()) {
                    englishSmartTyper.resetSession()
                    ic.commitText("", 1)
                } else {
                    if (snapshot.tabMode == KeyboardTabMode.QWERTY && !snapshot.isFlypyChineseMode) {
                        val beforeCursor = ic.getTextBeforeCursor(48, 0)?.toString().orEmpty()
                        val revert = englishSmartTyper.onBackspace(beforeCursor)
                        if (revert != null) {
                            ic.beginBatchEdit()
                            ic.deleteSurroundingText(revert.deleteBeforeLength, 0)
                            ic.commitText(revert.restoredToken, 1)
                            ic.endBatchEdit()
                            host.recordManualEditTouch()
                            val updatedBefore = beforeCursor
                                .dropLast(revert.deleteBeforeLength.coerceAtMost(beforeCursor.length))
                                .plus(revert.restoredToken)
                            refreshEnglishWordSuggestions(overrideBeforeCursor = null)
                            refreshPassiveMathSuggestion()
                            refreshEnglishAutoCapState(overrideBeforeCursor = updatedBefore)
                            return
                        }
                    } else {
                        englishSmartTyper.resetSession()
                    }
                    // computeBackspaceDeleteLength sees only the last 2 characters, so the delete
                    // length is at least 1.
                    val beforeCursor2 = ic.getTextBeforeCursor(2, 0)?.toString() ?: ""
                    val delta = ImeLogic.computeBackspaceDeleteLength(beforeCursor2)
                    ic.deleteSurroundingText(delta.coerceAtLeast(1), 0)
                }
                host.recordManualEditTouch()
                host.onUserDeleteOrCutForJev()
            } catch (_: Exception) {
            }
        }
        refreshEnglishWordSuggestions(overrideBeforeCursor = null)
        refreshPassiveMathSuggestion()
        refreshEnglishAutoCapState(overrideBeforeCursor = null)
    }

    fun performEnterOrNewline(onRunEqualEqualAskAi: (normalizedQuestion: String, detectedLang: String) -> Unit) {
        // While composing in Chinese, the engine's Enter result decides what happens. A Commit
        // commits its text, if any, and a Consumed result just updates. Both return without any
        // editor action, and only PassThrough falls through to the normal Enter below.
        dismissT9QuickPunctuation()
        predictionCoordinator.onUserKeyPressed()
        val snapshot = host.stateFlow.value
        if (snapshot.tabMode == KeyboardTabMode.QWERTY && snapshot.isFlypyChineseMode && isComposing) {
            val result = activeEngine.onKey(KeyInput.Enter)
            syncEngineStateToUi()
            when (result) {
                is EngineResult.Commit -> {
                    if (result.text.isNotEmpty()) {
                        predictionCoordinator.dismissPredictions(true)
                        host.commitDirectText(result.text, true, true, true)
                    }
                    return
                }
                is EngineResult.Consumed -> {
                    predictionCoordinator.dismissPredictions(true)
                    host.performKeyFeedback(false)
                    refreshPassiveMathSuggestion()
                    return
                }
                is EngineResult.PassThrough -> Unit
            }
        }
        // A field that starts with "==" sends the rest to Ask-AI instead of the editor action.
        if (safeSettings().equalEqualAskAiEnabled) {
            val question = SnippetMatcher.extractEqualEqualAskAiQuery(host.readFullEditorTextSafely().orEmpty())
            if (question != null) {
                // The language is "zh" when any character lies in the CJK Unified Ideographs range
                // U+4E00..U+9FFF, and "en" otherwise.
                val lang = if (question.any { it in '\u4E00'..'\u9FFF' }) "zh" else "en"
                onRunEqualEqualAskAi(question, lang)
                return
            }
        }
        predictionCoordinator.dismissPredictions(true)
        englishSmartTyper.resetSession()
        host.performKeyFeedback(false)
        // 换行前尝试一次 JEV 学习
        host.tryAutoLearnFromRecentEdit()
        val ic = host.currentInputConnection() ?: return
        // The editor action is performed when one is resolved. A newline is committed when there
        // is no action, when the action is not handled, or when it throws. The editor text
        // captured before the action is reported only for SEND, DONE or GO that were handled.
        val action = ImeLogic.resolveEnterAction(host.stateFlow.value.currentImeOptions, host.stateFlow.value.currentInputType)
        val doImeActionId = action.performEditorActionId
        if (doImeActionId != null) {
            val beforeSendText = host.stateFlow.value.currentEditorText
            val editorHandled = try {
                ic.performEditorAction(doImeActionId)
            } catch (_: Exception) {
                false
            }
            if (editorHandled && (doImeActionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND ||
                    doImeActionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                    doImeActionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO
                )
            ) {
                host.onExplicitImeSendForJev(beforeSendText)
            }
            if (!editorHandled) ic.commitText("\n", 1)
        } else {
            ic.commitText("\n", 1)
        }
        refreshEnglishAutoCapState(overrideBeforeCursor = null)
    }

    // ── 形态 2（文字操作）──

    fun handleEditorShortcutAction(action: EditorShortcutAction) {
        // resetComposing discards pending code rather than committing it before the shortcut runs.
        // If paste fails or throws, the system clipboard text is committed instead. The paste
        // toast is shown on both branches.
        resetComposing()
        host.performHaptic(true)
        val ic = host.currentInputConnection() ?: return
        val lang = AppStrings.resolveLang(safeSettings().appLanguage)
        when (action) {
            EditorShortcutAction.SELECT_ALL -> {
                runCatching { ic.performContextMenuAction(android.R.id.selectAll) }
                host.showQuickActionToast(AppStrings.pick(lang, "✓ 已全选", "✓ Selected All", "✓ 已全選"))
            }
            EditorShortcutAction.CUT -> {
                runCatching { ic.performContextMenuAction(android.R.id.cut) }
                host.recordManualEditTouch()
                host.onUserDeleteOrCutForJev()
                host.syncSystemClipboardIfNeeded(true)
                host.showQuickActionToast(AppStrings.pick(lang, "✓ 已剪切", "✓ Cut", "✓ 已剪下"))
            }
            EditorShortcutAction.COPY -> {
                runCatching { ic.performContextMenuAction(android.R.id.copy) }
                host.syncSystemClipboardIfNeeded(true)
                host.showQuickActionToast(AppStrings.pick(lang, "✓ 已复制", "✓ Copied", "✓ 已複製"))
            }
            EditorShortcutAction.PASTE -> {
                val pasteOk = runCatching { ic.performContextMenuAction(android.R.id.paste) }.getOrDefault(false)
                if (!pasteOk) {
                    val clip = host.readSystemClipboardText()
                    if (clip.isNotEmpty()) host.commitDirectText(clip, true, true, false)
                } else {
                    host.recordManualEditTouch()
                }
                host.showQuickActionToast(AppStrings.pick(lang, "✓ 已粘贴", "✓ Pasted", "✓ 已貼上"))
            }
        }
        refreshEnglishAutoCapState(overrideBeforeCursor = null)
    }

    // ── 形态 3（符号）──

    /**
     * 形态 3 副符号按键的提交入口。
     */
    fun commitSecondarySymbol(symbol: String) {
        // A backtick while composing a FLYPY_TABLE code is sent to the engine as a key rather than
        // committed. For every other symbol, pending code is flushed first, and English-mode
        // delimiters from the fixed set go through autocorrect before the plain commit.
        if (symbol.isEmpty()) return
        dismissT9QuickPunctuation()
        val snapshot = host.stateFlow.value
        if (symbol == "`" && snapshot.activeInputScheme == com.elsalin.ime.data.InputScheme.FLYPY_TABLE && snapshot.isFlypyChineseMode && isComposing) {
            commitQwertyChar("`")
            return
        }
        if (isComposing) flushFlypyComposing()
        predictionCoordinator.onPunctuationCommitted()
        if (
            snapshot.tabMode == KeyboardTabMode.QWERTY &&
            !snapshot.isFlypyChineseMode &&
            symbol in setOf(".", ",", "!", "?", ";", ":")
        ) {
            if (tryCommitEnglishAutoCorrectDelimiter(symbol)) return
        } else {
            englishSmartTyper.onRegularInputCommitted()
        }
        host.commitDirectText(symbol, true, true, true)
        refreshEnglishWordSuggestions(overrideBeforeCursor = null)
        refreshPassiveMathSuggestion()
        refreshEnglishAutoCapState(overrideBeforeCursor = null)
    }

    // ── 成对符号 ──

    /**
     * 插入成对符号：
     *  - 有选区：用两个符号包裹选中文本；
     *  - 无选区：插入两个符号，并把光标移到两者之间。
     */
    fun commitPairedSymbol(open: String, close: String) {
        // Both branches run inside one batch edit. After committing open + close, the caret is
        // moved back by close.length. For example, "(" and ")" at offset 10 leave selectionStart
        // 12, so the caret is set to 11. If the extracted text is unavailable, the length of up to
        // 4000 characters before the cursor is used. Failing that, DPAD-left key events are sent.
        dismissT9QuickPunctuation()
        if (isComposing) flushFlypyComposing()
        predictionCoordinator.onPunctuationCommitted()
        host.performKeyFeedback(false)
        val ic = host.currentInputConnection() ?: return
        val selectedText = host.readSelectedTextSafely()
        ic.beginBatchEdit()
        if (selectedText.isNotEmpty()) {
            ic.commitText(open + selectedText + close, 1)
        } else {
            ic.commitText(open + close, 1)
            // 优先走 extracted text API；不可用时用光标前文本长度定位。
            val extracted = try {
                ic.getExtractedText(ExtractedTextRequest(), 0)
            } catch (_: Exception) {
                null
            }
            if (extracted != null && extracted.selectionStart >= close.length) {
                val target = extracted.selectionStart - close.length
                ic.setSelection(target, target)
            } else {
                val before = runCatching { ic.getTextBeforeCursor(4000, 0) }.getOrNull()
                if (before != null && before.length >= close.length) {
                    val fallbackTarget = before.length - close.length
                    ic.setSelection(fallbackTarget, fallbackTarget)
                } else {
                    // 手动回退：发送方向左键把光标向左移动 close.length 格。
                    repeat(close.length) {
                        runCatching {
                            ic.sendKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT))
                            ic.sendKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_LEFT))
                        }
                    }
                }
            }
        }
        ic.endBatchEdit()
        host.recordManualEditTouch()
    }

    fun insertPairedSymbol(left: String, right: String) {
        // insertPairedSymbol is a plain alias for commitPairedSymbol.
        commitPairedSymbol(left, right)
    }

    // 按字符数移动光标：优先走 ExtractedText 计算位置后 setSelection；不可用时回落到 KEYCODE_DPAD。
    fun moveCursorByChars(delta: Int) {
        // A zero delta does nothing. With extracted text, the caret moves from the selection end
        // and collapses any selection. For example, selection 5..9 with delta -1 gives the caret
        // 8. Moves are clamped to the text bounds. Without extracted text, DPAD key pairs are
        // sent, from 1 to 32 of them.
        if (delta == 0) return
        dismissT9QuickPunctuation()
        if (isComposing) flushFlypyComposing()
        host.performTieredHaptic(HapticTier.CURSOR_TICK)
        val ic = host.currentInputConnection() ?: return
        val extracted = runCatching {
            ic.getExtractedText(android.view.inputmethod.ExtractedTextRequest(), 0)
        }.getOrNull()
        val fullText = extracted?.text
        if (extracted != null && fullText != null) {
            val currentEnd = extracted.selectionEnd.coerceIn(0, fullText.length)
            val newEnd = (currentEnd + delta).coerceIn(0, fullText.length)
            if (newEnd != currentEnd || extracted.selectionStart != extracted.selectionEnd) {
                runCatching { ic.setSelection(newEnd, newEnd) }
            }
        } else {
            val keyCode = if (delta < 0) android.view.KeyEvent.KEYCODE_DPAD_LEFT
                else android.view.KeyEvent.KEYCODE_DPAD_RIGHT
            val steps = kotlin.math.abs(delta).coerceIn(1, 32)
            repeat(steps) {
                runCatching {
                    ic.sendKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode))
                    ic.sendKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode))
                }
            }
        }
    }
}
