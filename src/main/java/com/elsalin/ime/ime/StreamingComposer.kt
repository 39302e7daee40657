/*
 * Streams speech-recognition transcripts into a text field while recording, using only the
 * ComposerEditorBridge calls: composing text, commit, delete, read-before-cursor and batch edits.
 * A session starts with startSession, then takes repeated onTranscriptUpdate and onUpdateSelection
 * callbacks, and ends with onRecordingFinished and possibly applyPolishedResult; cancelSession can
 * stop it from any active state. committedFinalText and currentInterimText mirror what should sit
 * in the editor after anchor. Before deleting anything, most edit paths re-read the text before
 * the cursor so they remove only text that can be confirmed. If the cursor moves during recording,
 * the session freezes and later appends only the part of the final text beyond what was already
 * written.
 */
package com.elsalin.ime.ime

import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.network.asr.LiveTranscript

/**
 * 流式写入编辑器的核心管理器，负责把“边说边出字”能力
 * 落实到 Android InputConnection 的有限 API 上。
 *
 * 设计目标：
 * 1. 录音期间实时把 ASR 转写写入输入框；
 * 2. 仅在「不干扰用户」的边界内运行——遇到非空选区、黑名单应用等情况不启用；
 * 3. 把 composing（浅色下划线）作为「正在书写」标记，收口时用
 *    finishComposingText 转为普通文本；
 * 4. 用户手动改光标 → 立刻冻结 + finishComposingText 转 commit，
 *    之后只把终稿中冻结前缀之后的部分追加写入；
 * 5. 润色终稿到达 → 整段 deleteSurroundingText + commitText 一次性替换。
 *
 * 这是纯逻辑层，不直接依赖 InputConnection，方便单元测试替换 Bridge 实现。
 */
