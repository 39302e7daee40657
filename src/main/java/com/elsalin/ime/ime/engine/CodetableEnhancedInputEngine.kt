/*
 * Turns key presses and candidate taps into text for a code-table input method by driving a
 * TypeFreeKeyCoordinator that sits on a Rime session. Each key or selection goes to the
 * coordinator, and dispatchOutcome maps the result: it refreshes the published EngineState, feeds
 * commits to the phrase suggestion tracker, then either hands the commit to the commit executor or
 * turns it into an EngineResult. The engine keeps its own copies of the schema profile, symbol
 * trie, brief index, reverse lookup map, slash snippets, runtime user words and preference
 * overrides. It pushes them again whenever the coordinator is rebuilt or the schema metadata is
 * refreshed.
 */
package com.elsalin.ime.ime.engine

import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.coordinator.CoordinatorKeyOutcome
import com.elsalin.core.ime.coordinator.DirectCommandType
import com.elsalin.core.ime.coordinator.SlashSnippetEntry
import com.elsalin.core.ime.coordinator.TypeFreeKeyCoordinator
import com.elsalin.core.ime.enhancer.BriefPrefixIndex
import com.elsalin.core.ime.enhancer.CodetableCodeDeriver
import com.elsalin.core.ime.enhancer.DirectCommandEngine
import com.elsalin.core.ime.enhancer.PhraseSuggestion
import com.elsalin.core.ime.enhancer.PhraseSuggestionTracker
import com.elsalin.core.ime.enhancer.ReverseSplitEngine
import com.elsalin.core.ime.enhancer.ShadowDictManager
import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.core.ime.overlay.OverlaySymbolController
import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.commit.AndroidCommitExecutor
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.data.SnippetMatcher
import com.elsalin.ime.ui.CandidateBarViewModel
import com.elsalin.rime.RimeSessionClient

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CodetableEnhancedInputEngine(
    val rimeClient: RimeSessionClient,
    initialProfile: SchemaProfile = SchemaProfile.defaultXiaoheFlypy(),
    symbolTrie: SymbolTrie = SymbolTrie.defaultXiaohe(),
    briefIndex: BriefPrefixIndex = BriefPrefixIndex.empty(),
    reverseLookupMap: Map<String, List<String>> = emptyMap(),
    private val schemaDir: File? = null,
    private val clipboardReader: () -> String = { "" },
    private val commitExecutor: AndroidCommitExecutor? = null,
    private val onToast: (String) -> Unit = {},
    private val onOpenJevCopilot: () -> Unit = {},
    private val onAsyncReloadSchema: ((schemaId: String) -> Unit)? = null,
    /** 若返回 false，不向 Rime 切换方案或设置选项。 */
    var isActiveEnginePredicate: () -> Boolean = { true },
    /** 若返回 true，跳过建议追踪（无痕模式）。 */
    var isIncognitoPredicate: () -> Boolean = { false },
    /** 单字模式状态变化。 */
    var onSingleCharModeChanged: ((Boolean) -> Unit)? = null,
    /** L2 多字词建议回调。 */
    var onPhraseSuggestion: ((PhraseSuggestion?) -> Unit)? = null,
    /** 每次状态同步后回调，通知宿主 buffer/单字状态。 */
    var onUiStateSynced: ((EngineState, Boolean, Set<String>) -> Unit)? = null,
    naturalContinuationLimit: Int = DEFAULT_NATURAL_CONTINUATION_LIMIT,
    private var liveContinuationWordFrequencyLookup: ((String) -> Int)? = null
) : InputEngine {
    // Every coordinator built by this engine shares this one adapter, so all of them talk to the
    // same Rime session.
    private val portAdapter = RimeSessionClientPortAdapter(rimeClient)
    // Candidate page size: starts at 24, only grows through requestMoreCandidates, and is set back
    // to 24 by clear, flush and refreshFromMetadata.
    private var currentMaxCandidates = 24
    private var baseProfile: SchemaProfile = initialProfile
    private var currentSymbolTrie: SymbolTrie = symbolTrie
    private var currentBriefIndex: BriefPrefixIndex = briefIndex
    private var currentReverseLookupMap: Map<String, List<String>> = reverseLookupMap

    private var naturalContinuationEnabled = true
    // Clamped into 1..8, so 0 becomes 1 and 12 becomes 8; setXiaoheNaturalContinuationLimit
    // applies the same clamp.
    private var naturalContinuationLimit = naturalContinuationLimit.coerceIn(1, 8)
    private var currentSlashSnippets: List<SlashSnippetEntry> = emptyList()
    private val knownUserWords = HashSet<String>()
    // Code to words, in file order with duplicates per code dropped; the coordinator only sees
    // copies made by snapshotRuntimeUserWords.
    private val runtimeUserWordsByCode = linkedMapOf<String, MutableList<String>>()
    // Access-ordered LinkedHashMap that drops its least recently used entry once it holds more
    // than 512. Keys are a word alone or "word|code", and values are cached results of
    // wordExistsInKnownDict.
    private val knownDictExistenceCache = object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 512
    }
    // Rebuilt whenever the reverse lookup map changes; used to test whether a 4-letter code
    // belongs to exactly one single character.
    private var uniqueSingleChar4Codes = buildUniqueSingleChar4Codes(currentReverseLookupMap)

    // ── Sub-dict toggle manager ────────────────────────────────────────────────────
    val subDictToggleManager: SubDictToggleManager? = schemaDir?.let { dir ->
        SubDictToggleManager(dir) { schemaId ->
            // Prefer the host's reload callback; otherwise deploy synchronously.
            if (onAsyncReloadSchema != null) {
                // The async path leaves the profile and override refresh to the host; only the
                // synchronous path below redeploys and re-applies them here.
                onAsyncReloadSchema.invoke(schemaId)
            } else {
                // This lambda only runs after construction, so coordinator is already initialised
                // when it is read.
                rimeClient.deploy(schemaId)
                coordinator.updateProfile(resolveEffectiveProfile(baseProfile))
                applyPreferenceOverrides()
            }
        }
    }

    // ── Shadow dict ────────────────────────────────────────────────────
    var shadowDictManager: ShadowDictManager? = schemaDir?.let {
        // One shadow dictionary per schema; refreshFromMetadata replaces it when the schema id
        // changes and schemaDir is set.
        ShadowDictManager(it, initialProfile.schemaId)
    }
        private set

    // ── Coordinator ──────────────────────────────────────────────────────────

    var coordinator: TypeFreeKeyCoordinator = buildCoordinator(
        resolveEffectiveProfile(initialProfile), currentSymbolTrie, currentBriefIndex, currentReverseLookupMap,
        applyIsolation = isActiveEnginePredicate()
    )
        // Only refreshFromMetadata replaces the coordinator, on a schema change; every other path
        // mutates the existing one. The initial build reads xiaoheDirectCommandsOverride and
        // xiaoheReverseSplitOverride before their own initialisers run, and they hold null at that
        // point, which matches their declared value.
        private set

    // ── Phrase suggestion ────────────────────────────────────────

    val phraseSuggestionTracker = PhraseSuggestionTracker()
    /** When false, L2 phrase suggestions are suppressed. */
    var phraseSuggestionL2Enabled: Boolean = true
        set(value) {
            // Enabling again only sets the flag; later plain-text commits start filling the window
            // afresh.
            field = value
            if (!value) {
                // Clear any in-flight committed-unit window so disabling takes effect immediately.
                phraseSuggestionTracker.resetWindow()
                // Passing null tells the host to hide any suggestion already on screen.
                onPhraseSuggestion?.invoke(null)
            }
        }

    // ── UI state ──────────────────────────────────────────────────────────────

    private val _state = MutableStateFlow(EngineState())
    // Read-only view of _state; syncUiState writes each new value.
    override val state: StateFlow<EngineState> = _state.asStateFlow()

    // Reads through to the coordinator, so it follows any coordinator rebuild or profile change.
    val activeProfile: SchemaProfile get() = coordinator.profile
    val singleCharModeEnabled: Boolean get() = coordinator.getSingleCharMode()

    init {
        // Runs after the coordinator property above is set, so the loaded words can be pushed into
        // it right away.
        reloadUserDictWordsCache(initialProfile.schemaId)
    }

    /** Applies the xiaohe preference overrides; direct commands are only kept for the flypy schema. */
    private fun resolveEffectiveProfile(base: SchemaProfile): SchemaProfile {
        // Direct commands stay on only for the "flypy" schema, where a set override wins over the
        // profile. For example, base true with override false gives false, and any other schema
        // gives false whatever the override.
        val directCommandsEnabled = if (base.schemaId == "flypy") {
            xiaoheDirectCommandsOverride ?: base.directCommandsEnabled
        } else {
            false
        }
        // The reverse-split override applies only to "flypy"; other schemas keep their profile
        // value untouched.
        val reverseSplitEnabled = if (base.schemaId == "flypy") {
            xiaoheReverseSplitOverride ?: base.reverseSplitEnabled
        } else {
            base.reverseSplitEnabled
        }
        // Only these two flags differ from the base; every other profile field is copied as is.
        return base.copy(
            reverseSplitEnabled = reverseSplitEnabled,
            directCommandsEnabled = directCommandsEnabled
        )
    }

    // Builds a coordinator from the given metadata. The DirectCommandEngine lambdas read
    // activeProfile, coordinator and Rime options when called, not when built. With no
    // SubDictToggleManager the full-code dictionary counts as enabled.
    private fun buildCoordinator(
        profile: SchemaProfile,
        symbolTrie: SymbolTrie,
        briefIndex: BriefPrefixIndex,
        reverseLookupMap: Map<String, List<String>>,
        applyIsolation: Boolean
    ): TypeFreeKeyCoordinator {
        val newCoordinator = TypeFreeKeyCoordinator(
            profile,
            portAdapter,
            OverlaySymbolController(symbolTrie),
            ReverseSplitEngine(briefIndex),
            DirectCommandEngine(
                reverseLookupMap,
                clipboardReader,
                { subDictToggleManager?.isSubDictEnabled("flypy_full", true, activeProfile.schemaId) ?: true },
                { rimeClient.getOption("ascii_punct") },
                { rimeClient.getOption("simplification") },
                activeSchemaIdProvider = { activeProfile.schemaId },
                singleCharModeStateProvider = { coordinator.getSingleCharMode() }
            ),
            applyIsolation,
            shadowDictManager,
            naturalContinuationEnabled,
            naturalContinuationLimit,
            liveContinuationWordFrequencyLookup
        )
        // Snippets and runtime user words live on the engine, so a freshly built coordinator would
        // miss them without this replay.
        if (currentSlashSnippets.isNotEmpty()) {
            newCoordinator.updateSlashSnippets(currentSlashSnippets)
        }
        if (runtimeUserWordsByCode.isNotEmpty()) {
            newCoordinator.updateExtraUserWordsByCode(snapshotRuntimeUserWords())
        }
        return newCoordinator
    }

    // Copies each list with toList, so later additions to runtimeUserWordsByCode don't change what
    // the coordinator holds; codes with empty lists are left out.
    private fun snapshotRuntimeUserWords(): Map<String, List<String>> {
        val snapshot = LinkedHashMap<String, List<String>>(runtimeUserWordsByCode.size)
        for ((code, words) in runtimeUserWordsByCode) {
            if (words.isNotEmpty()) {
                snapshot[code] = words.toList()
            }
        }
        return snapshot
    }

    // Pushes every engine-held setting back onto the current coordinator. Callers use it after
    // updateProfile or a direct profile assignment so that the overrides, continuation settings,
    // snippets and user words stay in force.
    private fun applyPreferenceOverrides() {
        coordinator.profile = resolveEffectiveProfile(baseProfile)
        coordinator.setNaturalContinuationEnabled(naturalContinuationEnabled)
        coordinator.setNaturalContinuationLimit(naturalContinuationLimit)
        coordinator.setLiveContinuationWordFrequencyLookup(liveContinuationWordFrequencyLookup)
        coordinator.updateSlashSnippets(currentSlashSnippets)
        coordinator.updateExtraUserWordsByCode(snapshotRuntimeUserWords())
    }

    // ── Refresh from metadata (schema switch) ───────────────────────────────────

    fun refreshFromMetadata(
        profile: SchemaProfile,
        symbolTrie: SymbolTrie,
        briefIndex: BriefPrefixIndex,
        reverseLookupMap: Map<String, List<String>>,
        liveContinuationWordFrequencyLookup: ((String) -> Int)? = this.liveContinuationWordFrequencyLookup
    ) {
        // Page size goes back to the default before any selectSchema call below uses it.
        currentMaxCandidates = 24
        baseProfile = profile
        currentSymbolTrie = symbolTrie
        currentBriefIndex = briefIndex
        currentReverseLookupMap = reverseLookupMap
        this.liveContinuationWordFrequencyLookup = liveContinuationWordFrequencyLookup
        // Derived data and negative existence results are tied to the old map, so they are rebuilt
        // and dropped here.
        uniqueSingleChar4Codes = buildUniqueSingleChar4Codes(reverseLookupMap)
        knownDictExistenceCache.clear()
        reloadUserDictWordsCache(profile.schemaId)

        val resolvedProfile = resolveEffectiveProfile(profile)
        // Compared against the live coordinator before it is replaced; once a new coordinator is
        // built, this test would always be false.
        val schemaChanged = profile.schemaId != coordinator.profile.schemaId

        // Without a schemaDir, a schema change takes the in-place branch below, keeping the old
        // shadow dictionary.
        if (schemaChanged && schemaDir != null) {
            // Read before the rebuild so the new coordinator starts with the same single-character
            // mode.
            val keepSingleCharMode = coordinator.getSingleCharMode()
            shadowDictManager = ShadowDictManager(schemaDir, profile.schemaId)
            phraseSuggestionTracker.resetWindow()
            // Only switch the Rime schema when this engine is active
            if (isActiveEnginePredicate()) {
                // Page size is set before the schema switch so the new session uses the current
                // page size.
                rimeClient.pageSize = currentMaxCandidates
                rimeClient.selectSchema(profile.schemaId)
            }
            coordinator = buildCoordinator(
                resolvedProfile, symbolTrie, briefIndex, reverseLookupMap,
                applyIsolation = isActiveEnginePredicate()
            ).also {
                it.setSingleCharModeEnabled(keepSingleCharMode)
            }
        } else {
            // In-place path: the trie, reverse split engine and lookup map are swapped on the
            // existing coordinator, which keeps its other state.
            coordinator.overlayController.updateTrie(symbolTrie)
            coordinator.reverseSplitEngine = ReverseSplitEngine(briefIndex)
            coordinator.directCommandEngine.updateReverseLookupMap(reverseLookupMap)

            // Only switch the Rime schema when this engine is active
            if (isActiveEnginePredicate()) {
                rimeClient.pageSize = currentMaxCandidates
                rimeClient.selectSchema(profile.schemaId)
                coordinator.updateProfile(resolvedProfile)
            } else {
                // Still update the profile without touching Rime
                coordinator.profile = resolvedProfile
                // When inactive, the profile is assigned directly and the composition is cleared,
                // with no call into Rime.
                coordinator.reset()
            }
            // Re-applied after the profile change so overrides and snippets persist on this
            // coordinator.
            applyPreferenceOverrides()
        }

        syncUiState()
    }

    /**
     * Reloads the known user words and their codes from the schema's
     * `_user.txt` and `_top.txt` files.
     */
    fun reloadUserDictWordsCache(schemaId: String = activeProfile.schemaId) {
        // Both caches are cleared first, so without a schemaDir they stay empty.
        knownUserWords.clear()
        runtimeUserWordsByCode.clear()
        val dir = schemaDir ?: return
        // Reads "<schemaId>_user.txt" and then "<schemaId>_top.txt"; missing files are skipped by
        // isFile.
        listOf("_user.txt", "_top.txt").forEach { suffix ->
            File(dir, "$schemaId$suffix").takeIf { it.isFile }?.runCatching {
                forEachLine(Charsets.UTF_8) { raw ->
                    val trimmed = raw.trim()
                    // Blank lines and lines starting with "#" after trimming are ignored.
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEachLine
                    // Column 0 is the word and column 1 the code, both trimmed, with the code
                    // lowercased. For example, "foo\tABCD\t3" gives word "foo" and code "abcd".
                    val parts = raw.split('\t')
                    val word = parts.getOrNull(0)?.trim().orEmpty()
                    val code = parts.getOrNull(1)?.trim()?.lowercase().orEmpty()
                    if (word.isEmpty()) return@forEachLine
                    knownUserWords.add(word)
                    // A word with no code still counts as known, but is not indexed for the
                    // coordinator.
                    if (code.isNotEmpty()) {
                        runtimeUserWordsByCode.getOrPut(code) { mutableListOf() }.let { list ->
                            if (word !in list) list.add(word)
                        }
                    }
                }
            }
        }
        coordinator.updateExtraUserWordsByCode(snapshotRuntimeUserWords())
    }

    /**
     * Registers a user phrase under its code without reloading the dictionary files.
     */
    fun addRuntimeUserPhrase(word: String, code: String) {
        // Trims both parts and lowercases the code, so " Foo " with "AB" is stored as "Foo" under
        // "ab"; a blank word or code does nothing.
        val w = word.trim()
        val c = code.trim().lowercase()
        if (w.isEmpty() || c.isEmpty()) return
        knownUserWords.add(w)
        // Cleared because earlier false results for this word may no longer hold.
        knownDictExistenceCache.clear()
        runtimeUserWordsByCode.getOrPut(c) { mutableListOf() }.let { list ->
            if (w !in list) list.add(w)
        }
        coordinator.updateExtraUserWordsByCode(snapshotRuntimeUserWords())
    }

    // ── Advanced preference setters ───────────────────────────────────────────

    private var xiaoheDirectCommandsOverride: Boolean? = null
    // Null means the profile's own flag is used, for this field and for the direct-commands
    // override above. Setting either one replaces the coordinator profile, and the UI refreshes
    // only while composing.
    private var xiaoheReverseSplitOverride: Boolean? = null

    fun setXiaoheDirectCommandsEnabled(enabled: Boolean) {
        xiaoheDirectCommandsOverride = enabled
        coordinator.profile = resolveEffectiveProfile(baseProfile)
        if (coordinator.isComposing()) syncUiState()
    }

    fun setXiaoheReverseSplitEnabled(enabled: Boolean) {
        xiaoheReverseSplitOverride = enabled
        coordinator.profile = resolveEffectiveProfile(baseProfile)
        if (coordinator.isComposing()) syncUiState()
    }

    // The value is kept here as well as on the coordinator, so buildCoordinator and
    // applyPreferenceOverrides can carry it over.
    fun setXiaoheNaturalContinuationEnabled(enabled: Boolean) {
        naturalContinuationEnabled = enabled
        coordinator.setNaturalContinuationEnabled(enabled)
        if (coordinator.isComposing()) syncUiState()
    }

    fun setXiaoheNaturalContinuationLimit(limit: Int) {
        naturalContinuationLimit = limit.coerceIn(1, 8)
        coordinator.setNaturalContinuationLimit(naturalContinuationLimit)
        if (coordinator.isComposing()) syncUiState()
    }

    // Stored so refreshFromMetadata can reuse it as its default and pass it to later coordinators.
    fun setLiveContinuationWordFrequencyLookup(lookup: ((String) -> Int)?) {
        liveContinuationWordFrequencyLookup = lookup
        coordinator.setLiveContinuationWordFrequencyLookup(lookup)
        if (coordinator.isComposing()) syncUiState()
    }

    // ── Phrase suggestion actions ─────────────────────────────────────────────

    fun markPhraseSuggestionAccepted(word: String) {
        // The word goes into knownUserWords, which wordExistsInKnownDict checks before its cache,
        // so an old false entry can't hide it.
        phraseSuggestionTracker.markAccepted(word)
        // Once accepted, treat the phrase as a known word right away.
        if (word.isNotBlank()) {
            knownUserWords.add(word.trim())
        }
    }

    fun markPhraseSuggestionDismissed(word: String) {
        phraseSuggestionTracker.markDismissed(word)
    }

    fun resetPhraseSuggestionWindow() {
        phraseSuggestionTracker.resetWindow()
    }

    /**
     * Derives the xiaohe 4-code for [phrase] using the current reverse lookup map.
     */
    fun deriveXiaohe4Code(phrase: String): String? {
        // Returns null when the deriver can't produce a code from the current reverse lookup map.
        return CodetableCodeDeriver.deriveXiaohe4Code(phrase, currentReverseLookupMap)
    }

    // ── ORQ date offset ───────────────────────────────────────────────────────

    fun adjustOrqDateOffset(deltaDays: Int, nowMillis: Long = System.currentTimeMillis()) {
        coordinator.adjustOrqDateOffset(deltaDays, nowMillis)
        syncUiState()
    }

    fun setSingleCharModeEnabled(enabled: Boolean) {
        // The host callback runs before syncUiState, so it sees the new mode before the UI state
        // is published.
        coordinator.setSingleCharModeEnabled(enabled)
        onSingleCharModeChanged?.invoke(enabled)
        syncUiState()
    }

    fun toggleSingleCharMode(): Boolean {
        // Returns the new mode after applying it through setSingleCharModeEnabled.
        val next = !coordinator.getSingleCharMode()
        setSingleCharModeEnabled(next)
        return next
    }

    fun reloadShadowRules() {
        // Re-reads the shadow rules into the coordinator and republishes, so candidate order
        // reflects any edits.
        coordinator.reloadShadowRules()
        syncUiState()
    }

    // Copied into a Set so the caller can't see later changes made by the coordinator.
    fun currentPinnedWordsForBuffer(): Set<String> =
        coordinator.currentPinnedWordsForBuffer().toSet()

    fun pinCandidate(word: String) {
        // The pin is keyed by the code being typed right now; with no composition the code is
        // blank and nothing happens.
        val code = coordinator.snapshotUi().rawCode
        if (code.isBlank() || word.isBlank()) return
        // With no shadow dictionary (no schemaDir) the pin is skipped, but the rules are still
        // reloaded and the UI refreshed.
        shadowDictManager?.pinWord(code, word)
        coordinator.reloadShadowRules()
        syncUiState()
    }

    fun unpinCandidate(word: String) {
        val code = coordinator.snapshotUi().rawCode
        if (code.isBlank() || word.isBlank()) return
        shadowDictManager?.unpinWord(code, word)
        coordinator.reloadShadowRules()
        syncUiState()
    }

    // Blocking is keyed by word alone, so it works without an active composition.
    fun blockCandidate(word: String) {
        if (word.isBlank()) return
        shadowDictManager?.blockWord(word)
        coordinator.reloadShadowRules()
        syncUiState()
    }

    // ── Key input ─────────────────────────────────────────────────────────────

    override fun onKey(key: KeyInput): EngineResult {
        return when (key) {
            is KeyInput.CharKey -> {
                // Code before this key is applied; newCode predicts the code the key will have
                // produced, so a commit it triggers can be traced to it.
                val prevCode = coordinator.snapshotUi().rawCode
                // Track the code being typed so a resulting commit can be attributed to it.
                // Overlay, slash and semicolon compositions are not tracked.
                val c = key.char
                // Overlay, slash and semicolon compositions give an empty code, so their commits
                // reset the suggestion window.
                val newCode = if (coordinator.overlayController.isActive ||
                    prevCode.startsWith("/") || prevCode.startsWith(";")
                ) {
                    ""
                } else if (c in 'a'..'z') {
                    // A letter is appended only while under maxCodeLength, or when the length is
                    // not limited (<= 0). With limit 4 and "abcd", typing 'e' keeps "abcd", so a
                    // commit from that key is credited to the 4-letter code.
                    if (prevCode.length < coordinator.profile.maxCodeLength ||
                        coordinator.profile.maxCodeLength <= 0
                    ) prevCode + c else prevCode
                } else if (c == ';' && coordinator.profile.semicolonSelectsSecond &&
                    prevCode.isNotEmpty() && prevCode.all { it in 'a'..'z' }
                ) {
                    // With semicolonSelectsSecond, ";" after a letter-only code selects, so the
                    // typed code stays the commit source.
                    prevCode
                } else ""
                // Any other character, such as a digit, gives an empty code. The code is used only
                // if the outcome is a Commit.
                dispatchOutcome(coordinator.onCharKey(key.char, key.nowMillis), newCode)
            }
            is KeyInput.Backspace -> dispatchOutcome(coordinator.onBackspace(key.nowMillis))
            is KeyInput.Space -> {
                // Track an all-lowercase code as the source of the commit.
                val code = coordinator.snapshotUi().rawCode
                // Only a non-empty all-lowercase code is credited; anything else resets the
                // suggestion window on commit.
                val trackingCode = if (code.isNotEmpty() && code.all { it in 'a'..'z' }) {
                    code
                } else ""
                dispatchOutcome(coordinator.onSpace(), trackingCode)
            }
            is KeyInput.Enter -> dispatchOutcome(coordinator.onEnter())
            is KeyInput.CommaOrPeriod -> {
                val ch = if (key.isComma) ',' else '.'
                // Quick select applies only while composing: comma picks index 1 and period picks
                // index 2. For example, period with two candidates falls through and is typed as
                // '.'.
                if (coordinator.isComposing() && key.commaPeriodQuickSelect) {
                    val snap = coordinator.snapshotUi()
                    val cands = snap.candidates
                    // An empty raw code passes the all() test and stays empty, which has the same
                    // effect as the fallback.
                    val trackingCode = snap.rawCode.takeIf { code ->
                        code.all { it in 'a'..'z' }
                    } ?: ""
                    if (key.isComma && cands.size >= 2) {
                        return dispatchOutcome(coordinator.selectCandidate(1), trackingCode)
                    }
                    if (!key.isComma && cands.size >= 3) {
                        return dispatchOutcome(coordinator.selectCandidate(2), trackingCode)
                    }
                }
                // Outside quick select the punctuation goes to the coordinator as an ordinary
                // character, with no commit source.
                dispatchOutcome(coordinator.onCharKey(ch))
            }
        }
    }

    // ── Candidate selection ───────────────────────────────────────────────────

    override fun select(index: Int): EngineResult {
        // Attribute the selection to the typed code when it is all lowercase
        // and no reverse split is active.
        val snap = coordinator.snapshotUi()
        // Reverse-split selections are never credited to a code, so their commits reset the
        // suggestion window.
        val trackingCode = if (snap.isReverseSplitActive) ""
        else if (snap.rawCode.isNotEmpty() && snap.rawCode.all { it in 'a'..'z' }) snap.rawCode
        else ""
        return dispatchOutcome(coordinator.selectCandidate(index), trackingCode)
    }

    // ── Reset ─────────────────────────────────────────────────────────────────

    override fun clear() {
        // The page size and Rime's page size are reset together, so the next composition starts
        // from the default.
        currentMaxCandidates = 24
        rimeClient.pageSize = currentMaxCandidates
        coordinator.reset()
        syncUiState()
    }

    override fun flush(): String {
        // Uses the same candidate limit as the visible bar; when not composing, it returns "" and
        // resets nothing.
        val snap = coordinator.snapshotUi(maxCandidates = currentMaxCandidates)
        if (!snap.isComposing) return ""
        // Commits the first candidate's text, or the raw code when there are no candidates. For
        // example, "ab" with no candidates returns "ab".
        val text = snap.candidates.firstOrNull()?.commitText ?: snap.rawCode
        currentMaxCandidates = 24
        rimeClient.pageSize = currentMaxCandidates
        coordinator.reset()
        syncUiState()
        return text
    }

    override fun recordExternalCommit(text: String) {
        // Recorded in the coordinator, so RepeatLastCommit can replay text that was committed
        // outside this engine.
        coordinator.recordCommittedPreview(text)
        commitExecutor?.recordExternalCommit(text)
    }

    override fun requestMoreCandidates(minCount: Int) {
        // Only ever grows: with 24 current, asking for 10 keeps 24 and asking for 50 gives 50.
        currentMaxCandidates = maxOf(currentMaxCandidates, minCount)
        rimeClient.pageSize = currentMaxCandidates
        if (coordinator.isComposing()) syncUiState()
    }

    override fun setIncognitoMode(incognito: Boolean) {
        // The window is reset even when this engine is inactive, so no earlier commits carry over
        // into incognito typing.
        if (incognito) {
            phraseSuggestionTracker.resetWindow()
        }
        if (!isActiveEnginePredicate()) return
        // A profile with lockNaturalOrder forces incognito on and the user dictionary off,
        // whatever the argument says.
        if (coordinator.profile.lockNaturalOrder) {
            rimeClient.setOption("_incognito", true)
            rimeClient.setOption("enable_user_dict", false)
            return
        }
        rimeClient.setOption("_incognito", incognito)
        rimeClient.setOption("enable_user_dict", !incognito)
    }

    override fun setFixedCandidateOrder(fixedOrder: Boolean?) {
        if (!isActiveEnginePredicate()) return
        // Null falls back to the profile's lockNaturalOrder.
        val resolved = fixedOrder ?: coordinator.profile.lockNaturalOrder
        rimeClient.setOption("fixed_candidate_order", resolved)
    }

    override fun updateSnippets(snippets: List<SnippetEntry>, nowMillis: Long) {
        // Disabled snippets and snippets with blank content are dropped, along with those whose
        // flypyCode yields no slash code. Titles are trimmed and content is kept unchanged.
        val nextSnippets = snippets.mapNotNull { snippet ->
            if (!snippet.enabled || snippet.content.isBlank()) return@mapNotNull null
            val code = SnippetMatcher.extractSlashSnippetCode(snippet.flypyCode)
            if (code.isEmpty()) return@mapNotNull null
            SlashSnippetEntry(
                code = code,
                title = snippet.title.trim(),
                content = snippet.content
            )
        }
        // Kept on the engine so buildCoordinator and applyPreferenceOverrides can push the same
        // list to later coordinators.
        currentSlashSnippets = nextSnippets
        coordinator.updateSlashSnippets(currentSlashSnippets)
        if (coordinator.isComposing()) syncUiState()
    }

    // ── State mapping ─────────────────────────────────────────────────────────

    private fun dispatchOutcome(
        outcome: CoordinatorKeyOutcome,
        commitSourceCode: String = ""
    ): EngineResult {
        // Every branch publishes the UI state first. For commits, suggestion tracking then runs
        // before the commit is executed, and backspace and enter pass no code, so their commits
        // reset the window.
        return when (outcome) {
            is CoordinatorKeyOutcome.PassThrough -> {
                syncUiState()
                EngineResult.PassThrough
            }
            is CoordinatorKeyOutcome.Consumed -> {
                syncUiState()
                EngineResult.Consumed
            }
            is CoordinatorKeyOutcome.Commit -> {
                syncUiState()
                trackPhraseSuggestionIfEligible(outcome.action, commitSourceCode)
                handleCommitAction(outcome.action, outcome.feedToAutoLearn, outcome.ui.isComposing)
            }
        }
    }

    /**
     * Feeds a commit into [PhraseSuggestionTracker.recordCommittedUnitWithCodeCheck].
     *
     * Tracking only happens for:
     * - [CommitAction.PlainText] commits, and
     * - non-empty source codes made of lowercase letters only.
     *
     * Anything else resets the committed-unit window.
     */
    private fun trackPhraseSuggestionIfEligible(
        action: CommitAction,
        commitSourceCode: String
    ) {
        // Disabled suggestions or incognito mode clear the window instead of recording the commit.
        if (!phraseSuggestionL2Enabled || isIncognitoPredicate()) {
            phraseSuggestionTracker.resetWindow()
            return
        }
        val plainText = action as? CommitAction.PlainText
        // Only PlainText credited to a non-empty, letter-only code is recorded; anything else
        // breaks the run of committed units.
        if (plainText == null || commitSourceCode.isEmpty() || commitSourceCode.any { it !in 'a'..'z' }) {
            phraseSuggestionTracker.resetWindow()
            return
        }
        // The tracker gets three lookups: whether a word already exists, whether a 4-letter code
        // names one unique single character, and the best code for one character.
        val suggestion = phraseSuggestionTracker.recordCommittedUnitWithCodeCheck(
            plainText.text,
            commitSourceCode,
            { word, suggestedCode -> wordExistsInKnownDict(word, suggestedCode) },
            { code -> code in uniqueSingleChar4Codes },
            { ch -> bestSingleCharCodeForAutoEncode(ch) }
        )
        // A null result sends no callback, so any suggestion already on screen is left as it is.
        if (suggestion != null) {
            onPhraseSuggestion?.invoke(suggestion)
        }
    }

    /** Returns the longest all-lowercase code (at least two letters) for [ch]. */
    private fun bestSingleCharCodeForAutoEncode(ch: String): String? {
        // Characters missing from the map give null. For example, codes ["ab", " ABCD", "a1bc"]
        // normalise to "ab", "abcd" and "a1bc", the filter keeps "ab" and "abcd", and the result
        // is "abcd"; on a tie in length the first code wins.
        val rawCandidates = currentReverseLookupMap[ch] ?: return null
        return rawCandidates
            .map { it.trim().lowercase() }
            .filter { code -> code.length >= 2 && code.all { it in 'a'..'z' } }
            .maxByOrNull { it.length }
    }

    /**
     * Best-effort dictionary existence check for auto encode.
     * @param suggestedCode optional code hint derived from the user's actual selection path.
     */
    private fun wordExistsInKnownDict(word: String, suggestedCode: String? = null): Boolean {
        // User and accepted words are checked before the cache, so these never depend on cached
        // results.
        if (knownUserWords.contains(word)) return true

        // Words in the reverse lookup map already exist in the schema dictionary.
        if (currentReverseLookupMap.containsKey(word)) return true

        // A blank hint is treated as absent, so the cache key falls back to the bare word.
        val normalizedSuggestedCode = suggestedCode?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val codeCacheKey = normalizedSuggestedCode?.let { "$word|$it" } ?: word
        // A cached result, true or false, is returned without probing again; a false result lasts
        // until the cache is cleared.
        knownDictExistenceCache[codeCacheKey]?.let { return it }

        // Ordered set: the letter-only hint is tried first, then the derived 4-letter code, and a
        // duplicate of the hint is kept once.
        val candidateCodes = linkedSetOf<String>()
        normalizedSuggestedCode
            ?.takeIf { it.all { char -> char in 'a'..'z' } }
            ?.let(candidateCodes::add)

        val derived4 = deriveXiaohe4Code(word)
        derived4?.takeIf { it.length == 4 }?.let(candidateCodes::add)

        val probeRawCodes = linkedSetOf<String>()
        // Two code points marks a two-character word, which gets extra checks on the first and
        // third code letters.
        val isPrefixPhrase = word.codePointCount(0, word.length) == 2
        candidateCodes.forEach { code ->
            if (code.length >= 2 && word in currentBriefIndex.lookup2(code[0], code[1])) {
                knownDictExistenceCache[codeCacheKey] = true
                return true
            }
            // For a two-character word with code "abcd", this looks up the brief index under 'a'
            // and 'c'.
            if (isPrefixPhrase && code.length >= 4 && word in currentBriefIndex.lookup2(code[0], code[2])) {
                knownDictExistenceCache[codeCacheKey] = true
                return true
            }
            // Checks the natural continuations of the first three letters, at most 8, for this
            // exact word and full code.
            if (code.length == 4 && currentBriefIndex.lookupNaturalContinuations(code.take(3), 8)
                    .any { it.word == word && it.fullCode == code }
            ) {
                knownDictExistenceCache[codeCacheKey] = true
                return true
            }
            // Collects prefixes for the Rime probe, deduplicated across candidates: "abcd" gives
            // "abcd", "abc", "ab", plus "ac" for a two-character word.
            if (code.length >= 4) probeRawCodes += code.take(4)
            if (code.length >= 3) probeRawCodes += code.take(3)
            if (code.length >= 2) probeRawCodes += code.take(2)
            if (isPrefixPhrase && code.length >= 4) probeRawCodes += "${code[0]}${code[2]}"
        }

        if (probeRawCodes.isNotEmpty()) {
            // A failing probe counts as no hit, and the false result is cached like any other.
            val hit = runCatching {
                // Asks Rime for up to 16 candidates per code and looks for the word in any of the
                // returned lists.
                rimeClient.probeBatchCandidatesForCodes(probeRawCodes.toList(), 16)
            }.getOrDefault(emptyList()).any { it.contains(word) }
            if (hit) {
                knownDictExistenceCache[codeCacheKey] = true
                return true
            }
        }

        // Negative results are cached too; refreshFromMetadata and addRuntimeUserPhrase clear
        // them.
        knownDictExistenceCache[codeCacheKey] = false
        return false
    }

    private fun handleCommitAction(action: CommitAction, feedToAutoLearn: Boolean, remainComposing: Boolean): EngineResult {
        // Commands always run inside the engine, even when a commit executor is present.
        if (action is CommitAction.Command) {
            executeBuiltinCommand(action.commandType)
            return EngineResult.Consumed
        }
        // With an executor, it performs every non-command action itself, and the engine only
        // reports Consumed.
        if (commitExecutor != null) {
            commitExecutor.execute(action, coordinator.profile, feedToAutoLearn)
            return EngineResult.Consumed
        }
        // Fallback when there is no executor: text actions become a Commit, and the rest are
        // consumed without any text.
        return when (action) {
            is CommitAction.PlainText -> EngineResult.Commit(action.text, remainComposing)
            is CommitAction.PairedText -> EngineResult.Commit(
                buildString { append(action.left); append(action.right) },
                remainComposing
            )
            // Replays the coordinator's last committed preview, which includes text recorded by
            // recordExternalCommit.
            CommitAction.RepeatLastCommit -> EngineResult.Commit(
                coordinator.lastCommittedPreview,
                remainComposing
            )
            CommitAction.UndoLastCommit -> EngineResult.Consumed
            is CommitAction.CopyToClipboard -> {
                onToast(action.toastMessage)
                EngineResult.Consumed
            }
            is CommitAction.Command -> {
                executeBuiltinCommand(action.commandType)
                EngineResult.Consumed
            }
            is CommitAction.Composite -> {
                // Steps run in order: text pieces are joined, commands run when reached, and other
                // step types are skipped. If no text results, the key is reported as Consumed.
                val out = StringBuilder()
                for (step in action.steps) {
                    when (step) {
                        is CommitAction.PlainText -> out.append(step.text)
                        is CommitAction.PairedText -> out.append(step.left).append(step.right)
                        CommitAction.RepeatLastCommit -> out.append(coordinator.lastCommittedPreview)
                        is CommitAction.Command -> executeBuiltinCommand(step.commandType)
                        else -> {}
                    }
                }
                if (out.isNotEmpty()) EngineResult.Commit(out.toString(), remainComposing) else EngineResult.Consumed
            }
        }
    }

    private fun executeBuiltinCommand(cmd: DirectCommandType) {
        when (cmd) {
            DirectCommandType.TOGGLE_FULL_CODE_DICT -> {
                // With no SubDictToggleManager this counts as disabled, so the toast reports the
                // dictionary as off.
                val enabled = subDictToggleManager?.toggleFullCodeDict(coordinator.profile.schemaId) ?: false
                val msg = if (enabled) "✓ 全码字词库已开启 (oqm)" else "✓ 全码字词库已关闭 (oqm)"
                onToast(msg)
            }
            DirectCommandType.TOGGLE_ASCII_PUNCT -> {
                // Flips the Rime option and chooses the toast from the new value.
                val current = rimeClient.getOption("ascii_punct")
                rimeClient.setOption("ascii_punct", !current)
                onToast(if (!current) "英文标点 (.)" else "中文标点 (。)")
            }
            DirectCommandType.TOGGLE_SIMPLIFICATION -> {
                val current = rimeClient.getOption("simplification")
                rimeClient.setOption("simplification", !current)
                onToast(if (!current) "繁體中文模式" else "简体中文模式")
            }
            DirectCommandType.OPEN_JEV_COPILOT -> {
                onOpenJevCopilot()
            }
            DirectCommandType.TOGGLE_SINGLE_CHAR_MODE -> {
                // Reads the current mode from the coordinator without changing it here, then
                // notifies the host and shows a toast for that mode.
                val enabled = coordinator.getSingleCharMode()
                onSingleCharModeChanged?.invoke(enabled)
                onToast(if (enabled) "✓ 单字模式已开启 (odz)" else "✓ 单字模式已关闭 (odz)")
            }
        }
    }

    private fun syncUiState() {
        // The snapshot is capped at the current page size, then mapped by the candidate bar view
        // model into a new EngineState.
        val raw = coordinator.snapshotUi(maxCandidates = currentMaxCandidates)
        val mapped = CandidateBarViewModel.mapSnapshot(raw)
        _state.value = EngineState(
            preedit = mapped.preeditText,
            rawCode = mapped.rawCode,
            candidates = mapped.candidates,
            hasMore = mapped.hasMore,
            isComposing = mapped.isComposing,
            isOrqDateActive = mapped.isOrqDateActive,
            orqDateOffsetDays = mapped.orqDateOffsetDays
        )
        // The host callback gets the state just published, along with the single-character mode
        // and the pinned words for the buffer.
        onUiStateSynced?.invoke(
            _state.value,
            coordinator.getSingleCharMode(),
            currentPinnedWordsForBuffer()
        )
    }

    companion object {
        const val DEFAULT_NATURAL_CONTINUATION_LIMIT = 3

        /**
         * Collects the 4-letter codes that occur exactly once among single-character entries.
         */
        private fun buildUniqueSingleChar4Codes(
            reverseLookupMap: Map<String, List<String>>
        ): Set<String> {
            // Counts, across single-character entries only, how often each normalised 4-letter
            // code appears. For example, one character with "abcd" and another with "ABCD" and
            // "efgh" give abcd=2 and efgh=1, so the result is {"efgh"}.
            if (reverseLookupMap.isEmpty()) return emptySet()
            val counts = HashMap<String, Int>(reverseLookupMap.size)
            reverseLookupMap.forEach { (word, codes) ->
                if (word.codePointCount(0, word.length) != 1) return@forEach
                codes.forEach { rawCode ->
                    val code = rawCode.trim().lowercase()
                    // Codes are trimmed and lowercased; any code that isn't four lowercase letters
                    // is skipped.
                    if (code.length != 4 || code.any { it !in 'a'..'z' }) return@forEach
                    counts[code] = (counts[code] ?: 0) + 1
                }
            }
            return counts
                .filterValues { count -> count == 1 }
                .keys
        }
    }
}
