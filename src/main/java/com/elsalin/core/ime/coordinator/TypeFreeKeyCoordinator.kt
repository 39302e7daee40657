/*
 * Routes each key of an input session through local input modes and a RIME session reached through
 * rimePort, and returns a CoordinatorKeyOutcome with a fresh UI snapshot. The key handlers check
 * the same order every time: symbol overlay first, then slash snippet mode, then the main code
 * buffer. In the code buffer, direct-command, reverse-split, natural-continuation, pinned and
 * extra user-word candidates are merged with RIME's own candidates. rawBuffer holds the code
 * itself; when the coordinator clears RIME's composition it sets a flag or a synthetic candidate
 * list and replays rawBuffer into RIME before later keys. snapshotUi and selectCandidate build
 * candidates through the same slot builders, so displayed indexes match selection indexes.
 */
package com.elsalin.core.ime.coordinator

import com.elsalin.core.ime.enhancer.DirectCommandEngine
import com.elsalin.core.ime.enhancer.NaturalContinuation
import com.elsalin.core.ime.enhancer.ReverseSplitEngine
import com.elsalin.core.ime.enhancer.ShadowDictManager
import com.elsalin.core.ime.enhancer.SplitResult
import com.elsalin.core.ime.enhancer.Utf8Safety
import com.elsalin.core.ime.overlay.OverlayStepResult
import com.elsalin.core.ime.overlay.OverlaySymbolController
import com.elsalin.core.ime.profile.SchemaArchetype
import com.elsalin.core.ime.profile.SchemaProfile

/**
 * Constructing the coordinator wires live providers into directCommandEngine. Unless
 * applyInitialIsolationOptions is false, it also pushes the profile's dictionary options into RIME
 * at once. A null shadowDictManager leaves an empty rule state, so nothing is ever pinned or
 * blocked. naturalContinuationLimit is clamped the same way as in the setter.
 */