class StreamingComposer(
    private val editorBridge: ComposerEditorBridge,
    private val minUpdateIntervalMs: Long = MIN_UPDATE_INTERVAL_MS,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Only Live accepts transcript writes, and onRecordingFinished proceeds only from Live or
    // Frozen; isActive and uiStatus derive their answers from these values.
    enum class State {
        /** 未开始或已取消。 */
        Idle,

        /** 录音中：每次 transcript 更新写入编辑器。 */
        Live,

        /** 用户手动改光标后冻结：不再写入 transcript，收口时只追加剩余部分。 */
        Frozen,

        /** 录音已结束，正在收口。 */
        Finishing,

        /** 等待润色终稿（applyPolishedResult）。 */
        Polishing,

        /** 流式写入完成并已提交最终文本。 */
        Done,
    }

    /** 状态机当前阶段。 */
    var state: State = State.Idle
        private set

    /** 录音开始时的光标锚点位置（被流式写入的起点）。 */
    var anchor: Int = 0
        // Coerced to at least 0 by startSession; every expected cursor position below is this
        // offset plus a text length.
        private set

    /** 是否启用「直推模式」：录音结束时默认不等待润色终稿，直接收口。 */
    var isSmartDirectMode: Boolean = false
        private set

    /** 已经 commit 到输入框的 final 累积段，是写入范围 [anchor, anchor + totalWrittenLength) 的前半部分。 */
    var committedFinalText: String = ""
        private set

    /** 当前帧 interim 已经 setComposingText 到输入框的内容。 */
    var currentInterimText: String = ""
        private set

    /** 冻结时已写入内容的快照（final + interim），用于计算终稿中冻结之后的剩余部分。 */
    var writtenBeforeFreeze: String = ""
        // Copied into committedFinalText at the moment of freezing, so after a freeze both hold
        // the same text.
        private set

    /** 本次 session 是否曾冻结。 */
    var wasFrozenDuringSession: Boolean = false
        private set

    /** 当前处于批量编辑 begin/endBatchEdit 内。 */
    private var isInBatchEdit: Boolean = false

    /** Polishing 阶段若用户改了光标，终稿不再替换已写入内容。 */
    private var cursorMovedDuringPolish: Boolean = false

    /** 冻结 session 的 add-only 终稿是否已经写入；防止多个收口入口重复追加。 */
    private var frozenRemainderCommitted: Boolean = false

    /** 节流：上次实际写入输入框的时间（毫秒），以及被节流掉的最新 transcript。 */
    private var lastFlushAtMs: Long = -10_000L

    // Holds an interim-only snapshot skipped by throttling; it is cleared whenever a flush
    // happens, an identical snapshot arrives, or the session freezes or finishes.
    private var pendingThrottledTranscript: LiveTranscript? = null

    /** 最近一次见到的完整 transcript snapshot，短节流窗口内收口时使用它。 */
    private var latestObservedTranscript = LiveTranscript()

    /**
     * startSession 时捕获的 anchor 左侧文本窗口（最多 [ANCHOR_PREFIX_WINDOW] 字）。
     * 用于 healSilentComposingDrop 判定尾段是否存在歧义：若可疑尾串本就是已确认文本的结尾，
     * 不能据此做子串对账。
     */
    private var anchorPrefix: String = ""

    /** 光标停在预期位置但宿主报告无 composing 区（candidates == -1）时置位，下一次写入时清理残影。 */
    var hostDroppedComposing: Boolean = false
        // Set only from onUpdateSelection and consumed (cleared) by
        // purgeStaleInterimIfHostDroppedComposing before the next write.
        private set

    /** 当前会话累计应该出现在输入框里的完整字符数（用于校验 cursor 落点）。 */
    val totalWrittenLength: Int
        get() = committedFinalText.length + currentInterimText.length

    /** 期望的光标位置：anchor + totalWrittenLength。 */
    val expectedCursorPosition: Int
        get() = anchor + totalWrittenLength

    // Idle and Done are inactive, which is also the condition under which cancelSession only
    // resets state without touching the editor.
    fun isActive(): Boolean = when (state) {
        State.Live,
        State.Frozen,
        State.Finishing,
        State.Polishing -> true
        else -> false
    }

    /** 当前会话真实写入输入框的完整原始文本（final 已 commit + interim 仍 composing）。 */
    val writtenRawText: String
        get() = committedFinalText + currentInterimText

    /** 当前会话供 UI 展示的写入状态。 */
    val uiStatus: LiveWriteUiStatus
        get() = when (state) {
            // Once a session has frozen it keeps reporting FROZEN through Finishing and Polishing,
            // because wasFrozenDuringSession is cleared only by startSession or reset.
            State.Live, State.Finishing, State.Polishing -> {
                if (wasFrozenDuringSession) LiveWriteUiStatus.FROZEN
                else LiveWriteUiStatus.WRITING
            }
            State.Frozen -> LiveWriteUiStatus.FROZEN
            State.Idle, State.Done -> LiveWriteUiStatus.INACTIVE
        }

    // ────────────────── 公开 API ──────────────────

    /**
     * 开始一次新的流式写入 session。
     *
     * 重置全部会话状态，以 [anchorCursor]（不小于 0）作为写入起点，
     * 并记录 anchor 左侧的文本窗口，随后进入 Live。
     */
    fun startSession(anchorCursor: Int, smartDirectMode: Boolean = false) {
        // Example: a reported cursor of -1 becomes anchor 0, so expectedCursorPosition never
        // starts negative.
        anchor = anchorCursor.coerceAtLeast(0)
        isSmartDirectMode = smartDirectMode
        committedFinalText = ""
        currentInterimText = ""
        writtenBeforeFreeze = ""
        wasFrozenDuringSession = false
        latestObservedTranscript = LiveTranscript()
        pendingThrottledTranscript = null
        // Makes the first interim-only update pass the throttle: with a clock reading 0,
        // sinceFlush is 10 000 ms, far above the 66 ms default.
        lastFlushAtMs = -10_000L
        isInBatchEdit = false
        cursorMovedDuringPolish = false
        frozenRemainderCommitted = false
        hostDroppedComposing = false
        // 捕获 anchor 左侧窗口，供 healSilentComposingDrop 判定尾段是否存在歧义（见字段注释）。
        anchorPrefix = runCatching {
            // Any exception or null from the bridge leaves anchorPrefix empty instead of failing
            // the session start.
            editorBridge.getTextBeforeCursor(ANCHOR_PREFIX_WINDOW, 0)?.toString()
        }.getOrNull().orEmpty()
        state = State.Live
    }

    /**
     * 接收到 ASR 的新 transcript 快照。Live 态下写入编辑器；非 Live 态忽略。
     *
     * final 单调增长 → 仅追加；若出现回退 → 删除差异尾段后重写。
     * interim 以 setComposingText 整体替换。
     *
     * @return 本次是否实际写入了编辑器。
     */
    fun onTranscriptUpdate(transcript: LiveTranscript, forceFlush: Boolean = false): Boolean {
        // 记录最近一次观察到的完整快照。即使 state 已不是 Live（例如刚触发 freeze），
        // 收口时仍可回退到这份快照，而不是误用过期的 interim。
        latestObservedTranscript = transcript
        // Frozen, Finishing, Polishing and Done ignore updates; the editor keeps whatever was
        // written last.
        if (state != State.Live) return false

        val targetFinal = transcript.finalized
        val targetInterim = transcript.interim
        // Nothing differs from the editor, so any held throttled snapshot is obsolete and dropped.
        if (targetFinal == committedFinalText && targetInterim == currentInterimText) {
            pendingThrottledTranscript = null
            return false
        }

        val finalChanged = targetFinal != committedFinalText
        val nowMs = clockMs()
        // Example: with the 66 ms default, an interim-only change 40 ms after the last flush is
        // held and reported as not written; it reaches the editor only if a later call passes the
        // window or forces a flush.
        val sinceFlush = nowMs - lastFlushAtMs
        // 当 final 没变、仅 interim 变化时才节流；final 变化直接写入以免丢段。
        if (!forceFlush && !finalChanged && sinceFlush < minUpdateIntervalMs) {
            pendingThrottledTranscript = transcript
            return false
        }
        pendingThrottledTranscript = null
        // Records nowMs as the new flush time, so the next throttle window is measured from this
        // write.
        flushToEditor(targetFinal, targetInterim, nowMs)
        return true
    }

    /**
     * 处理宿主上报的选区变化。
     *
     * Live 态下光标离开预期位置 → 闭合 composing 并进入 Frozen，停止后续 transcript 写入；
     * 光标停在预期位置但宿主报告无 composing 区 → 标记 [hostDroppedComposing]。
     * Polishing 态下光标离开预期位置 → 终稿不再替换已写入内容。
     *
     * @param newSelStart 上报的 newSelStart。
     * @param newSelEnd   上报的 newSelEnd。
     * @param candidatesStart 上报的 candidatesStart；等于 [CANDIDATES_UNKNOWN] 表示宿主未提供候选区信息。
     * @param candidatesEnd   上报的 candidatesEnd；同上。
     */
    fun onUpdateSelection(
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int = CANDIDATES_UNKNOWN,
        candidatesEnd: Int = CANDIDATES_UNKNOWN,
    ) {
        // 批量编辑内的同步回调不参与决策。
        if (isInBatchEdit) return
        // Negative selection positions are discarded without changing any state.
        if (newSelStart < 0 || newSelEnd < 0) return
        when (state) {
            State.Live -> {
                // Example: anchor 10, committed "你好" and interim "世界" give an expected cursor of
                // 14.
                val expectedCursor = expectedCursorPosition
                val isCollapsed = newSelStart == newSelEnd
                val isAtExpectedCursor = isCollapsed && newSelStart == expectedCursor
                if (isAtExpectedCursor) {
                    // 光标精确停在 expectedCursor：只有宿主明确报告无 composing 区时才视为 composing 被丢弃。
                    val candidatesUnknown =
                        candidatesStart == CANDIDATES_UNKNOWN || candidatesEnd == CANDIDATES_UNKNOWN
                    // Per the platform convention, -1/-1 means no composing region; any other pair
                    // means composing is still present, so nothing is flagged.
                    val noComposingRegion = candidatesStart == -1 && candidatesEnd == -1
                    if (candidatesUnknown || !noComposingRegion) {
                        return
                    }
                    // 真实 drop：下次 flushToEditor 入口先清残影再正常写入。
                    if (currentInterimText.isNotEmpty()) {
                        // Flagged only when there is interim text that could now be stranded as
                        // plain text.
                        hostDroppedComposing = true
                    }
                    return
                }
                // 光标在录音中被用户移走：闭合残留 composing，再转入冻结。
                isInBatchEdit = true
                try {
                    editorBridge.finishComposingText()
                } finally {
                    isInBatchEdit = false
                }
                // Final plus interim as they stood when the user moved away; later remainder
                // extraction measures the final text against this prefix.
                writtenBeforeFreeze = committedFinalText + currentInterimText
                // 冻结后 interim 已成为普通文本，一并计入已提交内容。
                committedFinalText = writtenBeforeFreeze
                currentInterimText = ""
                wasFrozenDuringSession = true
                pendingThrottledTranscript = null
                // From here onTranscriptUpdate writes nothing, and only finalization can append
                // text.
                state = State.Frozen
            }
            State.Polishing -> {
                // By the time Polishing is reached the interim has been merged into
                // committedFinalText, so the expected cursor is anchor plus that length alone.
                val expectedCursor = anchor + committedFinalText.length
                val isAtExpectedCursor = newSelStart == newSelEnd && newSelStart == expectedCursor
                if (!isAtExpectedCursor) {
                    // Never cleared within the session, so one stray selection is enough for
                    // applyPolishedResult to leave the draft untouched.
                    cursorMovedDuringPolish = true
                }
            }
            else -> Unit
        }
    }

    /**
     * 录音结束：闭合残留 interim composing，并按 [finalRawTranscript] 校正已写入内容。
     *
     * @param finalRawTranscript ASR 给出的最终原始转写；为空时回退到最近的 transcript 快照。
     * @param needsPolishing 是否还需等待润色终稿；为 false 时直接以原始文本收口。
     *
     * @return 已直接收口时返回 ComposerFinalizeOutcome；进入 Polishing 或当前不在 Live/Frozen 时返回 null。
     */
    fun onRecordingFinished(
        finalRawTranscript: String = latestObservedTranscript.fullText,
        needsPolishing: Boolean = !isSmartDirectMode,
    ): ComposerFinalizeOutcome? {
        // Repeated calls after finishing return null without side effects.
        if (state != State.Live && state != State.Frozen) return null
        val frozen = state == State.Frozen || wasFrozenDuringSession
        // Finishing is set before any editor work, so transcript updates arriving during the batch
        // below are ignored.
        state = State.Finishing

        if (frozen) {
            if (!needsPolishing) {
                // Final and raw are the same string here. Example: frozen prefix "今天天气" with final
                // "今天天气，很好" yields "很好".
                val remainderText = extractRemainderAfterFreeze(
                    writtenBeforeFreeze,
                    finalRawTranscript,
                    finalRawTranscript,
                )
                // The guard keeps a second finalization entry from appending the same remainder
                // twice.
                if (remainderText.isNotEmpty() && !frozenRemainderCommitted) {
                    isInBatchEdit = true
                    editorBridge.beginBatchEdit()
                    try {
                        editorBridge.commitText(remainderText, 1)
                    } finally {
                        editorBridge.endBatchEdit()
                        isInBatchEdit = false
                    }
                    frozenRemainderCommitted = true
                }
                state = State.Done
                // For frozen sessions the outcome and undo snapshot cover only the appended
                // remainder, not the text written before the freeze.
                val finalFiredText = remainderText
                val snapshot = ImeLogic.createUndoSnapshot(remainderText)
                return ComposerFinalizeOutcome(
                    appliedToEditor = remainderText.isNotEmpty(),
                    wasFrozen = true,
                    rawWrittenText = writtenBeforeFreeze,
                    finalCommittedText = finalFiredText,
                    undoSnapshot = snapshot,
                )
            }
            // 润色路径：等待 applyPolishedResult 追加剩余部分。
            state = State.Polishing
            // The remainder is appended later by applyPolishedResult, which reads
            // writtenBeforeFreeze and the polished text.
            return null
        }

        // 常规 Live → Finishing：根据 finalRawTranscript（若给）替换已写入内容。
        val rawText = finalRawTranscript.ifEmpty {
            (pendingThrottledTranscript ?: latestObservedTranscript).fullText
        }
        // An empty finalRawTranscript falls back to the held throttled snapshot, else the latest
        // observed one; the held snapshot is dropped here, so later reads in this method see only
        // latestObservedTranscript.
        pendingThrottledTranscript = null

        isInBatchEdit = true
        editorBridge.beginBatchEdit()
        try {
            // 若宿主静默丢弃了 composing，先清掉残影；没有原始终稿时把最新 interim 作为 final 提交，避免内容丢失。
            if (purgeStaleInterimIfHostDroppedComposing() && rawText.isEmpty()) {
                val pendingInterim = (pendingThrottledTranscript ?: latestObservedTranscript).interim
                if (pendingInterim.isNotEmpty()) {
                    editorBridge.commitText(pendingInterim, 1)
                    committedFinalText += pendingInterim
                }
            }
            val written = committedFinalText + currentInterimText
            // Turning the interim into plain text first lets the read and delete below treat final
            // plus interim as one run of characters.
            editorBridge.finishComposingText()
            // Example: written "我们明天见" and raw "我们明天减" share a 4-character prefix, so 1 character
            // is deleted and "减" committed.
            if (rawText.isNotEmpty() && rawText != written) {
                // 分歧：仅当光标前确实是已写入内容时，才按公共前缀替换差异尾段。
                val tailText = editorBridge.getTextBeforeCursor(written.length, 0)
                // If the editor does not end with exactly the written text, nothing is deleted and
                // the written text is adopted as the committed result.
                if (tailText?.toString() == written) {
                    val diffIndex = written.commonPrefixWith(rawText).length
                    val deleteCount = written.length - diffIndex
                    if (deleteCount > 0) editorBridge.deleteSurroundingText(deleteCount, 0)
                    val tailAppend = rawText.substring(diffIndex)
                    if (tailAppend.isNotEmpty()) editorBridge.commitText(tailAppend, 1)
                    committedFinalText = rawText
                } else {
                    // 无法确认编辑器内容时不改动，保留已写入文本。
                    committedFinalText = written
                }
                currentInterimText = ""
            } else if (currentInterimText.isNotEmpty()) {
                // Raw text matched or was empty: the interim, now plain text, simply joins the
                // committed text.
                committedFinalText += currentInterimText
                currentInterimText = ""
            }
            editorBridge.finishComposingText()
        } finally {
            // endBatchEdit and the flag reset run even if a bridge call throws, so later selection
            // callbacks are not suppressed forever.
            editorBridge.endBatchEdit()
            isInBatchEdit = false
        }

        // Direct mode: the written text (possibly corrected to raw) is the final result and its
        // own undo snapshot.
        if (!needsPolishing) {
            state = State.Done
            val finalText = committedFinalText
            return ComposerFinalizeOutcome(
                appliedToEditor = true,
                wasFrozen = false,
                rawWrittenText = finalText,
                finalCommittedText = finalText,
                undoSnapshot = ImeLogic.createUndoSnapshot(finalText),
            )
        }

        // The draft stays in the editor as plain text until applyPolishedResult replaces it.
        state = State.Polishing
        return null
    }

    /**
     * 收到润色终稿，把当前已写入范围整段替换为终稿文本。
     *
     * - 冻结过的会话只追加终稿中冻结前缀之后的部分；
     * - 录音期间未写入任何内容 → 直接提交终稿；
     * - 用户在等待期间改过光标或无法定位草稿 → 不改动编辑器。
     */
    fun applyPolishedResult(
        polishedText: String,
        fullRawTranscript: String = latestObservedTranscript.fullText,
    ): ComposerFinalizeOutcome {
        // 尚未收口的会话先走录音结束流程（进入 Polishing）。
        if (state == State.Live || state == State.Frozen) {
            // With needsPolishing true, both the frozen and the normal path end in Polishing and
            // return null, leaving the actual replacement to the code below.
            onRecordingFinished(fullRawTranscript, needsPolishing = true)
        }

        val frozen = wasFrozenDuringSession
        if (frozen) {
            // The polished text is matched against the frozen prefix first; fullRawTranscript is
            // used only by the raw-prefix fallback.
            val remainderText = extractRemainderAfterFreeze(writtenBeforeFreeze, polishedText, fullRawTranscript)
            // Shares frozenRemainderCommitted with onRecordingFinished, so the remainder is
            // appended once per session at most.
            if (remainderText.isNotEmpty() && !frozenRemainderCommitted) {
                isInBatchEdit = true
                editorBridge.beginBatchEdit()
                try {
                    editorBridge.commitText(remainderText, 1)
                } finally {
                    editorBridge.endBatchEdit()
                    isInBatchEdit = false
                }
                frozenRemainderCommitted = true
            }
            state = State.Done
            val writtenText = writtenBeforeFreeze
            val finalFiredText = remainderText
            val snapshot = ImeLogic.createUndoSnapshot(remainderText)
            return ComposerFinalizeOutcome(
                appliedToEditor = remainderText.isNotEmpty(),
                wasFrozen = true,
                rawWrittenText = writtenText,
                finalCommittedText = finalFiredText,
                undoSnapshot = snapshot,
            )
        }

        // After finishing, committedFinalText holds the entire draft, interim included.
        val writtenText = committedFinalText
        // Nothing to replace, so the polished text is inserted at the current cursor.
        if (writtenText.isEmpty()) {
            // 录音期间一句话都没写入 → 直接把终稿写入到光标处。
            if (polishedText.isNotEmpty()) {
                isInBatchEdit = true
                editorBridge.beginBatchEdit()
                try {
                    editorBridge.commitText(polishedText, 1)
                } finally {
                    editorBridge.endBatchEdit()
                    isInBatchEdit = false
                }
            }
            state = State.Done
            return ComposerFinalizeOutcome(
                appliedToEditor = polishedText.isNotEmpty(),
                wasFrozen = false,
                rawWrittenText = "",
                finalCommittedText = polishedText,
                undoSnapshot = ImeLogic.createUndoSnapshot(polishedText),
            )
        }

        // A cursor move during Polishing means the draft can no longer be assumed to end at the
        // cursor.
        val applied = !cursorMovedDuringPolish
        if (!applied) {
            state = State.Done
            return ComposerFinalizeOutcome(
                appliedToEditor = false,
                wasFrozen = false,
                rawWrittenText = writtenText,
                finalCommittedText = writtenText,
                undoSnapshot = null,
            )
        }

        // 先确认光标前实际残留的草稿长度，避免直接按 writtenText.length 删除时误删草稿之前的正文。
        val draftReplaceLength = resolveDraftReplaceLength(writtenText)
        // 替换前光标前的草稿原文，供删除失效检测使用。
        val strictMatch = draftReplaceLength.takeIf { it > 0 }?.let {
            // The exact editor text about to be replaced; it can differ from writtenText in
            // whitespace when the fuzzy match in resolveDraftReplaceLength was used.
            editorBridge.getTextBeforeCursor(it, 0)?.toString()
        }
        // A non-positive length means the draft was not found before the cursor; the editor is
        // left as is and no undo snapshot is produced.
        if (draftReplaceLength <= 0) {
            state = State.Done
            return ComposerFinalizeOutcome(
                appliedToEditor = false,
                wasFrozen = false,
                rawWrittenText = writtenText,
                finalCommittedText = writtenText,
                undoSnapshot = null,
            )
        }

        isInBatchEdit = true
        editorBridge.beginBatchEdit()
        try {
            // Closing composing first ensures the delete counts plain characters only.
            editorBridge.finishComposingText()
            editorBridge.deleteSurroundingText(draftReplaceLength, 0)
            editorBridge.commitText(polishedText, 1)
        } finally {
            editorBridge.endBatchEdit()
            isInBatchEdit = false
        }
        // Compares against the exact replaced text when known, else against writtenText.
        repairDuplicatedDraftIfHostIgnoredDeletion(strictMatch ?: writtenText, polishedText)
        state = State.Done
        // Records the replaced draft together with the length of the polished text that replaced
        // it.
        val undoSnapshot = UndoSnapshot(writtenText, polishedText.length)
        return ComposerFinalizeOutcome(
            appliedToEditor = true,
            wasFrozen = false,
            rawWrittenText = writtenText,
            finalCommittedText = polishedText,
            undoSnapshot = undoSnapshot,
        )
    }

    /**
     * 终稿替换后，若宿主没有真正执行 deleteSurroundingText，光标前会同时留有草稿和终稿。
     * 检测到光标前恰为 rawDraft + polished 时，整段删除并重新提交终稿。
     */
    private fun repairDuplicatedDraftIfHostIgnoredDeletion(
        rawDraft: String,
        polished: String,
    ) {
        // Either side empty would make the duplicate check meaningless.
        if (rawDraft.isEmpty()) return
        if (polished.isEmpty()) return
        val mixedText = rawDraft + polished

        val afterMixed = editorBridge.getTextBeforeCursor(mixedText.length, 0)?.toString()
        // Example: draft "abc" and polished "ABC": if the delete was ignored the editor ends with
        // "abcABC", which matches, so all 6 characters are removed and "ABC" is recommitted.
        if (afterMixed != mixedText) return

        isInBatchEdit = true
        editorBridge.beginBatchEdit()
        try {
            editorBridge.deleteSurroundingText(mixedText.length, 0)
            editorBridge.commitText(polished, 1)
        } finally {
            editorBridge.endBatchEdit()
            isInBatchEdit = false
        }
    }

    /**
     * 取消当前 session。不写 Undo snapshot。
     *
     * @param rollbackWrittenText true：清掉流式期间已写入的草稿（冻结过的会话除外）；false：保留草稿。
     */
    fun cancelSession(rollbackWrittenText: Boolean = true) {
        // 未录音（Idle）或已收口（Done）：只回到 Idle。
        if (state == State.Idle || state == State.Done) {
            // Cancelling an inactive session touches no editor text.
            state = State.Idle
            return
        }

        isInBatchEdit = true
        editorBridge.beginBatchEdit()
        try {
            // Frozen sessions always keep their text, whatever rollbackWrittenText says.
            if (rollbackWrittenText && !wasFrozenDuringSession) {
                // 仅当光标前仍是已写入内容时才删除
                if (currentInterimText.isNotEmpty()) {
                    // An empty composing text removes the interim span still shown in the editor.
                    editorBridge.setComposingText("", 1)
                    currentInterimText = ""
                }
                if (committedFinalText.isNotEmpty()) {
                    val beforeText = editorBridge.getTextBeforeCursor(committedFinalText.length, 0)
                    // Deletes only when the editor still ends with the committed text, so user
                    // edits are not removed.
                    if (beforeText?.toString() == committedFinalText) {
                        editorBridge.deleteSurroundingText(committedFinalText.length, 0)
                    }
                    // Cleared even when the deletion was skipped, since the session is ending.
                    committedFinalText = ""
                }
            } else {
                // 保留草稿：仅 finish composing
                editorBridge.finishComposingText()
            }
        } finally {
            editorBridge.endBatchEdit()
            isInBatchEdit = false
        }
        // Returns to Idle rather than Done, so the session can be restarted immediately.
        state = State.Idle
    }

    /** 清空会话状态并回到 Idle。 */
    fun reset() {
        // Unlike startSession, this leaves anchor, anchorPrefix, latestObservedTranscript,
        // lastFlushAtMs and hostDroppedComposing unchanged.
        committedFinalText = ""
        currentInterimText = ""
        writtenBeforeFreeze = ""
        wasFrozenDuringSession = false
        pendingThrottledTranscript = null
        cursorMovedDuringPolish = false
        frozenRemainderCommitted = false
        state = State.Idle
    }

    // ────────────────── 内部辅助 ──────────────────

    /**
     * 把 transcript 的 targetFinal/targetInterim 写入编辑器。
     *
     * 顺序：
     * 1. final 有变化时，先删掉当前 interim 残留；
     * 2. 以公共前缀为基准，删掉 committedFinalText 的差异尾段，再 commitText 新段；
     * 3. 写入新的 targetInterim（setComposingText），并把 currentInterimText 更新为目标值；
     * 4. 修复宿主静默丢弃 composing 留下的残影。
     */
    private fun flushToEditor(targetFinal: String, targetInterim: String, nowMs: Long) {
        // The flag makes selection callbacks during these edits return early in onUpdateSelection.
        isInBatchEdit = true
        editorBridge.beginBatchEdit()
        try {
            // 若节流期间宿主丢弃了 composing，先清掉残影。
            purgeStaleInterimIfHostDroppedComposing()
            // Pre-edit values are kept for healSilentComposingDrop, which must know what was in
            // the editor before this flush.
            val oldFinal = committedFinalText
            val oldInterim = currentInterimText
            val finalUnchanged = targetFinal == committedFinalText
            var appendedFinal = ""
            var interimAfter = ""

            if (!finalUnchanged) {
                // 1) 先收起并删掉 interim，否则下方 delete/commit 会冲突。
                if (currentInterimText.isNotEmpty()) {
                    // The interim becomes plain text and is then deleted by the length confirmed
                    // before the cursor.
                    editorBridge.finishComposingText()
                    val removeLen = resolveDraftReplaceLength(currentInterimText)
                    if (removeLen > 0) {
                        editorBridge.deleteSurroundingText(removeLen, 0)
                    }
                    currentInterimText = ""
                }
                // 2) final 字符级对比：删差异尾段，再追加新段。
                val commonStable = committedFinalText.commonPrefixWith(targetFinal).length
                val truncatedStart = committedFinalText.substring(commonStable)
                if (truncatedStart.isNotEmpty()) {
                    editorBridge.finishComposingText()
                    // Deletes only when the stale tail can be located before the cursor.
                    val removeLen = resolveDraftReplaceLength(truncatedStart)
                    if (removeLen > 0) {
                        editorBridge.deleteSurroundingText(removeLen, 0)
                    }
                }
                val appended = targetFinal.substring(commonStable)
                if (appended.isNotEmpty()) editorBridge.commitText(appended, 1)
                appendedFinal = appended
                // committedFinalText follows the target even if the deletion above was skipped.
                committedFinalText = targetFinal
            }
            // 3) 写入新的 interim（composing）。
            if (targetInterim.isNotEmpty()) {
                val changed = targetInterim != currentInterimText
                // When final changed, the old interim was deleted above, so it must be set again
                // even if its text is the same.
                if (changed || !finalUnchanged) {
                    editorBridge.setComposingText(targetInterim, 1)
                    interimAfter = targetInterim
                }
                // Updated even when no call was made, because the editor already shows this
                // interim.
                currentInterimText = targetInterim
            } else {
                // Clearing the interim while final changed needs no work here: the deletion in
                // step 1 already removed it.
                if (finalUnchanged && currentInterimText.isNotEmpty()) {
                    // 边界：interim 清空但 final 没变，只能主动删内容再清 composing。
                    editorBridge.finishComposingText()
                    val removeLen = resolveDraftReplaceLength(currentInterimText)
                    // If the interim cannot be located, clearing composing is used instead of
                    // deleting.
                    if (removeLen > 0) editorBridge.deleteSurroundingText(removeLen, 0)
                    else editorBridge.setComposingText("", 1)
                }
                currentInterimText = ""
            }
            // 4) 若宿主静默丢弃了旧 composing，旧 interim 会残留在光标前，这里修复。
            healSilentComposingDrop(
                oldFinal,
                oldInterim,
                appendedFinal,
                interimAfter,
                targetInterim.isEmpty() && finalUnchanged,
            )
            // Set only after all edits succeed; an exception leaves the previous flush time.
            lastFlushAtMs = nowMs
        } finally {
            editorBridge.endBatchEdit()
            isInBatchEdit = false
        }
    }

    /**
     * 若 [hostDroppedComposing] 已置位且 [currentInterimText] 非空，
     * 删除光标前残留的旧 interim 并清空 [currentInterimText]。
     *
     * @return 是否实际清理了残影。
     */
    private fun purgeStaleInterimIfHostDroppedComposing(): Boolean {
        // Cleared before any check, so a failed lookup does not trigger another purge later.
        if (!hostDroppedComposing) return false
        hostDroppedComposing = false
        val stale = currentInterimText
        if (stale.isEmpty()) return false
        val staleLen = resolveDraftReplaceLength(stale)
        // A negative length means the stale text was not found, and nothing is deleted.
        if (staleLen <= 0) return false  // 保守：无法确认残影位置时不删除
        editorBridge.finishComposingText()
        editorBridge.deleteSurroundingText(staleLen, 0)
        currentInterimText = ""
        return true
    }

    /**
     * 宿主静默丢弃 composing 时，旧 interim 会作为普通文本残留在本次写入内容之前。
     * 若光标前恰为 oldInterim + 本次写入内容且无歧义，整段删除后重写本次内容；
     * 若本次只清空了 interim，则仅删除残留的 oldInterim。
     */
    private fun healSilentComposingDrop(
        oldFinal: String,
        oldInterim: String,
        appendedFinal: String,
        interimAfter: String,
        clearedInterim: Boolean,
    ) {
        // No interim was composing before this flush, so nothing can have been left behind.
        if (oldInterim.isEmpty()) return

        // Everything this flush newly wrote: the appended final plus the new composing text.
        val refFull = appendedFinal + interimAfter
        if (refFull.isNotEmpty()) {
            val buffer = oldInterim + refFull
            // Example: if anchorPrefix + oldFinal + refFull already ends with oldInterim +
            // refFull, the editor could legitimately show that text, so the repair is skipped.
            if (!isAmbiguousTail(anchorPrefix + oldFinal + refFull, buffer)) {
                val textBeforeCursor = editorBridge.getTextBeforeCursor(buffer.length, 0)
                // Repairs only when the editor holds the stale interim followed by exactly this
                // flush's text.
                if (textBeforeCursor?.toString() == buffer) {
                    editorBridge.finishComposingText()
                    editorBridge.deleteSurroundingText(buffer.length, 0)
                    if (appendedFinal.isNotEmpty()) {
                        editorBridge.commitText(appendedFinal, 1)
                    }
                    if (interimAfter.isNotEmpty()) {
                        editorBridge.setComposingText(interimAfter, 1)
                    }
                    return
                }
            }
        } else if (clearedInterim && !isAmbiguousTail(anchorPrefix + oldFinal, oldInterim)) {
            // Reached only when this flush cleared the interim without changing final, and the
            // tail is unambiguous.
            val textBeforeCursor = editorBridge.getTextBeforeCursor(oldInterim.length, 0)
            if (textBeforeCursor?.toString() == oldInterim) {
                editorBridge.finishComposingText()
                editorBridge.deleteSurroundingText(oldInterim.length, 0)
            }
        }
    }

    /**
     * 判定 [suspectTail] 是否存在歧义：若它本就是 [honoredBuffer] 的结尾，
     * 或 anchor 窗口已满而 [honoredBuffer] 比 [suspectTail] 短（无法看到足够上文），
     * 子串对账可能误判，调用方应跳过修复。
     */
    private fun isAmbiguousTail(honoredBuffer: String, suspectTail: String): Boolean {
        // Example: honoredBuffer "哈哈哈" and suspectTail "哈哈": the expected text already ends with
        // the suspect, so matching it cannot prove leftovers.
        if (honoredBuffer.endsWith(suspectTail)) return true
        // A full window of 64 characters may be cut off on the left; a honored buffer shorter than
        // the suspect then cannot rule out a match further back.
        return anchorPrefix.length >= ANCHOR_PREFIX_WINDOW && honoredBuffer.length < suspectTail.length
    }

    /**
     * 求出光标前应删除的草稿长度。
     *
     * 先要求光标前恰为 writtenText；否则在稍大的窗口内寻找去掉空白后与 writtenText 一致的最短尾段。
     * 找不到时返回 -1。
     */
    private fun resolveDraftReplaceLength(writtenText: String): Int {
        // The fast path: an exact match returns the full length.
        val exactTail = editorBridge.getTextBeforeCursor(writtenText.length, 0)
        if (exactTail?.toString() == writtenText) return writtenText.length

        // Whitespace-only drafts have nothing to match on and give -1.
        val compactWritten = writtenText.filterNot(Char::isWhitespace)
        if (compactWritten.isEmpty()) return -1

        // Reads up to 32 extra characters to tolerate whitespace the host inserted or removed.
        val observedTail = editorBridge
            .getTextBeforeCursor(writtenText.length + DRAFT_MATCH_SLACK, 0)
            ?.toString()
            ?: return -1

        // Example: written "hello world", editor ending "say helloworld": candidates grow from the
        // right until "helloworld" matches compactly, giving 10.
        for (candidateLength in 1..observedTail.length) {
            val candidateTail = observedTail.substring(observedTail.length - candidateLength)
            val candidateCompact = candidateTail.filterNot(Char::isWhitespace)

            // Compact length only grows with the candidate, so once it exceeds the target, no
            // longer candidate can match.
            if (candidateCompact.length > compactWritten.length) return -1

            if (candidateCompact == compactWritten) {
                // 候选尾段不能以空白起始，否则删除量会多出前导空白，越过草稿起点误删上文。
                val leadingWhitespace = candidateTail
                    .indexOfFirst { ch -> !ch.isWhitespace() }
                    .coerceAtLeast(0)
                // A candidate with leading whitespace is skipped and a longer one is tried.
                if (leadingWhitespace > 0) continue
                return candidateTail.length
            }
        }

        // Also reached when the window is shorter than the compact draft.
        return -1
    }

    // ────────────────── 静态工具 ──────────────────

    companion object {
        /**
         * 默认节流间隔（毫秒）。仅 interim 变化时受限流控制，
         * final 变化、强制刷新不受影响。
         */
        const val MIN_UPDATE_INTERVAL_MS: Long = 66L

        /** 宿主未提供候选区位置时使用的哨兵值。 */
        const val CANDIDATES_UNKNOWN: Int = -2

        /** startSession 捕获的 anchor 左侧窗口字数。 */
        private const val ANCHOR_PREFIX_WINDOW: Int = 64

        /** 模糊匹配草稿时额外读取的字符数。 */
        private const val DRAFT_MATCH_SLACK = 32

        /** 黑名单：这些终端 / SSH 类应用始终禁用 Live Write。 */
        val LIVE_WRITE_BLACKLIST_PACKAGES: Set<String> = setOf(
            "com.termux",
            "com.termux.nvim",
            "com.termux.x11",
            "org.connectbot",
            "com.sonelli.juicessh",
            "jackpal.androidterm",
            "com.offsec.nethunter.kex",
        )

        /** 在开始录音时决定是否启用 Live Write（不带路由计划）。 */
        fun shouldEnableLiveWrite(
            settings: AppSettings,
            intentMode: VoiceIntentMode,
            effectiveSelectedText: String,
            hasStreamingSession: Boolean,
            targetPackage: String,
            isFloatingBubbleChannel: Boolean = false,
        ): Boolean = shouldEnableLiveWrite(
            settings,
            intentMode,
            effectiveSelectedText,
            hasStreamingSession,
            targetPackage,
            isFloatingBubbleChannel,
            null,
        )

        /** 在开始录音时决定是否启用 Live Write；给出路由计划时以其判定为准。 */
        fun shouldEnableLiveWrite(
            settings: AppSettings,
            intentMode: VoiceIntentMode,
            effectiveSelectedText: String,
            hasStreamingSession: Boolean,
            targetPackage: String,
            isFloatingBubbleChannel: Boolean = false,
            routePlan: RoutePlan?,
        ): Boolean {
            // Each check that fails returns false; a route plan is consulted only after all of
            // them pass.
            if (!settings.liveWriteToEditor) return false
            if (isFloatingBubbleChannel) return false
            if (intentMode != VoiceIntentMode.DICTATE) return false
            if (effectiveSelectedText.isNotBlank()) return false
            if (!hasStreamingSession) return false
            // The package is trimmed; an empty package skips the blacklist check.
            val pkg = targetPackage.trim()
            if (pkg.isNotEmpty() && pkg in LIVE_WRITE_BLACKLIST_PACKAGES) return false
            // When a route plan is given, its flag replaces the pipeline and protocol checks
            // below.
            if (routePlan != null) return routePlan.liveWriteCapable
            // 仅 DUAL_STAGE 且非 OpenAI HTTP 转写时启用。
            if (settings.pipelineMode != PipelineMode.DUAL_STAGE) return false
            // DUAL_STAGE with any protocol except OPENAI_HTTP enables live writing.
            return settings.sttConfig.protocol != SttProtocol.OPENAI_HTTP
        }

        /**
         * 直推开关：仅当 pipelineMode=DUAL_STAGE + ASR=Gemini Live WS + LLM 主开关=OFF +
         * voiceIntentMode=DICTATE 时启用 STT → 编辑器直写（无润色终稿替换）。
         */
        fun isSmartDirectDictation(
            settings: AppSettings,
            intentMode: VoiceIntentMode,
            routePlan: RoutePlan? = null,
        ): Boolean {
            // 给出路由计划时，非云 ASR 不进入直推。
            if (routePlan != null && routePlan.asr !is AsrRoute.Cloud) return false
            // All four conditions must hold; a non-null route plan must also have a cloud ASR
            // route.
            return settings.pipelineMode == PipelineMode.DUAL_STAGE
                && settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS
                && !settings.llmConfig.enabled
                && intentMode == VoiceIntentMode.DICTATE
        }

        /**
         * 冻结后 add-only 终稿提取。纯函数、无状态：
         * 前缀精确匹配 → 去掉衔接处标点；字母数字逐字匹配 → 同样处理；raw 前缀兜底；都不中返回完整 final。
         */
        fun extractRemainderAfterFreeze(
            writtenPrefix: String,
            finalText: String,
            rawTranscript: String = finalText,
        ): String {
            // With no frozen prefix, the whole final text counts as new.
            if (writtenPrefix.isEmpty()) return finalText
            // Nothing new if the final is empty or identical to the frozen prefix.
            if (finalText.isEmpty() || finalText == writtenPrefix) return ""
            if (finalText.startsWith(writtenPrefix)) {
                var cut = writtenPrefix.length
                // Skips the listed separator characters at the seam. Example: prefix "今天天气", final
                // "今天天气，很好。" returns "很好。".
                while (cut < finalText.length && finalText[cut] in "\uFF0C\u3002\uFF1F\uFF01\uFF1B\u3001,.?! ") cut++
                return finalText.substring(cut)
            }
            // 忽略标点、空白与大小写，按字母数字逐字匹配冻结前缀。
            val anchorLetters = writtenPrefix.filter { it.isLetterOrDigit() }
            // Example: prefix "Hello, world", final "hello world! next": letters match
            // case-insensitively through "world", the "! " is skipped, and "next" is returned.
            if (anchorLetters.isNotEmpty()) {
                var cut = 0
                var matched = 0
                while (cut < finalText.length && matched < anchorLetters.length) {
                    val c = finalText[cut]
                    if (c.isLetterOrDigit()) {
                        if (c.lowercaseChar() == anchorLetters[matched].lowercaseChar()) {
                            matched++
                        } else {
                            // The first differing letter or digit ends this strategy and falls
                            // through to the raw fallback.
                            break
                        }
                    }
                    cut++
                }
                // A final that runs out before all prefix letters match also falls through.
                if (matched == anchorLetters.length) {
                    while (cut < finalText.length && finalText[cut] in "\uFF0C\u3002\uFF1F\uFF01\uFF1B\u3001,.?! ") cut++
                    return finalText.substring(cut)
                }
            }
            // 兜底：原始转写以冻结前缀开头时，取其后的部分。
            if (rawTranscript.startsWith(writtenPrefix) && rawTranscript.length > writtenPrefix.length) {
                // Used only when the raw transcript starts with the exact prefix and is longer; no
                // separator characters are skipped here.
                return rawTranscript.substring(writtenPrefix.length)
            }
            // Nothing matched, so the whole final text is appended after the frozen text.
            return finalText
        }
    }
}
