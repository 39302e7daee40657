/*
 * Adapts a librime session, reached through RimeSessionClient, to the InputEngine contract. Key
 * events become calls on the bridge, and after each change syncState rebuilds an EngineState from
 * the bridge context and publishes it through the state flow. currentRawCode selects among several
 * local modes. A leading ";" drives snippet candidates and a leading "/" drives command
 * candidates, both computed by CandidateMerger without librime. The T9 scheme feeds digits to
 * librime and tracks an auto-confirmed prefix and locked syllables. Schemes accepted by
 * externalEnhancedSchemePredicate belong to another engine, so scheme and option changes leave the
 * bridge alone for them. Committing normally clears the composition and updates lastCommittedText,
 * which later candidate merges receive.
 */
package com.elsalin.ime.ime.engine

import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.rime.RimeBridge
import com.elsalin.rime.RimeSessionClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * customSchemaIdProvider is read each time a schema id is resolved. onEnsureSchemaDeployed is
 * consulted only after selectSchema fails. Both are vars, so callers can swap them after
 * construction.
 */
class RimeInputEngine(
    val rimeBridge: RimeSessionClient = RimeBridge(),
    initialScheme: InputScheme = InputScheme.RIME_PINYIN,
    /** 增强方案由外部 [InputEngine] 接管时返回 true。 */
    var externalEnhancedSchemePredicate: (InputScheme) -> Boolean = { it == InputScheme.FLYPY_TABLE },
    var customSchemaIdProvider: () -> String = { "custom" },
    initialDoublePinyinLayout: DoublePinyinLayout = DoublePinyinLayout.FLYPY,
    var onEnsureSchemaDeployed: ((schemaId: String) -> Boolean)? = null,
) : InputEngine {
    companion object {
        /**
         * Caps currentRawCode in the T9 and librime letter paths; further keys are consumed
         * without effect.
         */
        const val MAX_RIME_INPUT_LENGTH = 64
        /**
         * Page size restored by clear and used as the starting candidate limit for each new
         * composition.
         */
        const val DEFAULT_PAGE_SIZE = 24
    }

    // Always replaced with a whole new EngineState, never mutated in place, so collectors see each
    // update.
    private val _state = MutableStateFlow(EngineState())
    override val state: StateFlow<EngineState> = _state.asStateFlow()

    var inputScheme: InputScheme = initialScheme
        private set

    var doublePinyinLayout: DoublePinyinLayout = initialDoublePinyinLayout
        private set

    // Also true when only the T9 confirmed prefix remains, for example after every digit behind it
    // has been deleted.
    val isComposing: Boolean
        get() = currentRawCode.isNotEmpty() || t9PendingCommittedPrefix.isNotEmpty()

    private val isT9Mode: Boolean
        get() = inputScheme == InputScheme.RIME_T9_PINYIN

    // Stored in CandidateMerger's normalized form; replaced on each updateSnippets call.
    private var normalizedSnippets: List<com.elsalin.ime.data.SnippetEntry> = emptyList()
    // In librime modes this is kept aligned with the bridge's rawInput after backspaces and
    // partial selections; in ";" and "/" modes it is the only copy of the input.
    private var currentRawCode = ""
    // Grows through requestMoreCandidates and is reset to DEFAULT_PAGE_SIZE by clear.
    private var currentMaxCandidates = DEFAULT_PAGE_SIZE
    /** T9 连打中 rime 已自动确认、尚未提交的前缀。 */
    private var t9PendingCommittedPrefix: String = ""
    /** 锁定的音节（字母, 对应数字），按锁定顺序；退格到该段时还原为数字。 */
    private val t9LockedSegments = ArrayDeque<Pair<String, String>>()

    // Kept even while an external scheme is active; applySessionOptions pushes it to the bridge on
    // the next librime scheme switch.
    var isIncognito = false
        private set
    var isFixedCandidateOrder = false
        private set

    /** 最近一次上屏文本，供候选合并使用。 */
    var lastCommittedText: String = ""
        private set

    init {
        // An externally handled initial scheme leaves the bridge untouched until a librime scheme
        // is chosen.
        if (!externalEnhancedSchemePredicate(initialScheme)) {
            applySchemeToBridge(initialScheme)
        }
    }

    fun setDoublePinyinLayout(layout: DoublePinyinLayout) {
        // Skips work when the layout is unchanged. Under double pinyin it also requires the bridge
        // to already run that layout's schema, so a bridge that drifted to another schema is
        // resynced.
        if (doublePinyinLayout == layout &&
            (inputScheme != InputScheme.RIME_DOUBLE_PINYIN_FLYPY ||
                rimeBridge.activeSchemaId == layout.rimeSchemaId)
        ) {
            return
        }
        // The layout is stored even outside double pinyin and takes effect the next time that
        // scheme is resolved.
        doublePinyinLayout = layout
        if (inputScheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY &&
            !externalEnhancedSchemePredicate(inputScheme)
        ) {
            applySchemeToBridge(inputScheme)
            // The old composition was typed against the previous layout, so it is discarded.
            clear()
        }
    }

    fun setInputScheme(scheme: InputScheme, layout: DoublePinyinLayout = doublePinyinLayout) {
        doublePinyinLayout = layout
        // External schemes only reset the local raw code and state; the bridge schema is left as
        // it was.
        if (externalEnhancedSchemePredicate(scheme)) {
            inputScheme = scheme
            currentRawCode = ""
            _state.value = EngineState()
            return
        }
        val schemaId = resolveSchemaId(scheme)
        // Returning early here avoids clearing an in-progress composition when the same scheme is
        // reapplied.
        if (inputScheme == scheme && rimeBridge.activeSchemaId == schemaId) {
            return
        }
        inputScheme = scheme
        applySchemeToBridge(scheme)
        clear()
    }

    private fun resolveSchemaId(scheme: InputScheme): String =
        when (scheme) {
            InputScheme.RIME_T9_PINYIN -> ""
            InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> doublePinyinLayout.rimeSchemaId
            // A blank id from the provider falls back to "custom".
            InputScheme.RIME_CUSTOM -> customSchemaIdProvider().ifBlank { "custom" }
            else -> ""
        }

    // Tries selectSchema first. If that fails, it asks onEnsureSchemaDeployed. When the hook did
    // not deploy but native code is loaded and the bridge reports a deployment, it deploys this
    // schema itself and selects again. When the hook deployed but the bridge is still on another
    // schema, it selects once more.
    private fun applySchemeToBridge(scheme: InputScheme) {
        val schemaId = resolveSchemaId(scheme)
        if (!rimeBridge.selectSchema(schemaId)) {
            val deployed = onEnsureSchemaDeployed?.invoke(schemaId) == true
            when {
                !deployed && rimeBridge.isNativeLoaded && rimeBridge.isDeployed -> {
                    rimeBridge.deploy(schemaId)
                    rimeBridge.selectSchema(schemaId)
                }
                deployed && rimeBridge.activeSchemaId != schemaId -> {
                    rimeBridge.selectSchema(schemaId)
                }
            }
        }
        // Runs whether or not selection succeeded, so incognito and fixed order carry over to
        // whichever schema is active.
        applySessionOptions()
    }

    private fun applySessionOptions() {
        rimeBridge.setOption("_incognito", isIncognito)
        // Incognito also turns off the user dictionary, so learned words are not recorded.
        rimeBridge.setOption("enable_user_dict", !isIncognito)
        rimeBridge.setOption("fixed_candidate_order", isFixedCandidateOrder)
    }

    override fun updateSnippets(snippets: List<SnippetEntry>, nowMillis: Long) {
        normalizedSnippets = CandidateMerger.normalizeSnippets(snippets)
        // Only an open composition is re-rendered; with no input the state already shows nothing.
        if (currentRawCode.isNotEmpty()) {
            syncState(nowMillis)
        }
    }

    override fun recordExternalCommit(text: String) {
        // Blank text is ignored, so committing whitespace does not erase the previous context.
        if (text.isNotBlank()) {
            lastCommittedText = text
        }
    }

    override fun requestMoreCandidates(minCount: Int) {
        // Never shrinks. With a current limit of 24, a request for 10 keeps 24 and a request for
        // 50 raises it to 50 until clear.
        val target = maxOf(currentMaxCandidates, minCount)
        currentMaxCandidates = target
        rimeBridge.pageSize = target
        if (currentRawCode.isNotEmpty()) {
            syncState()
        }
    }

    override fun setIncognitoMode(incognito: Boolean) {
        isIncognito = incognito
        // The flag is stored first so it survives until a librime scheme is applied.
        if (externalEnhancedSchemePredicate(inputScheme)) return
        rimeBridge.setOption("_incognito", incognito)
        rimeBridge.setOption("enable_user_dict", !incognito)
        if (currentRawCode.isNotEmpty()) {
            syncState()
        }
    }

    override fun setFixedCandidateOrder(fixedOrder: Boolean?) {
        // A null preference is treated as false.
        val fixed = fixedOrder ?: false
        isFixedCandidateOrder = fixed
        if (externalEnhancedSchemePredicate(inputScheme)) return
        rimeBridge.setOption("fixed_candidate_order", fixed)
        if (currentRawCode.isNotEmpty()) {
            syncState()
        }
    }

    override fun onKey(key: KeyInput): EngineResult = when (key) {
        is KeyInput.CharKey -> onCharInput(key.char, key.nowMillis)
        is KeyInput.Backspace -> onBackspace(key.nowMillis)
        KeyInput.Space -> onSpace()
        KeyInput.Enter -> onEnter()
        is KeyInput.CommaOrPeriod -> onCommaOrPeriod(key.isComma, key.commaPeriodQuickSelect)
    }

    override fun select(index: Int): EngineResult {
        // The index refers to the merged list in state, not to librime's own list; an out-of-range
        // index does nothing.
        val candidate = _state.value.candidates.getOrNull(index) ?: return EngineResult.Consumed
        // Candidates in ";" and "/" modes are all local, so the text is committed without asking
        // librime.
        if (currentRawCode.startsWith(";") || currentRawCode.startsWith("/")) {
            val committed = t9PendingCommittedPrefix + candidate.text
            clear()
            lastCommittedText = committed
            return EngineResult.Commit(committed, false)
        }
        // snippet / command 候选由 CandidateMerger 合成并排在 librime 候选之前，不交给 librime 选择。
        val exactSnippetCount = CandidateMerger.exactSnippetsForCode(
            currentRawCode,
            normalizedSnippets,
        ).size
        val dynamicCount = CandidateMerger.dynamicCommandCandidates(currentRawCode).size
        // Local entries come first. With 2 exact snippets and 1 dynamic command, index 4 maps to
        // librime index 1, while index 1 gives -2 and commits the local candidate's text directly.
        val engineIndex = index - (exactSnippetCount + dynamicCount)
        if (engineIndex >= 0) {
            val committed = rimeBridge.selectCandidate(engineIndex)
            // selectCandidate 返回 null 且仍有未完成输入与候选时（部分选词），继续组字。
            val ctx = rimeBridge.getContext(currentMaxCandidates)
            // A null commit with input and candidates still present means librime consumed only
            // part of the input; the remaining raw input becomes the new composition.
            if (committed == null && ctx.rawInput.isNotEmpty() && ctx.candidates.isNotEmpty()) {
                currentRawCode = ctx.rawInput
                syncState()
                return EngineResult.Consumed
            }
            // Falls back to the displayed text when the bridge returns null or empty.
            val committedRime = committed?.takeIf { it.isNotEmpty() } ?: candidate.text
            val committedText = t9PendingCommittedPrefix + committedRime
            clear()
            lastCommittedText = committedText
            return EngineResult.Commit(committedText, false)
        }
        val committedText = t9PendingCommittedPrefix + candidate.text
        clear()
        lastCommittedText = committedText
        return EngineResult.Commit(committedText, false)
    }

    /**
     * T9 候选连打：把用户已确认音节锁定，剩余按键重新接音。
     * [syllable] 为音节文本（如 ni），[nowMillis] 用于刷新状态。
     */
    fun lockT9Syllable(syllable: String, nowMillis: Long = System.currentTimeMillis()): EngineResult {
        // Every failure path returns Consumed and leaves the composition unchanged.
        if (!isT9Mode || currentRawCode.isEmpty()) return EngineResult.Consumed
        // Only a to z survives, so tone marks, spaces and separators in the syllable are dropped.
        val cleaned = syllable.trim().lowercase()
            .filter { it in 'a'..'z' }
        if (cleaned.isEmpty()) return EngineResult.Consumed
        val digits = T9PinyinHelper.syllableToDigits(cleaned)
        if (digits.isEmpty()) return EngineResult.Consumed

        val bridgeCtx = rimeBridge.getContext(currentMaxCandidates)
        // Splits librime's preedit into the part it auto-confirmed and the part still pending.
        val (committedPrefix, pendingPreedit) = T9PinyinHelper.splitRimePreedit(bridgeCtx.preedit)
        // 连打已自动确认一段时，把该段并入 t9PendingCommittedPrefix，只保留未确认段。
        val pendingRime = if (committedPrefix.isNotEmpty()) {
            t9PendingCommittedPrefix += committedPrefix
            // Earlier locked segments now lie inside the confirmed prefix, so their backspace
            // records no longer apply.
            t9LockedSegments.clear()
            pendingPreedit.replace(" ", "")
        } else {
            currentRawCode
        }

        // Only 2 to 9 count as T9 digits; a pending string with none has nothing left to lock.
        val firstDigitIdx = pendingRime.indexOfFirst { it in '2'..'9' }
        if (firstDigitIdx < 0) return EngineResult.Consumed

        var digitMatch = 0
        var scan = firstDigitIdx
        // Walks from the first digit, skipping separators, and requires the syllable's digits to
        // appear there in order. Example: raw "64426" and syllable "ni" give digits "64", so
        // matching stops at index 2.
        while (scan < pendingRime.length && digitMatch < digits.length) {
            val ch = pendingRime[scan]
            if (ch == '\'') {
                scan++
                continue
            }
            if (ch != digits[digitMatch]) return EngineResult.Consumed
            digitMatch++
            scan++
        }
        // Ran out of input before matching every digit, so the syllable is longer than what was
        // typed.
        if (digitMatch != digits.length) return EngineResult.Consumed

        // Anything before the first digit, such as an earlier locked syllable, gets a trailing
        // separator so it stays its own syllable.
        val before = pendingRime.substring(0, firstDigitIdx).let { b ->
            if (b.isNotEmpty() && !b.endsWith('\'')) "$b'" else b
        }
        val after = pendingRime.substring(scan).trimStart(*charArrayOf())
        // Continuing the example, before is empty and after is "426", giving "ni'426". Locking
        // "hao" next turns "ni'426" into "ni'hao".
        val newPending = buildString {
            append(before)
            append(cleaned)
            if (after.isNotEmpty()) {
                append('\'')
                append(after)
            }
        }

        // 记录锁定段，退格时可整段还原为数字
        t9LockedSegments.addLast(cleaned to digits)
        currentRawCode = newPending
        // 清空组字后把新的输入串完整重放给 rime
        rimeBridge.clearComposition()
        // Replaying the whole string keeps librime's input identical to currentRawCode.
        rimeBridge.processKeyText(newPending)
        syncState(nowMillis)
        return EngineResult.Consumed
    }

    override fun clear() {
        val hadComposition = currentRawCode.isNotEmpty() || t9PendingCommittedPrefix.isNotEmpty()
        currentRawCode = ""
        t9PendingCommittedPrefix = ""
        t9LockedSegments.clear()
        // The next composition starts again from the default page size.
        currentMaxCandidates = DEFAULT_PAGE_SIZE
        // 外部接管的方案仅在有组字内容时才清理 rime 会话。
        if (!externalEnhancedSchemePredicate(inputScheme) || hadComposition) {
            rimeBridge.pageSize = DEFAULT_PAGE_SIZE
            rimeBridge.clearComposition()
        }
        _state.value = EngineState()
    }

    override fun flush(): String {
        // Returns the text that was committed, or an empty string when nothing was composing.
        if (currentRawCode.isEmpty() && t9PendingCommittedPrefix.isEmpty()) return ""
        val pendingPrefix = t9PendingCommittedPrefix
        val candidates = _state.value.candidates
        // Candidates available: ";" and "/" modes take the first local candidate, while librime
        // modes ask the bridge to commit and use the first candidate as fallback. Without
        // candidates, the raw code itself is committed after any T9 prefix.
        val text = if (candidates.isNotEmpty()) {
            // ; 与 / 模式的候选不在 librime 中，直接取首选候选文本。
            if (currentRawCode.startsWith(";") || currentRawCode.startsWith("/")) {
                pendingPrefix + candidates.first().text
            } else {
                val committed = rimeBridge.commitComposition()
                val body = committed?.takeIf { it.isNotEmpty() } ?: candidates.first().text
                pendingPrefix + body
            }
        } else if (pendingPrefix.isNotEmpty()) {
            pendingPrefix + currentRawCode
        } else {
            currentRawCode
        }
        clear()
        lastCommittedText = text
        return text
    }

    // Branches are ordered and the first match wins: T9, "/", "/" mode, ";" handling, uppercase,
    // ";" mode letters, librime letters, then anything else.
    private fun onCharInput(char: Char, nowMillis: Long): EngineResult {
        if (isT9Mode) {
            // Re-selects the T9 schema when the bridge reports a different active schema id.
            if (rimeBridge.activeSchemaId != "") {
                applySchemeToBridge(InputScheme.RIME_T9_PINYIN)
            }
            // In T9, anything other than a digit, or a separator while composing, ends the
            // composition and commits it followed by the character.
            if (!T9PinyinHelper.isT9Digit(char) &&
                !(char == '\'' && currentRawCode.isNotEmpty())
            ) {
                val committed = flush() + char
                if (committed.isNotBlank()) lastCommittedText = committed
                return EngineResult.Commit(committed, false)
            }
            if (currentRawCode.length >= MAX_RIME_INPUT_LENGTH) return EngineResult.Consumed
            // A second separator in a row is ignored.
            if (char == '\'' && currentRawCode.endsWith("'")) return EngineResult.Consumed
            // 已锁定的字母音节后接数字时补音节分隔符
            if (T9PinyinHelper.isT9Digit(char) &&
                currentRawCode.lastOrNull()?.let { it in 'a'..'z' } == true
            ) {
                currentRawCode += "'"
                rimeBridge.processKey('\''.code, 0)
            }
            currentRawCode += char
            rimeBridge.processKey(char.code, 0)
            
            // 检查 commit 结果 (如果按数字自动上屏了一整句/整词)
            val rimeCommit = rimeBridge.commit
            // librime may commit on its own while keeping leftover input; only a commit that
            // empties rawInput ends the composition here.
            if (!rimeCommit.isNullOrEmpty()) {
                val ctx = rimeBridge.getContext(currentMaxCandidates)
                if (ctx.rawInput.isEmpty()) {
                    val committed = t9PendingCommittedPrefix + rimeCommit
                    clear()
                    lastCommittedText = committed
                    return EngineResult.Commit(committed, false)
                }
            }
            
            syncState(nowMillis)
            return EngineResult.Consumed
        }
        // / 首字符进入命令候选模式。
        if (char == '/') {
            // "/" typed with no composition opens command mode without sending anything to
            // librime.
            if (currentRawCode.isEmpty()) {
                currentRawCode = "/"
                rimeBridge.clearComposition()
                syncState(nowMillis)
                return EngineResult.Consumed
            }
            // `/` 后重复 `/` 不进候选，直接上屏字符
            if (currentRawCode == "/") {
                clear()
                lastCommittedText = "/"
                return EngineResult.Commit("/", false)
            }
            // A "/" in the middle of other input commits that input followed by the slash.
            val committed = flush() + "/"
            lastCommittedText = committed
            return EngineResult.Commit(committed, false)
        }

        // / 命令模式：字母追加到 currentRawCode 驱动命令候选，不转发 librime；; 键在已有命令码时选候选。
        if (currentRawCode.startsWith("/")) {
            if (char in 'a'..'z' || char in 'A'..'Z') {
                // Letters are lowercased, so command codes are case-insensitive.
                currentRawCode += char.lowercaseChar()
                syncState(nowMillis)
                return EngineResult.Consumed
            }
            // The semicolon picks the second candidate, or the first when only one exists; with
            // none, the composition is discarded.
            if ((char == ';' || char == '\uff1b') && currentRawCode.length > 1) {
                if (_state.value.candidates.size >= 2) return select(1)
                if (_state.value.candidates.size == 1) return select(0)
                clear()
                return EngineResult.Consumed
            }
            // A non-letter right after a lone "/" commits both characters literally.
            if (currentRawCode == "/") {
                clear()
                val committed = "/$char"
                lastCommittedText = committed
                return EngineResult.Commit(committed, false)
            }
            val committed = flush() + char
            if (committed.isNotBlank()) lastCommittedText = committed
            return EngineResult.Commit(committed, false)
        }

        // 双拼方案把 ; 用作按键时，组字中的 ; 交给 librime
        val isDoublePinyinSemicolon = char == ';' &&
            inputScheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY &&
            doublePinyinLayout.usesSemicolonKey &&
            currentRawCode.isNotEmpty() &&
            !currentRawCode.startsWith(";") &&
            !currentRawCode.startsWith("/")

        // ; 键进入快捷短语模式；已有输入时作选择次选。
        if ((char == ';' || char == '\uff1b') && !isDoublePinyinSemicolon) {
            if (currentRawCode.isEmpty()) {
                currentRawCode = ";"
                rimeBridge.clearComposition()
                syncState(nowMillis)
                return EngineResult.Consumed
            }
            // Two semicolons commit the second candidate of the ";" list, or nothing when that
            // candidate is missing.
            if (currentRawCode == ";") {
                val text = _state.value.candidates.getOrNull(1)?.text.orEmpty()
                clear()
                lastCommittedText = text
                return EngineResult.Commit(text, false)
            }
            if (_state.value.candidates.size >= 2) return select(1)
            // 上屏当前内容后重新进入 ; 模式
            val committed = flush()
            currentRawCode = ";"
            rimeBridge.clearComposition()
            syncState(nowMillis)
            if (committed.isNotEmpty()) {
                lastCommittedText = committed
                return EngineResult.Commit(committed, true)
            }
            return EngineResult.Consumed
        }

        // 大写字母：flush + 字符直接上屏
        if (char in 'A'..'Z') {
            val committed = flush() + char
            lastCommittedText = committed
            return EngineResult.Commit(committed, false)
        }

        // ; 快捷短语模式：小写字母追加到 currentRawCode 驱动候选，不转发 librime。
        if (currentRawCode.startsWith(";")) {
            if (char in 'a'..'z') {
                // 码长已满：上屏当前内容，本键交给新一轮输入
                if (currentRawCode.length >= 6) {
                    val prefix = flush()
                    val followUp = onCharInput(char, nowMillis)
                    return mergePushedWithFollowUp(prefix, followUp)
                }
                val nextSnippet = currentRawCode + char
                // Previews the candidates for the extended code before accepting the key.
                val immediate = CandidateMerger.mergeCandidates(
                    nextSnippet,
                    emptyList(),
                    normalizedSnippets,
                    lastCommittedText,
                    nowMillis,
                    true,
                )
                val hasContinuation = CandidateMerger.hasCustomSnippetContinuation(nextSnippet, normalizedSnippets)
                // 唯一匹配且无更长续码时立即上屏
                if (immediate.size == 1 && !hasContinuation) {
                    val text = immediate[0].text
                    clear()
                    lastCommittedText = text
                    return EngineResult.Commit(text, false)
                }
                // 无匹配且无续码可等待：上屏当前内容，本键交给新一轮输入
                if (immediate.isEmpty() && !hasContinuation) {
                    // A lone ";" followed by an unmatched letter discards both the semicolon and
                    // the letter.
                    if (currentRawCode == ";") {
                        clear()
                        return EngineResult.Consumed
                    }
                    val prefix = flush()
                    val followUp = onCharInput(char, nowMillis)
                    return mergePushedWithFollowUp(prefix, followUp)
                }
                currentRawCode = nextSnippet
                syncState(nowMillis)
                return EngineResult.Consumed
            }
            // 其它字符：上屏首选候选 + 当前键本身
            val committed = flush() + char
            if (committed.isNotBlank()) lastCommittedText = committed
            return EngineResult.Commit(committed, false)
        }

        // 普通字母、音节分隔符与双拼 ; 键交给 librime
        if (char in 'a'..'z' ||
            char == '\'' && currentRawCode.isNotEmpty() ||
            isDoublePinyinSemicolon
        ) {
            if (currentRawCode.length >= MAX_RIME_INPUT_LENGTH) return EngineResult.Consumed
            currentRawCode += char
            rimeBridge.processKey(char.code, 0)
            // librime 已直接上屏且没有剩余输入时，按上屏处理
            val rimeCommit = rimeBridge.commit
            // Treats the key as a commit only when librime committed text and left no raw input
            // behind.
            if (!rimeCommit.isNullOrEmpty() &&
                rimeBridge.getContext(currentMaxCandidates).rawInput.isEmpty()
            ) {
                clear()
                lastCommittedText = rimeCommit
                return EngineResult.Commit(rimeCommit, false)
            }
            syncState(nowMillis)
            return EngineResult.Consumed
        }

        // 其它字符（数字符号等）→ flush + 字符直接上屏
        val committed = flush() + char
        if (committed.isNotBlank()) lastCommittedText = committed
        return EngineResult.Commit(committed, false)
    }

    private fun onBackspace(nowMillis: Long): EngineResult {
        // With nothing composing, the host handles backspace.
        if (currentRawCode.isEmpty() && t9PendingCommittedPrefix.isEmpty()) {
            return EngineResult.PassThrough
        }
        if (isT9Mode) return onT9Backspace(nowMillis)
        // ; 与 / 模式不经过 librime，直接删末字符并重算候选。
        if (currentRawCode.startsWith(";") || currentRawCode.startsWith("/")) {
            currentRawCode = currentRawCode.dropLast(1)
            if (currentRawCode.isEmpty()) {
                clear()
            } else {
                syncState(nowMillis)
            }
            return EngineResult.Consumed
        }
        // 交给 librime 退格，取回剩余原始输入。
        rimeBridge.processKey(0xff08, 0)
        val ctx = rimeBridge.getContext(currentMaxCandidates)
        val rawInput = ctx.rawInput
        // If librime reports no raw input, the local code is shortened by one character instead;
        // composition ends only when both raw code and preedit are empty.
        val nextRaw = if (rawInput.isEmpty()) currentRawCode.dropLast(1) else rawInput
        if (nextRaw.isEmpty() && ctx.preedit.isEmpty()) {
            clear()
        } else {
            currentRawCode = nextRaw
            syncState(nowMillis)
        }
        return EngineResult.Consumed
    }

    private fun onT9Backspace(nowMillis: Long): EngineResult {
        if (currentRawCode.isEmpty()) {
            // 只剩已确认前缀时逐字删除。
            if (t9PendingCommittedPrefix.isNotEmpty()) {
                // The confirmed prefix is already converted text, so it is deleted one character
                // at a time without librime.
                t9PendingCommittedPrefix = t9PendingCommittedPrefix.dropLast(1)
                if (t9PendingCommittedPrefix.isEmpty()) clear() else syncState(nowMillis)
                return EngineResult.Consumed
            }
            return EngineResult.PassThrough
        }
        val ctx = rimeBridge.getContext(currentMaxCandidates)
        val (committedPrefix, _) = T9PinyinHelper.splitRimePreedit(ctx.preedit)
        // 连打已确认一段后，确保退格删 Rime 输入而非已确认段
        if (committedPrefix.isNotEmpty()) {
            rimeBridge.processKey(0xff08, 0)
            val nextCtx = rimeBridge.getContext(currentMaxCandidates)
            val nextRaw = nextCtx.rawInput.ifEmpty { currentRawCode }
            currentRawCode = nextRaw
            syncState(nowMillis)
            return EngineResult.Consumed
        }
        var nextRaw = currentRawCode.trimEnd(*charArrayOf())
        // 优先按锁定记录把整段还原为数字
        if (t9LockedSegments.isNotEmpty() && nextRaw.isNotEmpty() && nextRaw.last() in 'a'..'z') {
            val (lockedRime, lockedDigits) = t9LockedSegments.last()
            if (nextRaw.endsWith(lockedRime)) {
                t9LockedSegments.removeLast()
                nextRaw = nextRaw.dropLast(lockedRime.length) + lockedDigits
                currentRawCode = nextRaw
                rimeBridge.clearComposition()
                rimeBridge.processKeyText(nextRaw)
                syncState(nowMillis)
                return EngineResult.Consumed
            }
        }
        rimeBridge.processKey(0xff08, 0)
        var nextCtx = rimeBridge.getContext(currentMaxCandidates)
        var bridgeRaw = nextCtx.rawInput
        if (bridgeRaw.isEmpty()) {
            bridgeRaw = currentRawCode.dropLast(1)
        }
        // A separator left dangling after a locked syllable is removed with a second backspace, so
        // one press does not leave only a separator deleted.
        if (bridgeRaw.endsWith("'") && t9LockedSegments.isNotEmpty()) {
            rimeBridge.processKey(0xff08, 0)
            nextCtx = rimeBridge.getContext(currentMaxCandidates)
            val retriedRaw = nextCtx.rawInput
            bridgeRaw = if (retriedRaw.isEmpty()) bridgeRaw.dropLast(1) else retriedRaw
        }
        if (bridgeRaw.isEmpty() && nextCtx.preedit.isEmpty()) {
            // Empty input with a confirmed prefix still pending keeps composing so the prefix
            // stays visible.
            if (t9PendingCommittedPrefix.isNotEmpty()) {
                currentRawCode = ""
                syncState(nowMillis)
            } else {
                clear()
            }
            return EngineResult.Consumed
        }
        currentRawCode = bridgeRaw
        syncState(nowMillis)
        return EngineResult.Consumed
    }

    private fun onSpace(): EngineResult {
        // 空格仅作用于输入流：空输入透传由 IME 直接发送；输入态上屏首选。
        if (currentRawCode.isEmpty() && t9PendingCommittedPrefix.isEmpty()) {
            // Without composition the host inserts the space itself.
            return EngineResult.PassThrough
        }
        // A lone "/" commits the slash itself rather than a command candidate.
        if (currentRawCode == "/") {
            clear()
            lastCommittedText = "/"
            return EngineResult.Commit("/", false)
        }
        // Space confirms the first merged candidate, which may be a snippet placed before
        // librime's results.
        if (_state.value.candidates.isNotEmpty()) {
            return select(0)
        }
        if (t9PendingCommittedPrefix.isNotEmpty()) {
            return EngineResult.Commit(flush(), false)
        }
        // Composition that produced no candidates is discarded.
        clear()
        return EngineResult.Consumed
    }

    private fun onEnter(): EngineResult {
        // 有输入时上屏原始输入（T9 上屏组字结果）；空输入透传。
        if (currentRawCode.isEmpty() && t9PendingCommittedPrefix.isEmpty()) {
            return EngineResult.PassThrough
        }
        // T9 commits the converted result, while other schemes commit the raw letters exactly as
        // typed, for example "nihao".
        if (isT9Mode) {
            val raw = flush()
            if (raw.isNotEmpty()) return EngineResult.Commit(raw, false)
            return EngineResult.Consumed
        }
        val raw = currentRawCode
        clear()
        lastCommittedText = raw
        return EngineResult.Commit(raw, false)
    }

    private fun onCommaOrPeriod(
        isComma: Boolean,
        commaPeriodQuickSelect: Boolean,
    ): EngineResult {
        val punctuation = if (isComma) "" else ""
        // 无输入态符号上屏；输入态按配置以逗号选第二候选、句号选第三候选，否则先上屏候选再上屏符号
        if (currentRawCode.isEmpty()) {
            lastCommittedText = punctuation
            return EngineResult.Commit(punctuation, false)
        }
        val cands = _state.value.candidates
        // Composing with no candidates drops the composition and commits nothing.
        if (cands.isEmpty()) {
            clear()
            return EngineResult.Consumed
        }
        // With quick select on, comma picks the second candidate and period the third, if they
        // exist; otherwise both fall back to committing the first candidate followed by the
        // punctuation.
        if (commaPeriodQuickSelect) {
            if (isComma && cands.size >= 2) return select(1)
            if (!isComma && cands.size >= 3) return select(2)
        }
        val committed = flush() + punctuation
        lastCommittedText = committed
        return EngineResult.Commit(committed, false)
    }

    /**
     * 把先行上屏的 [pushed] 与后续按键结果 [follow] 合并为一次提交。
     */
    private fun mergePushedWithFollowUp(
        pushed: String,
        follow: EngineResult,
    ): EngineResult = when (follow) {
        is EngineResult.Commit -> EngineResult.Commit(pushed + follow.text, follow.remainComposing)
        else -> if (pushed.isNotEmpty()) EngineResult.Commit(pushed, isComposing) else EngineResult.Consumed
    }



    // Has three branches: T9 reads the bridge context and derives syllable hints, ";" and "/"
    // modes build candidates locally, and other schemes merge librime candidates with snippets.
    fun syncState(nowMillis: Long = System.currentTimeMillis()) {
        if (currentRawCode.isEmpty() && t9PendingCommittedPrefix.isEmpty()) {
            _state.value = EngineState()
            return
        }

        if (isT9Mode) {
            // With only a confirmed prefix left there is no librime input to query, so an empty
            // snapshot is used.
            val bridgeCtx = if (currentRawCode.isNotEmpty()) {
                rimeBridge.getContext(currentMaxCandidates)
            } else {
                com.elsalin.rime.RimeContextSnapshot()
            }
            val comment = bridgeCtx.candidates.firstOrNull()?.comment.orEmpty()
            // When librime has nothing but a prefix is pending, the prefix is offered as the
            // single candidate so space or a selection can commit it.
            val t9Candidates = if (bridgeCtx.candidates.isNotEmpty()) {
                bridgeCtx.candidates.map { c ->
                    com.elsalin.ime.ime.flypy.FlypyCandidate(text = c.text, codeHint = "")
                }
            } else if (t9PendingCommittedPrefix.isNotEmpty()) {
                listOf(
                    com.elsalin.ime.ime.flypy.FlypyCandidate(
                        text = t9PendingCommittedPrefix,
                        codeHint = "",
                    ),
                )
            } else {
                emptyList()
            }
            val formattedPreedit = T9PinyinHelper.formatT9Preedit(
                preedit = bridgeCtx.preedit.ifEmpty { currentRawCode },
                comment = comment,
                committedPrefix = t9PendingCommittedPrefix,
            )
            val t9Preedit = formattedPreedit.ifEmpty { currentRawCode }
            // 拆出已确认段与未确认段，取未确认段中首个数字起的全部数字。
            val rimePreedit = bridgeCtx.preedit.ifEmpty { currentRawCode }
            // Only the digits from the first 2 to 9 in the pending part feed syllable matching.
            val (rimeCommitted, rimePending) = T9PinyinHelper.splitRimePreedit(rimePreedit)
            val pendingRime = rimePending.replace(" ", "")
            val firstDigit = pendingRime.indexOfFirst { it in '2'..'9' }
            val trailDigits = if (firstDigit >= 0) {
                pendingRime.substring(firstDigit).filter { it in '2'..'9' }
            } else {
                ""
            }
            // 数字前已确定的字母音节数，用来定位对应的规范拼音。
            var settledSyllableCount = 0
            if (rimeCommitted.isEmpty() && firstDigit > 0) {
                val beforeTrail = pendingRime.substring(0, firstDigit)
                for (segment in beforeTrail.split(*charArrayOf())) {
                    if (segment.any { it in 'a'..'z' }) settledSyllableCount++
                }
            }
            val canon = comment.trim().split(*charArrayOf()).filter { it.isNotBlank() }
            val trailCanon = canon.getOrNull(settledSyllableCount)
            // The trailing digits are matched against the canonical spelling taken from the first
            // candidate's comment, giving the syllables the user can lock next.
            val leadingSyllables = if (trailDigits.isNotEmpty()) {
                T9PinyinHelper.matchLeadingSyllables(trailDigits, trailCanon)
            } else {
                emptyList()
            }
            // rawCode falls back to the prefix when only the prefix is composing.
            val statePreedit = if (currentRawCode.isEmpty()) t9PendingCommittedPrefix else currentRawCode
            _state.value = EngineState(
                preedit = t9Preedit,
                rawCode = statePreedit,
                candidates = t9Candidates,
                hasMore = bridgeCtx.hasMore,
                isComposing = true,
                t9Syllables = leadingSyllables,
            )
            return
        }

        // The last argument is true only in ";" mode; librime gets no input in either mode.
        if (currentRawCode.startsWith(";") || currentRawCode.startsWith("/")) {
            val libraryCandidates = CandidateMerger.mergeCandidates(
                currentRawCode,
                emptyList(),
                normalizedSnippets,
                lastCommittedText,
                nowMillis,
                currentRawCode.startsWith(";"),
            )
            _state.value = EngineState(
                preedit = currentRawCode,
                rawCode = currentRawCode,
                candidates = libraryCandidates,
                hasMore = false,
                isComposing = true,
            )
            return
        }

        val bridgeCtx = rimeBridge.getContext(currentMaxCandidates)
        // librime comments become code hints, and the merger places snippet and command candidates
        // before these, matching the offset select subtracts.
        val filteredCandidates = bridgeCtx.candidates.map { c -> FlypyCandidate(text = c.text, codeHint = c.comment) }
        val displayCandidates = CandidateMerger.mergeCandidates(
            currentRawCode,
            filteredCandidates,
            normalizedSnippets,
            lastCommittedText,
            nowMillis,
            true
        )
        val formattedPreedit = bridgeCtx.preedit.ifEmpty { currentRawCode }
        _state.value = EngineState(
            preedit = formattedPreedit,
            rawCode = currentRawCode,
            candidates = displayCandidates,
            hasMore = bridgeCtx.hasMore,
            isComposing = true,
        )
    }

}