class TypeFreeKeyCoordinator(
    var profile: SchemaProfile,
    private val rimePort: RimeCoreSessionPort,
    val overlayController: OverlaySymbolController = OverlaySymbolController(),
    var reverseSplitEngine: ReverseSplitEngine? = null,
    val directCommandEngine: DirectCommandEngine = DirectCommandEngine(),
    applyInitialIsolationOptions: Boolean = true,
    private val shadowDictManager: ShadowDictManager? = null,
    naturalContinuationEnabled: Boolean = true,
    naturalContinuationLimit: Int = 8,
    private var liveContinuationWordFrequencyLookup: ((String) -> Int)? = null,
) {
    /**
     * When true, every candidate source filters out text that is not a single character, and a
     * multi-character RIME auto-commit is held back instead of committed. A selected
     * TOGGLE_SINGLE_CHAR_MODE command flips this flag.
     */
    private var singleCharMode: Boolean = false
    /**
     * When non-null, the split result overrides every other candidate source in snapshotUi and
     * buildCandidateSlots, and its selections never go through RIME.
     */
    private var activeSplit: SplitResult? = null
    /**
     * The code typed in the main mode, where empty means not composing there. It can differ from
     * RIME's own composition whenever rimeClearedByCoordinator or syntheticRimeCandidatesOverride
     * is set.
     */
    private var rawBuffer: String = ""
    /**
     * Direct-command candidates always occupy the first slots. selectCandidate treats any index
     * below their size as a local commit.
     */
    private var activeDirectCandidates: List<EnhancedCandidate> = emptyList()
    // 当前是否处于斜杠代码片模式（“/”后续码存于 slashBuffer，不送入 RIME）。
    private var isSlashSnippetMode: Boolean = false
    // 单字母编码 a..z 的探测候选，作为 live 续选的基线
    private var liveSingleCharBaseline: List<List<String>>? = null
    // ORQ 日期偏移天数；0 表示今天。
    private var orqDateOffsetDays: Int = 0
    // 标记 RIME 组合是否已被本协调器主动清空（编码由 rawBuffer 保持）。
    private var rimeClearedByCoordinator: Boolean = false
    // 合成候选列表：清空 RIME 后由 onCharKey 设置；
    // snapshotUi 与 selectCandidate 在非空时以它代替 rimePort.currentFrame()。
    private var syntheticRimeCandidatesOverride: List<Pair<String, String>>? = null
    // 自然续选开关与数量上限（1..8）。
    private var naturalContinuationEnabled: Boolean = naturalContinuationEnabled
    /**
     * Out-of-range values are pulled into range, e.g. 0 becomes 1 and 20 becomes 8.
     */
    private var naturalContinuationLimit: Int = naturalContinuationLimit.coerceIn(1, 8)

    // live 探测续选结果缓存，按编码索引
    private val liveContinuationCache = HashMap<String, List<NaturalContinuation>>(64)

    // 斜杠代码片词条与当前“/”后续码
    private var slashSnippetEntries: List<SlashSnippetEntry> = emptyList()
    /**
     * Holds only ASCII letters, lowercased as they arrive.
     */
    private var slashBuffer: String = ""
    /**
     * Maps a code to extra words appended after RIME's candidates. Blocked words, and in
     * single-character mode multi-character words, are removed only at lookup time.
     */
    private var extraUserWordsByCode: Map<String, List<String>> = emptyMap()
    /**
     * Holds pinnedByCode and blockedWords. It is refreshed by reloadShadowRules, which also runs
     * on every profile change.
     */
    private var shadowRuleState: ShadowDictManager.ShadowRuleState =
        shadowDictManager?.loadRules() ?: ShadowDictManager.ShadowRuleState()

    /**
     * The providers are lambdas that read the fields on each call. Later changes to the var
     * profile or to singleCharMode therefore reach the engine without rebinding.
     */
    init {
        directCommandEngine.boundSchemaIdProvider = { profile.schemaId }
        directCommandEngine.boundSingleCharModeProvider = { singleCharMode }
        if (applyInitialIsolationOptions) {
            applyProfileIsolationOptions()
        }

    }

    fun getSingleCharMode(): Boolean = singleCharMode

    /**
     * Changing the mode does not reset the composition. The new filter applies the next time
     * candidates are built.
     */
    fun setSingleCharModeEnabled(enabled: Boolean) {
        singleCharMode = enabled
    }

    fun getNaturalContinuationEnabled(): Boolean = naturalContinuationEnabled

    fun setNaturalContinuationEnabled(enabled: Boolean) {
        naturalContinuationEnabled = enabled
    }

    fun getNaturalContinuationLimit(): Int = naturalContinuationLimit

    fun getOrqDateOffsetDays(): Int = orqDateOffsetDays

    fun setNaturalContinuationLimit(limit: Int) {
        naturalContinuationLimit = limit.coerceIn(1, 8)
    }

    /**
     * Passed to the overlay controller on every overlay step. It is only ever overwritten with
     * non-empty text.
     */
    var lastCommittedPreview: String = ""
        private set

    /** 词频查询，供 live 探测续选排序使用；变更时清空续选缓存 */
    fun setLiveContinuationWordFrequencyLookup(lookup: ((String) -> Int)?) {
        // The comparison is by reference. Passing the same lambda instance keeps the cache, while
        // a new but equivalent lambda still clears it.
        if (liveContinuationWordFrequencyLookup !== lookup) {
            liveContinuationWordFrequencyLookup = lookup
            liveContinuationCache.clear()
        }
    }

    /**
     * The order of steps matters. Caches built from the old schema are dropped before the profile
     * changes, rules are reloaded before reset clears the composition, and the new profile's RIME
     * options are applied last.
     */
    fun updateProfile(newProfile: SchemaProfile) {
        // 方案切换时清除 live 缓存
        liveContinuationCache.clear()
        liveSingleCharBaseline = null
        profile = newProfile
        reloadShadowRules()
        reset()
        applyProfileIsolationOptions()

    }

    fun updateExtraUserWordsByCode(wordsByCode: Map<String, List<String>>) {
        extraUserWordsByCode = wordsByCode
    }

    /** 注入斜杠代码片词条：编码去空白与前缀分隔符并转小写，空编码或空内容的词条丢弃 */
    fun updateSlashSnippets(entries: List<SlashSnippetEntry>) {
        // Normalisation works like this: a code of " ;Sig " becomes "sig", and "//ab" becomes "ab"
        // because trimStart removes any run of those prefix characters. A code of just "/"
        // normalises to empty, so that entry is dropped. Titles are trimmed, while content is kept
        // exactly.
        slashSnippetEntries = entries.mapNotNull { entry ->
            val key = entry.code.trim().trimStart('/', ';', '；').lowercase()
            if (key.isEmpty() || entry.content.isEmpty()) {
                null
            } else {
                SlashSnippetEntry(
                    code = key,
                    title = entry.title.trim(),
                    content = entry.content
                )
            }
        }
    }

    @JvmOverloads
    fun adjustOrqDateOffset(deltaDays: Int, nowMillis: Long = System.currentTimeMillis()): CoordinatorUiSnapshot {
        // Outside an "orq" buffer with direct commands enabled on the "flypy" schema id, the
        // offset is left untouched and only a plain snapshot is returned.
        if (rawBuffer != "orq" || !profile.directCommandsEnabled || profile.schemaId != "flypy") {
            return snapshotUi(nowMillis)
        }
        // The offset is clamped, e.g. 3650 plus 5 stays at 3650, and 0 minus 1 gives -1.
        orqDateOffsetDays = (orqDateOffsetDays + deltaDays).coerceIn(-MAX_ORQ_OFFSET_DAYS, MAX_ORQ_OFFSET_DAYS)
        activeDirectCandidates = directCommandEngine.evaluate(
            code = rawBuffer,
            nowMillis = nowMillis,
            enabled = profile.directCommandsEnabled,
            dateOffsetDays = orqDateOffsetDays
        )
        // Passes a frame built from the buffer, so the snapshot does not query RIME, whose
        // composition was cleared for the direct command.
        return snapshotUi(nowMillis, RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer))
    }

    /** 刷新置顶/屏蔽规则缓存 */
    fun reloadShadowRules() {
        shadowRuleState = shadowDictManager?.loadRules() ?: ShadowDictManager.ShadowRuleState()
    }

    /** 当前编码下的置顶词（按置顶顺序）。 */
    fun currentPinnedWordsForBuffer(): List<String> {
        if (rawBuffer.isEmpty()) return emptyList()
        // Returns the pins for the exact current code as stored. Unlike applyShadowPinning, it
        // applies no blocked-word or single-character filter here.
        val pinned = shadowRuleState.pinnedByCode[rawBuffer].orEmpty()
        return pinned
    }

    /** 记录上一个已提交文本，供符号浮层使用；空串不覆盖。 */
    fun recordCommittedPreview(text: String) {
        if (text.isNotEmpty()) lastCommittedPreview = text
    }

    private fun applyProfileIsolationOptions() {
        // Sets three RIME options together, by their names as given. Locking turns off the user
        // dictionary, fixes the candidate order and enables _incognito; unlocking reverses all
        // three.
        if (profile.lockNaturalOrder) {
            rimePort.setOption("enable_user_dict", false)
            rimePort.setOption("fixed_candidate_order", true)
            rimePort.setOption("_incognito", true)
        } else {
            rimePort.setOption("enable_user_dict", true)
            rimePort.setOption("fixed_candidate_order", false)
            rimePort.setOption("_incognito", false)
        }
    }

    fun isComposing(): Boolean {
        // True in any of the three modes, including slash mode with an empty slashBuffer right
        // after "/".
        return overlayController.isActive || isSlashSnippetMode || rawBuffer.isNotEmpty()
    }

    /**
     * Clears all composition state in every mode, then clears RIME's composition last.
     * singleCharMode, the caches, shadow rules and lastCommittedPreview survive a reset.
     */
    fun reset() {
        overlayController.reset()
        rawBuffer = ""
        activeSplit = null
        activeDirectCandidates = emptyList()
        syntheticRimeCandidatesOverride = null
        rimeClearedByCoordinator = false
        isSlashSnippetMode = false
        slashBuffer = ""
        setOrqDateOffsetDays(0)
        rimePort.clearComposition()
    }

    fun setOrqDateOffsetDays(value: Int) {
        // Every write to the offset goes through this clamp to ±MAX_ORQ_OFFSET_DAYS.
        orqDateOffsetDays = value.coerceIn(-MAX_ORQ_OFFSET_DAYS, MAX_ORQ_OFFSET_DAYS)
    }

    fun onCharKey(ch: Char, nowMillis: Long = System.currentTimeMillis()): CoordinatorKeyOutcome {
        // The option is read once per key and passed to the overlay, the slash handler and
        // mapPunctuation, so all three agree on ASCII or full-width output.
        val asciiPunct = rimePort.getOption("ascii_punct")

        if (overlayController.isActive) {
            return handleOverlayStep(overlayController.onChar(ch, asciiPunct, lastCommittedPreview), nowMillis)
        }

        // 处于斜杠代码片模式时，由斜杠状态机接管输入（后续码不送入 RIME）
        if (isSlashSnippetMode) {
            return handleSlashSnippetChar(ch, asciiPunct, nowMillis)
        }

        // The overlay guide key and the slash prefix only start a mode on an empty buffer.
        // Mid-code, the same keys fall through to the code or punctuation handling below.
        if (rawBuffer.isEmpty()) {
            // 空输入时先检查符号浮层引导键
            if (profile.overlayEnabled && isOverlayGuideTrigger(ch)) {
                overlayController.enter()
                return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            }
            // 仅当 '/' 不是本方案码元时才作为代码片前缀接管。
            if (ch == '/' && !profile.isCodeAlphabetChar('/')) {
                isSlashSnippetMode = true
                slashBuffer = ""
                return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            }
        }

        // buffer 非空且 ';' 不是本方案码元时，';' 作为选择键：
        // 开启时选第二候选，只有一个候选时选首选。
        if (rawBuffer.isNotEmpty() && (ch == ';' || ch == '；') && !profile.isCodeAlphabetChar(';')) {
            // The snapshot builds candidates the same way selectCandidate does, so index 1 here is
            // the second visible candidate. With two or more candidates and the flag off, or with
            // none, control falls through and commits the top candidate followed by "；".
            val candidates = snapshotUi(nowMillis).candidates
            if (profile.semicolonSelectsSecond && candidates.size >= 2) {
                return selectCandidate(1, nowMillis)
            }
            if (candidates.size == 1) {
                return selectCandidate(0, nowMillis)
            }
        }

        // A backtick is accepted as code even when it is not in the schema alphabet. Buffers
        // containing it skip direct commands and the full-code top commit, and they get the
        // REVERSE_LOOKUP badge.
        val codeChar = profile.isCodeAlphabetChar(ch)
        if (!codeChar && ch != '`') {
            if (rawBuffer.isEmpty()) {
                val symbol = mapPunctuation(ch, asciiPunct)
                recordCommittedPreview(symbol)
                return CoordinatorKeyOutcome.Commit(
                    action = CommitAction.PlainText(symbol),
                    ui = snapshotUi(nowMillis),
                    feedToAutoLearn = false
                )
            }
            // The top candidate is captured before reset, which clears the buffer and RIME. For
            // buffer "ab" with top candidate X, typing ',' with asciiPunct off yields
            // Composite[X's action, "，"]. With no candidates, the code is dropped and only the
            // symbol is committed.
            val topCandidate = snapshotUi(nowMillis).candidates.firstOrNull()
            val symbol = mapPunctuation(ch, asciiPunct)
            reset()
            return CoordinatorKeyOutcome.Commit(
                action = if (topCandidate != null) {
                    CommitAction.Composite(listOf(topCandidate.action, CommitAction.PlainText(symbol)))
                } else {
                    CommitAction.PlainText(symbol)
                },
                ui = snapshotUi(nowMillis),
                feedToAutoLearn = profile.allowAutoLearn
            )
        }

        // 满码顶屏：buffer 已达最大码长且方案开启时，首选上屏后以当前键重开编码
        // （扩展守护前缀与含 ` 的编码除外）。
        if (profile.fifthKeyTopCommit
            && profile.maxCodeLength > 0
            && rawBuffer.length >= profile.maxCodeLength
            && !isExtendedGuardBuffer(rawBuffer)
            && !rawBuffer.contains('`')
        ) {
            // Example with maxCodeLength 4: when the buffer is "abcd" and 'e' is typed, the top
            // candidate is captured and the state reset. onCharKey('e') then runs on an empty
            // buffer, so this branch cannot match again and the recursion is one level deep.
            val topCandidate = snapshotUi(nowMillis).candidates.firstOrNull()
            reset()
            topCandidate?.let { recordCommittedPreview(it.commitText) }
            val frameResult = onCharKey(ch, nowMillis)
            if (topCandidate != null) {
                // The outcome of the new key is folded into one commit. A Commit becomes a
                // composite, top candidate first. Consumed means a new code started, so the top
                // candidate is committed with the new UI. PassThrough commits the top candidate
                // with a fresh snapshot.
                return when (frameResult) {
                    is CoordinatorKeyOutcome.Commit -> CoordinatorKeyOutcome.Commit(
                        action = CommitAction.Composite(listOf(topCandidate.action, frameResult.action)),
                        ui = frameResult.ui,
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                    is CoordinatorKeyOutcome.Consumed -> CoordinatorKeyOutcome.Commit(
                        action = topCandidate.action,
                        ui = frameResult.ui,
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                    CoordinatorKeyOutcome.PassThrough -> CoordinatorKeyOutcome.Commit(
                        action = topCandidate.action,
                        ui = snapshotUi(nowMillis),
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                }
            }
            // With no top candidate the old code is discarded silently, and the new key's outcome
            // is returned unchanged.
            return frameResult
        }

        // 直观码本地通道：方案开启且新编码命中 DirectCommandEngine 时，
        // 直接在本地给出候选，不送入 RIME。
        if (rawBuffer == "orq") {
            // Typing past "orq" moves to another code, so the date offset goes back to 0 before
            // the next code is evaluated.
            setOrqDateOffsetDays(0)
        }
        val nextCode = rawBuffer + ch
        // "ouj" is excluded from this early local path, so it is always sent to RIME first. Its
        // direct candidates can still be evaluated after RIME answers, further below.
        if (profile.directCommandsEnabled && !nextCode.contains('`') && nextCode != "ouj") {
            val nextDirectCandidates = directCommandEngine.evaluate(
                code = nextCode,
                nowMillis = nowMillis,
                enabled = true,
                dateOffsetDays = if (nextCode == "orq") orqDateOffsetDays else 0
            )
            if (nextDirectCandidates.isNotEmpty()) {
                rawBuffer = nextCode
                activeSplit = null
                activeDirectCandidates = nextDirectCandidates
                // Clearing RIME keeps it from holding a composition of its own alongside the
                // locally shown code. The flag tells the next key to replay rawBuffer first.
                rimePort.clearComposition()
                rimeClearedByCoordinator = true
                return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, RimeDecodeFrame(rawBuffer, rawBuffer)))
            }
        }
        // Rebuilds RIME's composition from rawBuffer so the new character lands on the right code.
        // For example, after a local "orq", typing 'x' with no direct hit sends o, r, q, then x.
        if (rimeClearedByCoordinator || syntheticRimeCandidatesOverride != null) {
            // RIME 组合此前被清空或由合成帧代替：先把已有 buffer 重放进 RIME。
            rimePort.clearComposition()
            for (c in rawBuffer) {
                rimePort.sendChar(c)
            }
        }
        // RIME now holds the buffer again, so both markers are dropped. The branches below may set
        // them anew for the new code.
        rimeClearedByCoordinator = false
        syntheticRimeCandidatesOverride = null
        val nextBuffer = rawBuffer + ch
        // Computed before RIME sees the key. It is true when the new code has a pinned word that
        // survives blocking and the single-character filter, or has a valid extra user word.
        val hasShadowWinners = shadowRuleState.pinnedByCode[nextBuffer].orEmpty().any {
            it !in shadowRuleState.blockedWords && (!singleCharMode || Utf8Safety.isSingleCharacter(it))
        } || lookupValidExtraUserWords(nextBuffer).isNotEmpty()
        var frame = rimePort.sendChar(ch)

        // 新编码有置顶词或额外用户词、而 RIME 未保持该编码时，
        // 清空 RIME 并以合成帧保留编码。
        val autoCommittedBeforePin = frame.autoCommittedText
        // RIME committed text on its own and emptied its input.
        val rimeAutoCommitVirtual = frame.rawInput.isEmpty() &&
            !autoCommittedBeforePin.isNullOrEmpty()
        // The new code has something to show, but RIME is no longer holding that code, e.g.
        // because it auto-committed.
        val pinnedVirtualTop = hasShadowWinners && frame.rawInput != nextBuffer

        // 第 4 码落入且 RIME 既未自动上屏也未保持该编码时，若反查拆分可命中则接管。
        val codeAfterWouldSplit = frame.autoCommittedText.isNullOrEmpty() &&
            frame.rawInput != nextBuffer &&
            rawBuffer.length == 3 &&
            nextBuffer.length == 4 &&
            profile.reverseSplitEnabled &&
            !isExtendedGuardBuffer(nextBuffer) &&
            reverseSplitEngine?.tryReverseSplit(
                nextBuffer,
                false,
                profile,
                singleCharMode,
                false
            ) != null
        // Pins take precedence over the split check. Text RIME tried to auto-commit is kept as a
        // synthetic candidate instead of going on screen, and the code stays in rawBuffer.
        if (pinnedVirtualTop) {
            rimePort.clearComposition()
            rimeClearedByCoordinator = true
            val shadowCandidates = if (rimeAutoCommitVirtual) {
                listOf(frame.autoCommittedText!! to "")
            } else {
                emptyList()
            }
            syntheticRimeCandidatesOverride = shadowCandidates
            frame = RimeDecodeFrame(rawInput = nextBuffer, preedit = nextBuffer, candidates = shadowCandidates)
        } else if (codeAfterWouldSplit) {
            // The empty synthetic frame keeps the fourth letter as code. activeSplit is computed
            // further below and fills the candidates. The probe above passes false for the two
            // flags that later calls fill from RIME and direct candidates.
            rimePort.clearComposition()
            rimeClearedByCoordinator = true
            syntheticRimeCandidatesOverride = emptyList()
            frame = RimeDecodeFrame(rawInput = nextBuffer, preedit = nextBuffer, candidates = emptyList())
        } else {
            // RIME 自动上屏处理。
            val autoCommitted = frame.autoCommittedText
            // Only reached when neither pins nor the split path took over.
            if (!autoCommitted.isNullOrEmpty()) {
                // 新编码命中 DirectCommandEngine 时，抑制 RIME 自动上屏，
                // 自动上屏的文本保留为合成候选。
                val directCandidates = if (
                    profile.directCommandsEnabled &&
                    !nextBuffer.contains('`')
                ) {
                    // Evaluated on the full new code, since RIME's auto-commit may have consumed
                    // part of it.
                    directCommandEngine.evaluate(
                        code = nextBuffer,
                        nowMillis = nowMillis,
                        enabled = true,
                        dateOffsetDays = if (nextBuffer == "orq") orqDateOffsetDays else 0
                    )
                } else emptyList()

                // A direct hit cancels the auto-commit. RIME's text becomes a synthetic candidate,
                // listed after the direct ones because buildCandidateSlots puts direct slots
                // first.
                if (directCandidates.isNotEmpty()) {
                    rimePort.clearComposition()
                    rimeClearedByCoordinator = true
                    syntheticRimeCandidatesOverride = listOf(autoCommitted to "")
                    frame = RimeDecodeFrame(
                        rawInput = nextBuffer,
                        preedit = nextBuffer,
                        candidates = listOf(autoCommitted to "")
                    )
                } else {
                    // 单字模式下多字的自动上屏被拦下，改为保留编码；否则直接上屏。
                    if (singleCharMode && !Utf8Safety.isSingleCharacter(autoCommitted)) {
                        // The multi-character text RIME tried to commit is discarded, and the
                        // typed code is kept with an empty candidate list.
                        rimePort.clearComposition()
                        rimeClearedByCoordinator = true
                        syntheticRimeCandidatesOverride = emptyList()
                        frame = RimeDecodeFrame(rawInput = nextBuffer, preedit = nextBuffer, candidates = emptyList())
                    } else {
                    // rawBuffer follows whatever RIME kept after committing, which may be empty or
                    // a code RIME already started.
                    this.rawBuffer = frame.rawInput
                    if (rawBuffer != "orq") setOrqDateOffsetDays(0)
                    activeSplit = null
                    // Any leftover code gets its own direct-command evaluation, so a remainder
                    // that forms a direct code shows those candidates right away.
                    activeDirectCandidates = if (rawBuffer.isNotEmpty()) {
                        directCommandEngine.evaluate(
                            code = rawBuffer,
                            nowMillis = nowMillis,
                            enabled = profile.directCommandsEnabled,
                            dateOffsetDays = if (rawBuffer == "orq") orqDateOffsetDays else 0
                        )
                    } else emptyList()
                    recordCommittedPreview(autoCommitted)
                    // fromRimeNative marks the text as already committed by RIME rather than
                    // chosen locally.
                    return CoordinatorKeyOutcome.Commit(
                        action = CommitAction.PlainText(autoCommitted, fromRimeNative = true),
                        ui = snapshotUi(nowMillis, frame),
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                    }
                }
            }
        }

        // If RIME reports empty input without an auto-commit, nextBuffer is kept so the typed code
        // stays visible instead of vanishing.
        this.rawBuffer = frame.rawInput.ifEmpty { nextBuffer }
        if (rawBuffer != "orq") setOrqDateOffsetDays(0)
        // A direct-command hit on the final code wins outright and skips reverse split and the
        // full-code auto-commit.
        activeDirectCandidates = directCommandEngine.evaluate(
            code = rawBuffer,
            nowMillis = nowMillis,
            enabled = profile.directCommandsEnabled,
            dateOffsetDays = if (rawBuffer == "orq") orqDateOffsetDays else 0
        )
        if (activeDirectCandidates.isNotEmpty()) {
            activeSplit = null
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, frame))
        }
        // Exact means a candidate whose comment is not a completion hint. A frame with only
        // completion candidates counts as no exact match, which lets continuations appear.
        val hasExactRimeMatch = frame.candidates.any { !isCompletionComment(it.second) }
        val filteredRimeCandidates = filterRimeCandidates(frame.candidates)
        val naturalContinuations = findValidNaturalContinuations(rawBuffer, hasExactRimeMatch)
        // Reverse split is tried only when neither natural continuations nor extra user words
        // exist for the code.
        activeSplit =
            if (naturalContinuations.isEmpty() &&
                lookupValidExtraUserWords(rawBuffer).isEmpty()
            ) {
                reverseSplitEngine?.tryReverseSplit(
                    rawBuffer,
                    filteredRimeCandidates.isNotEmpty(),
                    profile,
                    singleCharMode,
                    activeDirectCandidates.isNotEmpty()
                )
            } else null

        // 满码唯一候选自动上屏：编码达到最大码长且方案开启时，仅在候选唯一时上屏。
        if (profile.autoCommitUniqueFull
            && profile.maxCodeLength > 0
            && rawBuffer.length == profile.maxCodeLength
            && !isExtendedGuardBuffer(rawBuffer)
            && activeDirectCandidates.isEmpty()
        ) {
            // A split that yields exactly one slot after blocking and pinning is committed. For
            // example, a 4-letter code at maxCodeLength 4 with one split candidate goes on screen
            // at once.
            val split = activeSplit
            if (split != null) {
                // 反查候选：仅当唯一候选时自动上屏，不参与自动学习
                val slots = buildSplitCandidateSlots(split)
                if (slots.size == 1) {
                    val commitText = slots[0].candidate.commitText
                    recordCommittedPreview(commitText)
                    reset()
                    return CoordinatorKeyOutcome.Commit(
                        action = CommitAction.PlainText(commitText, false),
                        ui = snapshotUi(nowMillis),
                        feedToAutoLearn = false
                    )
                }
            } else if (naturalContinuations.isEmpty()) {
                // Builds the same slots that would be shown, so uniqueness is judged on the
                // visible list after filtering, dedupe and pinning.
                val slots = buildRegularCandidateSlots(frame)
                val hasExactRime = frame.candidates.any {
                    !isCompletionComment(it.second)
                }
                // A lone completion-only candidate, e.g. one whose comment starts with "~",
                // therefore stays on screen instead of being committed.
                val hasVisibleExactCode = hasExactRime ||
                    lookupValidExtraUserWords(rawBuffer).isNotEmpty() ||
                    currentPinnedWordsForBuffer().isNotEmpty()
                // 仅当存在精确编码命中时才自动上屏唯一候选。
                if (slots.size == 1 && hasVisibleExactCode) {
                    // The commit text is read before reset, because reset clears the buffer and
                    // state the slots came from.
                    val commitText = slots[0].candidate.commitText
                    recordCommittedPreview(commitText)
                    reset()
                    return CoordinatorKeyOutcome.Commit(
                        action = CommitAction.PlainText(commitText, false),
                        ui = snapshotUi(nowMillis),
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                }
            }
        }

        // No commit happened, so the snapshot reuses this frame rather than asking RIME again.
        return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, frame))
    }

    /** 斜杠代码片状态机。slashBuffer 是“/”后续码，命中候选以 [CommitAction.PlainText] 上屏。 */
    private fun handleSlashSnippetChar(
        ch: Char,
        asciiPunct: Boolean,
        nowMillis: Long
    ): CoordinatorKeyOutcome {
        // Typing "/" right after "/" leaves the mode and commits a single literal "/".
        if (ch == '/' && slashBuffer.isEmpty()) {
            reset()
            recordCommittedPreview("/")
            return CoordinatorKeyOutcome.Commit(
                action = CommitAction.PlainText("/", false),
                ui = snapshotUi(nowMillis),
                feedToAutoLearn = false
            )
        }
        // Only ASCII letters extend the snippet code; everything else goes to selection or the
        // punctuation path below.
        if (ch in 'a'..'z' || ch in 'A'..'Z') {
            slashBuffer += ch.lowercaseChar()
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
        }
        // Mirrors the main-mode semicolon rule on the snippet list. In cases it does not cover,
        // control reaches the punctuation path and commits the top snippet followed by "；".
        if ((ch == ';' || ch == '；') && slashBuffer.isNotEmpty()) {
            val slashCandidates = buildSlashSnippetCandidates(slashBuffer)
            if (profile.semicolonSelectsSecond && slashCandidates.size >= 2) {
                return selectCandidate(1, nowMillis)
            }
            if (slashCandidates.size == 1) {
                return selectCandidate(0, nowMillis)
            }
        }
        // 标点/符号：若 buffer 为空则输出字面量，否则先以首候选上屏内容再接标点。
        val symbol = mapPunctuation(ch, asciiPunct)
        // For example, "/" followed by ',' with asciiPunct off commits "/，".
        if (slashBuffer.isEmpty()) {
            val literal = "/$symbol"
            reset()
            recordCommittedPreview(literal)
            return CoordinatorKeyOutcome.Commit(
                action = CommitAction.PlainText(literal, false),
                ui = snapshotUi(nowMillis),
                feedToAutoLearn = false
            )
        }
        // Candidates are built before reset, which empties slashBuffer.
        val slashCandidates = buildSlashSnippetCandidates(slashBuffer)
        val topCandidate = slashCandidates.firstOrNull()
        reset()
        if (topCandidate != null) {
            recordCommittedPreview(topCandidate.commitText)
            return CoordinatorKeyOutcome.Commit(
                action = CommitAction.Composite(listOf(topCandidate.action, CommitAction.PlainText(symbol))),
                ui = snapshotUi(nowMillis),
                feedToAutoLearn = false
            )
        }
        // No snippet matches, so the typed code is dropped and only the symbol is committed.
        recordCommittedPreview(symbol)
        return CoordinatorKeyOutcome.Commit(
            action = CommitAction.PlainText(symbol),
            ui = snapshotUi(nowMillis),
            feedToAutoLearn = false
        )
    }

    /**
     * In slash mode, space picks the top snippet. In the main mode, it picks the top candidate.
     */
    fun onSpace(nowMillis: Long = System.currentTimeMillis()): CoordinatorKeyOutcome {
        if (overlayController.isActive) {
            return handleOverlayStep(overlayController.onSpace(lastCommittedPreview), nowMillis)
        }
        if (isSlashSnippetMode) {
            // A space right after a bare "/" commits the slash itself.
            if (slashBuffer.isEmpty()) {
                reset()
                recordCommittedPreview("/")
                return CoordinatorKeyOutcome.Commit(
                    action = CommitAction.PlainText("/", false),
                    ui = snapshotUi(nowMillis),
                    feedToAutoLearn = false
                )
            }
            val slashCandidates = buildSlashSnippetCandidates(slashBuffer)
            // An unmatched snippet code is discarded without committing anything.
            if (slashCandidates.isEmpty()) {
                reset()
                return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            }
            return selectCandidate(0, nowMillis)
        }
        // PassThrough leaves the space for the host to handle.
        if (rawBuffer.isEmpty()) return CoordinatorKeyOutcome.PassThrough
        val ui = snapshotUi(nowMillis)
        // An unmatched code is dropped and the space is swallowed.
        if (ui.candidates.isEmpty()) {
            reset()
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
        }
        return selectCandidate(0, nowMillis)
    }

    fun onEnter(nowMillis: Long = System.currentTimeMillis()): CoordinatorKeyOutcome {
        // Enter cancels the overlay without committing anything.
        if (overlayController.isActive) {
            overlayController.reset()
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
        }
        if (isSlashSnippetMode) {
            // Enter commits what was typed literally, e.g. "/sig", rather than a snippet.
            val literal = if (slashBuffer.isNotEmpty()) "/$slashBuffer" else "/"
            reset()
            recordCommittedPreview(literal)
            return CoordinatorKeyOutcome.Commit(
                action = CommitAction.PlainText(literal, false),
                ui = snapshotUi(nowMillis),
                feedToAutoLearn = false
            )
        }
        if (rawBuffer.isEmpty()) return CoordinatorKeyOutcome.PassThrough
        // Enter commits the raw code letters, e.g. "abc", never a candidate, and never feeds
        // auto-learning.
        val committed = rawBuffer
        reset()
        return CoordinatorKeyOutcome.Commit(
            action = CommitAction.PlainText(committed, false),
            ui = snapshotUi(nowMillis),
            feedToAutoLearn = false
        )
    }

    fun onBackspace(nowMillis: Long = System.currentTimeMillis()): CoordinatorKeyOutcome {
        // The overlay handles its own backspace and stays active or not as it decides.
        if (overlayController.isActive) {
            overlayController.onBackspace()
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
        }
        if (isSlashSnippetMode) {
            // Backspace on a bare "/" leaves slash mode.
            if (slashBuffer.isNotEmpty()) {
                slashBuffer = slashBuffer.dropLast(1)
            } else {
                reset()
            }
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
        }
        if (rawBuffer.isEmpty()) return CoordinatorKeyOutcome.PassThrough
        // ORQ 删码时日期偏移不留给下一轮 ORQ
        if (rawBuffer == "orq") setOrqDateOffsetDays(0)
        // RIME 组合已被清空、由合成帧代替或处于直观码时，RIME 中没有当前编码，
        // 不能直接 sendBackspace，改为本地删码后重放。
        val frame = if (syntheticRimeCandidatesOverride != null || rimeClearedByCoordinator ||
            activeDirectCandidates.isNotEmpty()) {
            // 清理过期清空状态
            syntheticRimeCandidatesOverride = null
            rimeClearedByCoordinator = false
            // RIME does not hold this code, so the last letter is removed locally. For buffer
            // "abc", "ab" is evaluated as a direct code first; if there is no hit, a and b are
            // replayed into RIME.
            val remaining = rawBuffer.dropLast(1)
            if (remaining.isEmpty()) {
                reset()
                return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            }
            rawBuffer = remaining
            val directCandidates = directCommandEngine.evaluate(
                code = remaining,
                nowMillis = nowMillis,
                enabled = profile.directCommandsEnabled,
                dateOffsetDays = if (remaining == "orq") orqDateOffsetDays else 0
            )
            // 删码后仍命中直观码则保持本地候选，否则清空直观码候选并重放进 RIME
            if (directCandidates.isNotEmpty()) {
                activeDirectCandidates = directCandidates
                // Marks RIME as empty again, so the next key replays the buffer before sending.
                rimeClearedByCoordinator = true
                val dcFrame = RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer)
                return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, dcFrame))
            }
            activeDirectCandidates = emptyList()
            // The last frame from the replay becomes the frame used for the rest of backspace
            // handling.
            replayBufferIntoRime(remaining)
        } else {
            // RIME holds the code, so it deletes natively and rawBuffer follows RIME's reported
            // input.
            val backFrame = rimePort.sendBackspace()
            rawBuffer = backFrame.rawInput
            backFrame
        }

        // Deleting the last letter ends the composition in every mode state.
        if (rawBuffer.isEmpty()) {
            reset()
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
        }
        // Candidate sources are re-derived for the shortened code.
        return finishBackspaceWithFrame(frame, nowMillis)
    }

    /**
     * 清空 RIME 后逐字重放 buf，返回最后一帧；buf 为空时返回仅含 buf 的帧。
     */
    private fun replayBufferIntoRime(buf: String): RimeDecodeFrame {
        // The starting frame is only returned when buf is empty. Otherwise it is replaced by
        // RIME's frame after each character.
        rimePort.clearComposition()
        var lastFrame = RimeDecodeFrame(rawInput = buf, preedit = buf)
        for (ch in buf) {
            lastFrame = rimePort.sendChar(ch)
        }
        return lastFrame
    }

    /**
     * Rebuilds candidate sources after a deletion, like the tail of onCharKey. It runs no
     * extra-user-word check before the split and no full-code auto-commit, so deleting never
     * commits text.
     */
    private fun finishBackspaceWithFrame(frame: RimeDecodeFrame, nowMillis: Long): CoordinatorKeyOutcome {
        activeDirectCandidates = directCommandEngine.evaluate(
            code = rawBuffer,
            nowMillis = nowMillis,
            enabled = profile.directCommandsEnabled,
            dateOffsetDays = if (rawBuffer == "orq") orqDateOffsetDays else 0
        )
        if (activeDirectCandidates.isNotEmpty()) {
            activeSplit = null
            return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, frame))
        }
        val hasExactRimeMatch = frame.candidates.any { !isCompletionComment(it.second) }
        val hasNaturalCont = findValidNaturalContinuations(rawBuffer, hasExactRimeMatch).isNotEmpty()
        val filteredRimeCandidates = filterRimeCandidates(frame.candidates)
        activeSplit =
            if (hasNaturalCont) {
                null
            } else {
                reverseSplitEngine?.tryReverseSplit(
                    rawBuffer,
                    filteredRimeCandidates.isNotEmpty(),
                    profile,
                    singleCharMode,
                    activeDirectCandidates.isNotEmpty()
                )
            }
        return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, frame))
    }

    fun onEscape(): CoordinatorKeyOutcome {
        // Outside any mode, Escape is left for the host.
        if (!isComposing()) return CoordinatorKeyOutcome.PassThrough
        reset()
        return CoordinatorKeyOutcome.Consumed(snapshotUi())
    }

    /**
     * 选择第 index 个候选并上屏。
     *
     * 反查拆分、直观码与合成候选不经 `rimePort.selectCandidate`，直接以候选动作上屏；
     * 只有带 RIME 索引的常规候选（且未锁定自然顺序）才交给 RIME 选择。
     */
    fun selectCandidate(
        index: Int,
        nowMillis: Long = System.currentTimeMillis()
    ): CoordinatorKeyOutcome {
        // The overlay resolves the index against its own list.
        if (overlayController.isActive) {
            return handleOverlayStep(overlayController.onSelectCandidate(index, lastCommittedPreview), nowMillis)
        }
        if (isSlashSnippetMode) {
            // An index with no snippet changes nothing.
            val slashCandidate = buildSlashSnippetCandidates(slashBuffer).getOrNull(index)
                ?: return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            reset()
            recordCommittedPreview(slashCandidate.commitText)
            return CoordinatorKeyOutcome.Commit(
                action = slashCandidate.action,
                ui = snapshotUi(nowMillis),
                feedToAutoLearn = false
            )
        }
        // Recreates the frame exactly as snapshotUi picks it, so index means the same slot the
        // user saw. While a split is active, a bare frame suffices because split slots ignore the
        // frame.
        val frame = if (activeSplit == null && rawBuffer.isNotEmpty()) {
            syntheticRimeCandidatesOverride?.let { synthetic ->
                RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer, candidates = synthetic)
            } ?: run {
                if (rimeClearedByCoordinator) {
                    RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer)
                } else {
                    rimePort.currentFrame()
                }
            }
        } else {
            RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer)
        }
        val slots = buildCandidateSlots(frame)
        val candidates = snapshotUi(nowMillis, frame)
        // An out-of-range index leaves all state as it was.
        val slot = slots.getOrNull(index) ?: return CoordinatorKeyOutcome.Consumed(candidates)
        val selected = slot.candidate
        // The mode is flipped before the commit. The command action is still returned so the host
        // can act on it too.
        if ((selected.action as? CommitAction.Command)?.commandType == DirectCommandType.TOGGLE_SINGLE_CHAR_MODE) {
            singleCharMode = !singleCharMode
        }
        // Direct slots come first, so with two direct candidates index 2 is the first regular
        // slot. Only regular slots, with no split active, reach RIME selection.
        if (index >= activeDirectCandidates.size && activeSplit == null) {
            when {
                // Continuations, extra words, pins and synthetic candidates carry no RIME index.
                // Those, and every slot under lockNaturalOrder, are committed from their own
                // action.
                profile.lockNaturalOrder || slot.rimeIndex == null -> {
                    reset()
                    recordCommittedPreview(selected.commitText)
                    return CoordinatorKeyOutcome.Commit(
                        action = selected.action,
                        ui = snapshotUi(nowMillis),
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                }
                else -> {
                    // RIME may take part of the code and keep the rest. In that case composition
                    // continues on RIME's remaining input instead of committing.
                    val (committedText, updatedFrame) = rimePort.selectCandidate(slot.rimeIndex)
                    if (committedText == null && updatedFrame.rawInput.isNotEmpty()) {
                        rawBuffer = updatedFrame.rawInput
                        return CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis, updatedFrame))
                    }
                    // If RIME returned no text and has no input left, the displayed text is
                    // committed instead.
                    val finalText = committedText ?: selected.commitText
                    reset()
                    recordCommittedPreview(finalText)
                    return CoordinatorKeyOutcome.Commit(
                        action = CommitAction.PlainText(finalText, fromRimeNative = true),
                        ui = snapshotUi(nowMillis),
                        feedToAutoLearn = profile.allowAutoLearn
                    )
                }
            }
        }
        // Direct-command and split selections land here without auto-learning. Clipboard and
        // command actions do not update the committed preview.
        reset()
        if (selected.commitText.isNotEmpty() && selected.action !is CommitAction.CopyToClipboard && selected.action !is CommitAction.Command) {
            recordCommittedPreview(selected.commitText)
        }
        return CoordinatorKeyOutcome.Commit(
            action = selected.action,
            ui = snapshotUi(nowMillis),
            feedToAutoLearn = false
        )
    }

    /**
     * Modes are checked in priority order: overlay, slash, empty buffer, active split, then
     * regular candidates. The frame comes from cachedFrame, then the synthetic list, then an empty
     * frame if RIME was cleared, and only then from RIME, limited to maxCandidates.
     */
    fun snapshotUi(
        nowMillis: Long = System.currentTimeMillis(),
        cachedFrame: RimeDecodeFrame? = null,
        maxCandidates: Int = 24
    ): CoordinatorUiSnapshot {
        if (overlayController.isActive) {
            return CoordinatorUiSnapshot(
                isComposing = true,
                rawCode = overlayController.preeditWithGuide,
                preedit = overlayController.preeditWithGuide,
                badge = CoordinatorModeBadge.OVERLAY_SYMBOL,
                candidates = overlayController.currentCandidates(lastCommittedPreview)
            )
        }

        if (isSlashSnippetMode) {
            val display = "/$slashBuffer"
            return CoordinatorUiSnapshot(
                isComposing = true,
                rawCode = display,
                preedit = display,
                badge = CoordinatorModeBadge.SLASH_SNIPPET,
                candidates = buildSlashSnippetCandidates(slashBuffer)
            )
        }

        if (rawBuffer.isEmpty()) {
            return CoordinatorUiSnapshot()
        }

        val split = activeSplit
        if (split != null) {
            val slots = buildSplitCandidateSlots(split)
            return CoordinatorUiSnapshot(
                isComposing = true,
                rawCode = rawBuffer,
                preedit = split.preedit,
                badge = if (singleCharMode) CoordinatorModeBadge.SINGLE_CHAR else CoordinatorModeBadge.NONE,
                candidates = slots.map { it.candidate },
                isReverseSplitActive = true
            )
        }

        val frame = cachedFrame
            ?: syntheticRimeCandidatesOverride?.let {
                RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer, candidates = it)
            }
            ?: if (rimeClearedByCoordinator) {
                RimeDecodeFrame(rawInput = rawBuffer, preedit = rawBuffer)
            } else {
                rimePort.currentFrame(maxCandidates = maxCandidates)
            }
        val slots = buildCandidateSlots(frame)
        // The date fields are reported only while "orq" has direct candidates. Otherwise the
        // offset shows as 0.
        val orqDirectComposition = rawBuffer == "orq" && activeDirectCandidates.isNotEmpty()
        val badge = when {
            // The REVERSE_LOOKUP badge outranks the direct-command badge, which outranks
            // single-character mode.
            rawBuffer == "ofi" || rawBuffer.contains('`') -> CoordinatorModeBadge.REVERSE_LOOKUP
            activeDirectCandidates.isNotEmpty() -> CoordinatorModeBadge.DIRECT_COMMAND
            singleCharMode -> CoordinatorModeBadge.SINGLE_CHAR
            else -> CoordinatorModeBadge.NONE
        }
        return CoordinatorUiSnapshot(
            isComposing = true,
            rawCode = rawBuffer,
            preedit = frame.preedit.ifEmpty { rawBuffer },
            badge = badge,
            candidates = slots.map { it.candidate },
            hasMoreCandidates = frame.hasMore,
            isOrqDateActive = orqDirectComposition,
            orqDateOffsetDays = if (orqDirectComposition) orqDateOffsetDays else 0
        )
    }

    /**
     * 斜杠代码片候选。query 为“/”后续码（已小写）。
     * 显示文本为标题（标题为空白时回退内容），comment 显示“/code”，commitText 为内容。
     * 精确匹配优先于前缀匹配；空 query 列出全部片段。
     */
    private fun buildSlashSnippetCandidates(query: String): List<EnhancedCandidate> {
        // Entries come from updateSlashSnippets already normalised, so query and codes are
        // compared in lowercase.
        if (slashSnippetEntries.isEmpty()) return emptyList()
        val matched = if (query.isEmpty()) {
            slashSnippetEntries
        } else {
            // sortedBy on a Boolean puts false first and is stable. For query "si" with entries
            // sig, si, sign in that order, the result is si, sig, sign.
            slashSnippetEntries
                .filter { it.code == query || it.code.startsWith(query) }
                .sortedBy { it.code != query }
        }
        return matched.map { snippet ->
            val displayTitle = if (snippet.title.isNotBlank()) snippet.title else snippet.content
            EnhancedCandidate(
                displayText = displayTitle,
                commitText = snippet.content,
                codeHint = "/${snippet.code}",
                action = CommitAction.PlainText(snippet.content, false)
            )
        }
    }

    /**
     * Turns an overlay step into a key outcome. Staying and cancelling only refresh the UI.
     */
    private fun handleOverlayStep(step: OverlayStepResult, nowMillis: Long): CoordinatorKeyOutcome {
        return when (step) {
            is OverlayStepResult.StayInOverlay -> CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            is OverlayStepResult.CancelledAndExit -> CoordinatorKeyOutcome.Consumed(snapshotUi(nowMillis))
            is OverlayStepResult.CommitAndExit -> {
                // A replay character is the key that closed the overlay; it is fed into the main
                // mode after the commit.
                val replayChar = step.replayCharToMainSchema
                when (val action = step.action) {
                    is CommitAction.PlainText ->
                        if (action.text.isNotEmpty()) recordCommittedPreview(action.text)
                    is CommitAction.PairedText ->
                        recordCommittedPreview(action.left + action.right)
                    else -> Unit
                }
                // The overlay text is recorded before the replay, so the replayed key sees it as
                // the last commit. On a Commit, the overlay action goes first, and the auto-learn
                // flag comes from the replayed commit.
                if (replayChar != null) {
                    when (val feed = onCharKey(replayChar, nowMillis)) {
                        is CoordinatorKeyOutcome.Commit ->
                            CoordinatorKeyOutcome.Commit(
                                action = CommitAction.Composite(listOf(step.action, feed.action)),
                                ui = feed.ui,
                                feedToAutoLearn = feed.feedToAutoLearn
                            )
                        is CoordinatorKeyOutcome.Consumed ->
                            CoordinatorKeyOutcome.Commit(
                                action = step.action,
                                ui = feed.ui,
                                feedToAutoLearn = false
                            )
                        CoordinatorKeyOutcome.PassThrough ->
                            CoordinatorKeyOutcome.Commit(
                                action = step.action,
                                ui = snapshotUi(nowMillis),
                                feedToAutoLearn = false
                            )
                    }
                } else {
                    CoordinatorKeyOutcome.Commit(
                        action = step.action,
                        ui = snapshotUi(nowMillis),
                        feedToAutoLearn = false
                    )
                }
            }
        }
    }

    /**
     * A null rimeIndex means the slot commits through its own action. Otherwise it is the slot's
     * position in RIME's frame list.
     */
    private data class CandidateSlot(
        val candidate: EnhancedCandidate,
        val rimeIndex: Int? = null
    )

    /**
     * Direct slots always precede the regular ones, and pinning is applied only inside the regular
     * block.
     */
    private fun buildCandidateSlots(frame: RimeDecodeFrame): List<CandidateSlot> {
        // 反查拆分优先；否则直观码候选在前，常规候选在后。
        val split = activeSplit
        if (split != null) {
            return buildSplitCandidateSlots(split)
        }

        val directSlots = activeDirectCandidates.map { CandidateSlot(candidate = it, rimeIndex = null) }
        val regularSlots = buildRegularCandidateSlots(frame)
        return directSlots + regularSlots
    }

    /**
     * Blocked words are removed before pinning. Pins for the current code can then reorder the
     * split candidates or add new ones.
     */
    private fun buildSplitCandidateSlots(split: SplitResult): List<CandidateSlot> {
        val blocked = shadowRuleState.blockedWords
        val base = split.candidates
            .filter { it.commitText !in blocked }
            .map { vc ->
                CandidateSlot(
                    candidate = EnhancedCandidate(
                        displayText = vc.displayText,
                        commitText = vc.commitText,
                        action = CommitAction.PlainText(vc.commitText, false)
                    ),
                    rimeIndex = null
                )
            }
        return applyShadowPinning(base)
    }

    /**
     * Order before pinning is continuations, then RIME candidates, then extra user words. The seen
     * set keeps the first copy of each text, so a RIME candidate equal to a continuation is
     * dropped.
     */
    private fun buildRegularCandidateSlots(frame: RimeDecodeFrame): List<CandidateSlot> {
        val blocked = shadowRuleState.blockedWords
        val hasExactRimeMatch = frame.candidates.any { !isCompletionComment(it.second) }
        val validContinuations = findValidNaturalContinuations(rawBuffer, hasExactRimeMatch)
        val slots = ArrayList<CandidateSlot>(frame.candidates.size + validContinuations.size)
        val seen = HashSet<String>(frame.candidates.size + validContinuations.size)
        for (cont in validContinuations) {
            if (seen.add(cont.word)) {
                slots += CandidateSlot(
                    candidate = EnhancedCandidate(
                        displayText = cont.word,
                        commitText = cont.word,
                        codeHint = "~${cont.suffixCode}",
                        action = CommitAction.PlainText(cont.word, false)
                    ),
                    rimeIndex = null
                )
            }
        }
        // 合成候选并非 RIME 真实索引：不记录 rimeIndex，由候选动作直接上屏。
        val synthetic = syntheticRimeCandidatesOverride != null
        // For fixed shape-code schemas, completion-only candidates are dropped whenever
        // continuations are off or an exact match exists.
        val singleCharGuardActive = profile.archetype == SchemaArchetype.FIXED_SHAPECODE
            && (!naturalContinuationEnabled || hasExactRimeMatch)
        // With continuations on and no exact match, completion-only candidates share the
        // continuation quota. With limit 8 and three continuations, at most five such RIME
        // candidates are kept.
        val exactCodeRequired = naturalContinuationEnabled && !hasExactRimeMatch
        var selectedContinuationCount = validContinuations.size
        frame.candidates.forEachIndexed { index, (candidate, comment) ->
            // 补全提示（comment 以 ~ 或 〔~ 开头）的候选：形码方案下丢弃，
            // 无精确命中时计入续选上限
            if (candidate !in blocked && (!singleCharMode || Utf8Safety.isSingleCharacter(candidate))) {
                val completionOnly = isCompletionComment(comment)
                val blockedBySingleCharGuard = singleCharGuardActive && completionOnly
                val blockedByExactGuard = exactCodeRequired && completionOnly
                val blockedByContinuationCap = blockedByExactGuard && selectedContinuationCount >= naturalContinuationLimit
                if (!blockedBySingleCharGuard && !blockedByContinuationCap && seen.add(candidate)) {
                    if (blockedByExactGuard) selectedContinuationCount += 1
                    // rimeIndex is the position in the unfiltered frame list, so it still
                    // addresses RIME's own candidate after skipped entries.
                    slots += CandidateSlot(
                        candidate = EnhancedCandidate(
                            displayText = candidate,
                            commitText = candidate,
                            codeHint = comment,
                            action = CommitAction.PlainText(candidate, !synthetic)
                        ),
                        rimeIndex = if (synthetic) null else index
                    )
                }
            }
        }

        // 额外用户词：仅在尚未出现时追加到末尾。
        for (word in lookupValidExtraUserWords(rawBuffer)) {
            // Extra words already shown by RIME or as continuations are not repeated.
            if (seen.add(word)) {
                slots += CandidateSlot(
                    candidate = EnhancedCandidate(
                        displayText = word,
                        commitText = word,
                        codeHint = "",
                        action = CommitAction.PlainText(word, false)
                    ),
                    rimeIndex = null
                )
            }
        }

        return applyShadowPinning(slots)
    }

    private fun lookupValidExtraUserWords(code: String): List<String> {
        // An empty code has no extra words.
        if (code.isEmpty()) return emptyList()
        val blocked = shadowRuleState.blockedWords
        return extraUserWordsByCode[code].orEmpty().filter {
            it !in blocked && (!singleCharMode || Utf8Safety.isSingleCharacter(it))
        }
    }

    /**
     * Moves pinned words to the front in pin order and adds missing ones with a "置顶" hint. With
     * pins [B, Z] and base [A, B, C], the result is [B, Z, A, C]. If B appears twice in base, only
     * the first copy moves.
     */
    private fun applyShadowPinning(base: List<CandidateSlot>): List<CandidateSlot> {
        val blocked = shadowRuleState.blockedWords
        val currentCode = rawBuffer
        val pinned = shadowRuleState.pinnedByCode[currentCode].orEmpty()
            .filter { it !in blocked && (!singleCharMode || Utf8Safety.isSingleCharacter(it)) }
        if (pinned.isEmpty()) return base

        val pinnedSet = pinned.toHashSet()
        val byWord = LinkedHashMap<String, CandidateSlot>(base.size)
        val rest = ArrayList<CandidateSlot>(base.size)
        for (slot in base) {
            val w = slot.candidate.commitText
            if (w in pinnedSet && !byWord.containsKey(w)) {
                byWord[w] = slot
            } else {
                rest += slot
            }
        }

        val head = ArrayList<CandidateSlot>(pinned.size + rest.size)
        for (w in pinned) {
            val existing = byWord[w]
            if (existing != null) {
                head += existing
            } else {
                head += CandidateSlot(
                    candidate = EnhancedCandidate(
                        displayText = w,
                        commitText = w,
                        codeHint = "置顶",
                        action = CommitAction.PlainText(w, false)
                    ),
                    rimeIndex = null
                )
            }
        }
        head += rest
        return head
    }

    private fun findValidNaturalContinuations(buffer: String, hasExactRimeMatch: Boolean): List<NaturalContinuation> {
        if (!naturalContinuationEnabled) return emptyList()
        // 仅在无精确 RIME 命中时提供续选。
        if (hasExactRimeMatch) return emptyList()
        // Continuations apply only to codes of 2 to 7 characters, unless the code counts as an
        // extended guard buffer.
        if (!isExtendedGuardBuffer(buffer) && buffer.length !in 2..7) return emptyList()
        val engine = reverseSplitEngine
        // The index is always asked for 8 results, independent of naturalContinuationLimit. The
        // cut to the configured limit happens below.
        val lookupLimit = 8
        val rawBuckets =
            engine?.index?.lookupNaturalContinuations(buffer, lookupLimit) ?: emptyList()
        // The live RIME probe runs only when the index has no entry for the code.
        val buckets = if (rawBuckets.isNotEmpty()) {
            rawBuckets
        } else {
            probeLiveSingleStepContinuations(buffer)
        }
        if (buckets.isEmpty()) return emptyList()

        val limit = naturalContinuationLimit
        val result = ArrayList<NaturalContinuation>(limit.coerceAtMost(buckets.size))
        for (cont in buckets) {
            if (cont.word in shadowRuleState.blockedWords) continue
            if (singleCharMode && !Utf8Safety.isSingleCharacter(cont.word)) continue
            result += cont
            if (result.size >= limit) break
        }
        return result
    }

    /** 索引未覆盖时，批量探测 `buffer+a..z` 的 RIME 候选作为单步续选。
     *  条件：buffer 全为小写字母、长度 = maxCodeLength - 1、非扩展守护前缀。
     *
     *  与单字母基线候选完全相同的探测结果不作续选；有词频查询时按词频降序，
     *  最多取 8 个，结果按编码缓存。 */
    private fun probeLiveSingleStepContinuations(buffer: String): List<NaturalContinuation> {
        // Example with maxCodeLength 4: only a 3-letter code such as "abc" is probed, as "abca"
        // through "abcz".
        if (profile.maxCodeLength < 3) return emptyList()
        if (buffer.length != profile.maxCodeLength - 1) return emptyList()
        if (isExtendedGuardBuffer(buffer) || !buffer.all { it in 'a'..'z' }) return emptyList()
        liveContinuationCache[buffer]?.let { return it }

        // 基线：单字母 a..z 的探测候选，26 项齐全时缓存
        var baseline = liveSingleCharBaseline
        // The baseline is cached only when all 26 lists come back; otherwise it is probed again on
        // the next call.
        if (baseline == null) {
          val letters = ArrayList<String>(26).apply {
            for (c in 'a'..'z') add(c.toString())
          }
          baseline = rimePort.probeBatchCandidates(letters, 2)
          if (baseline.size == 26) liveSingleCharBaseline = baseline
        }

        // 探测 buffer+a..z
        val csqCodes = ArrayList<String>(26).apply {
          for (c in 'a'..'z') add("$buffer$c")
        }
        val probed = rimePort.probeBatchCandidates(csqCodes, 2)
        if (probed.isEmpty()) return emptyList()

        val maxResults =
          if (liveContinuationWordFrequencyLookup != null) 32 else 8
        val merged = ArrayList<NaturalContinuation>(maxResults)
        val seen = HashSet<String>(maxResults)
        // offset lines up with the letter appended, so probed[0] belongs to "a", probed[1] to "b",
        // and so on.
        val limit = minOf(26, probed.size)
        for (offset in 0 until limit) {
          val c = 'a' + offset
          val probeCode = csqCodes[offset]
          val candWords = probed[offset]
          if (candWords.isEmpty()) continue
          val baseWords = baseline.getOrNull(offset) ?: emptyList()
          // If buffer+c returns exactly what the single letter c returns, the extra letter adds
          // nothing, and that list is skipped.
          if (baseWords.isNotEmpty() && candWords == baseWords) continue
          for (word in candWords) {
            if (word.isEmpty()) continue
            // 含 $ 或 { 的片段不作候选
            if (word.contains('$') || word.contains('{')) continue
            // 探测码与当前编码原文不作候选
            if (word.equals(probeCode, ignoreCase = true)) continue
            if (word.equals(buffer, ignoreCase = true)) continue
            if (seen.add(word)) {
              // suffixCode 为追加的字母 c，第三项为完整探测码
              merged.add(NaturalContinuation(word, c.toString(), probeCode))
              // Without a frequency lookup, collection stops at 8 words. With a lookup, every
              // probed word is collected so the sort can rank them all.
              if (liveContinuationWordFrequencyLookup == null && merged.size >= maxResults) break
            }
          }
          if (liveContinuationWordFrequencyLookup == null && merged.size >= maxResults) break
        }

        val wordFreqImportant = liveContinuationWordFrequencyLookup
        // The sort is stable, so words with equal frequency keep their letter order. At most 8 are
        // kept either way.
        val ordered = if (wordFreqImportant != null && merged.size > 1) {
          merged.sortedByDescending { wordFreqImportant.invoke(it.word) }.take(8)
        } else {
          merged.take(8)
        }
        // The cache stays bounded by clearing it entirely once it reaches 256 codes. An empty
        // result is cached too, but a probe that returned nothing is not.
        if (liveContinuationCache.size >= 256) {
            liveContinuationCache.clear()
        }
        liveContinuationCache[buffer] = ordered

        return ordered
    }

    private fun isCompletionComment(comment: String?): Boolean {
        // A null comment counts as an empty string, which is not a completion hint.
        val trimmed = comment?.trim().orEmpty()
        return trimmed.startsWith("~") || trimmed.startsWith("〔~")
    }

    private fun filterRimeCandidates(rawList: List<Pair<String, String>>): List<Pair<String, String>> {
        // Used only to tell the reverse-split engine whether RIME offered anything usable.
        if (!singleCharMode) return rawList
        return rawList.filter { Utf8Safety.isSingleCharacter(it.first) }
    }

    private fun isOverlayGuideTrigger(ch: Char): Boolean {
        val target = profile.overlayGuideKey
        // When the guide key is ';', the full-width '；' opens the overlay too.
        return target != null && (ch == target || (target == ';' && ch == '；'))
    }

    private fun isExtendedGuardBuffer(buf: String): Boolean {
        // At length 4, a present index decides alone and the profile's prefixes are not consulted.
        // Otherwise the first two characters are matched against gt4GuardPrefixes.
        if (buf.length < 2) return false
        val prefix = buf.take(2)
        if (buf.length == 4) {
            reverseSplitEngine?.index?.let { return it.hasGt4Prefix(buf) }
        }
        return prefix in profile.gt4GuardPrefixes
    }

    private fun mapPunctuation(ch: Char, asciiPunct: Boolean): String {
        // When ascii_punct is off, six ASCII marks map to full-width ones. Every other character,
        // including an already full-width '；', passes through unchanged.
        if (asciiPunct) return ch.toString()
        return when (ch) {
            ',' -> "，"
            '.' -> "。"
            '?' -> "？"
            '!' -> "！"
            ':' -> "："
            ';' -> "；"
            else -> ch.toString()
        }
    }

    companion object {
        /**
         * Bound for the date offset in both directions, applied by every clamp in the class.
         */
        private const val MAX_ORQ_OFFSET_DAYS = 3650
    }
}
