/*
 * Follows one draft from the moment it is written into the editor until it is sent, then compares
 * the draft with the text actually sent and reports style observations through onLearningEvent.
 * Callers drive it with events. onPreviewCardApplied opens a session in PREVIEW_IN_EDITOR,
 * onDraftCommittedOnExit moves it to COMMITTED_EDITING, and selection or text updates feed editor
 * snapshots. Delete, undo and input-target events mark the session or cancel it. All timing comes
 * from the injected clock, and every exit path goes through clearSession, which resets the shared
 * timestamps and flags. finalizeAndEmit clears the session before emitting, so a session emits at
 * most one event.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * JevDraftFeedbackMonitor — 草稿反馈监听状态机
 *
 * 追踪写入编辑器的草稿，在发送时将草稿与最终发送正文比对，
 * 抽取风格观察并发出学习事件。
 *
 * 状态机生命周期：
 * - `IDLE`：无活动会话（会话清除后进入）
 * - `PREVIEW_IN_EDITOR`：导入卡片写入编辑器时进入
 * - `COMMITTED_EDITING`：草稿上屏提交后仍在继续编辑时进入
 */
class JevDraftFeedbackMonitor(
    private val clock: JevClock = JevSystemClock,
    private val onLearningEvent: (FeedbackLearningEvent) -> Unit,
    private val onDirectSendDuringPreview: () -> Unit = {}
) {
    enum class MonitorPhase { IDLE, PREVIEW_IN_EDITOR, COMMITTED_EDITING }

    var phase: MonitorPhase = MonitorPhase.IDLE
        private set

    // Non-null whenever phase is not IDLE: onPreviewCardApplied sets both together and
    // clearSession resets both together.
    private var activeContext: TrackedJevDraftContext? = null
    // Last editor text seen non-empty, which may include the initial input prefix; in
    // COMMITTED_EDITING it becomes the sent text.
    private var latestNonEmptySnapshot: String = ""
    private var lastNonEmptySnapshotAtMs: Long = 0L
    private var lastSnapshotReadAtMs: Long = 0L
    private var lastPreviewAppliedAtMs: Long = 0L
    private var committedAtMs: Long = 0L
    // 0 means no delete, cut or undo has been recorded; otherwise it is compared against
    // DELETE_GUARD_MS.
    private var lastDeleteOrCutAtMs: Long = 0L
    private var userClearedToEmpty: Boolean = false
    private var userUndidDraft: Boolean = false
    // While true, updates and polling are ignored, so editor changes caused by writing a card are
    // not read as user edits or as a send; clearSession also resets it.
    private var isApplyingCardTransition: Boolean = false

    fun beginCardApplyTransition() {
        isApplyingCardTransition = true
    }

    fun endCardApplyTransition() {
        isApplyingCardTransition = false
    }

    // Replaces any earlier session without emitting, and seeds the snapshot with prefix plus draft
    // so that a send before any snapshot is read still has text.
    fun onPreviewCardApplied(ctx: TrackedJevDraftContext) {
        val now = clock.nowMs()
        activeContext = ctx
        phase = MonitorPhase.PREVIEW_IN_EDITOR
        latestNonEmptySnapshot = ctx.initialInputPrefix + ctx.draftText
        lastNonEmptySnapshotAtMs = now
        lastSnapshotReadAtMs = now
        lastPreviewAppliedAtMs = now
        lastDeleteOrCutAtMs = 0L
        userClearedToEmpty = false
        userUndidDraft = false
    }

    // Acts only in PREVIEW_IN_EDITOR; a trimmed draft shorter than two characters, such as "a "
    // becoming "a", ends the session instead.
    fun onDraftCommittedOnExit(committedDraft: String) {
        val ctx = activeContext ?: return
        if (phase != MonitorPhase.PREVIEW_IN_EDITOR) return

        val cleanDraft = committedDraft.trim()
        if (cleanDraft.length < 2) {
            clearSession()
            return
        }

        val now = clock.nowMs()
        activeContext = ctx.copy(draftText = cleanDraft)
        phase = MonitorPhase.COMMITTED_EDITING
        committedAtMs = now
        if (latestNonEmptySnapshot.isBlank()) {
            latestNonEmptySnapshot = ctx.initialInputPrefix + cleanDraft
            lastNonEmptySnapshotAtMs = now
        }
    }

    // A hint of 0 means the delete emptied the editor; the default -1 means unknown and sets no
    // flag.
    fun onUserDeleteOrCutTriggered(remainingTextLengthHint: Int = -1) {
        if (phase == MonitorPhase.IDLE) return
        lastDeleteOrCutAtMs = clock.nowMs()
        if (remainingTextLengthHint == 0) userClearedToEmpty = true
    }

    // Undo also starts the delete guard and flags the session, so a following empty editor ends it
    // without emitting.
    fun onUserUndoTriggered() {
        if (phase == MonitorPhase.IDLE) return
        lastDeleteOrCutAtMs = clock.nowMs()
        userUndidDraft = true
    }

    // A fieldId of 0 on either side matches any field: stored 7 and new 0 count as the same field,
    // but any package change clears the session.
    fun onInputTargetChanged(packageName: String, fieldId: Int) {
        val ctx = activeContext ?: return
        val samePackage = packageName == ctx.targetPackage
        val sameField = fieldId == 0 || ctx.fieldId == 0 || fieldId == ctx.fieldId
        if (!samePackage || !sameField) clearSession()
    }

    // Polling can also expire the session: after a commit at 1_000 ms, a check at 46_001 ms clears
    // it; with the last read at 1_100 and now at 1_300, 200 < 250 returns false.
    fun shouldPollSnapshotNow(isComposing: Boolean): Boolean {
        if (phase != MonitorPhase.COMMITTED_EDITING || isComposing || isApplyingCardTransition) return false
        val now = clock.nowMs()
        if (now - committedAtMs > COMMIT_WINDOW_MS) {
            clearSession()
            return false
        }
        return (now - lastSnapshotReadAtMs) >= SNAPSHOT_THROTTLE_MS
    }

    fun onSelectionOrTextUpdated(
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
        isComposing: Boolean,
        editorTextSnapshot: String?
    ) {
        if (phase == MonitorPhase.IDLE || isApplyingCardTransition) return
        // Guards against a non-IDLE phase with no context by resetting to IDLE.
        val ctx = activeContext ?: run { clearSession(); return }
        val now = clock.nowMs()
        if (phase == MonitorPhase.COMMITTED_EDITING && (now - committedAtMs) > COMMIT_WINDOW_MS) {
            clearSession()
            return
        }
        if (isComposing) return

        // A null snapshot means none was supplied, so the read time is not updated.
        val snapshot = editorTextSnapshot?.take(MAX_TRACKED_CHARS)
        if (snapshot != null) {
            lastSnapshotReadAtMs = now
            // Any non-empty text ends handling here, so only an empty editor can be taken as a
            // send.
            if (snapshot.isNotEmpty()) {
                latestNonEmptySnapshot = snapshot
                lastNonEmptySnapshotAtMs = now
                userClearedToEmpty = false
                return
            }
        }

        // A send is inferred only when the cursor is at 0, there is no candidate span, and an
        // explicitly empty snapshot was given.
        val isEmptyCandidateState = newSelStart == 0 && newSelEnd == 0 &&
            candidatesStart == -1 && candidatesEnd == -1
        val isEmptySnapshot = snapshot != null && snapshot.isEmpty()
        if (!isEmptyCandidateState || !isEmptySnapshot) return

        // 用户主动清空/撤销/刚删除导致的空编辑器不视为发送
        if (userClearedToEmpty || userUndidDraft) {
            clearSession()
            return
        }
        // Example: delete at 10_000 ms and empty editor at 10_400 ms gives 400 ≤ 600, so the
        // session is cleared with no event.
        if (lastDeleteOrCutAtMs > 0L && (now - lastDeleteOrCutAtMs) <= DELETE_GUARD_MS) {
            clearSession()
            return
        }

        when (phase) {
            MonitorPhase.PREVIEW_IN_EDITOR -> {
                // Returns without clearing, so a later update past the 180 ms settle window can
                // still detect the send.
                if ((now - lastPreviewAppliedAtMs) < PREVIEW_SETTLE_GUARD_MS) return
                // Passes the draft itself, so the sent text equals the committed text.
                finalizeAndEmit(ctx, ctx.draftText, isDirectPreviewSend = true)
                onDirectSendDuringPreview()
            }
            MonitorPhase.COMMITTED_EDITING -> {
                val fullClean = latestNonEmptySnapshot.ifBlank { ctx.draftText }
                // A last non-empty snapshot older than COMMIT_WINDOW_MS is treated as stale and
                // nothing is emitted.
                if ((now - lastNonEmptySnapshotAtMs) <= COMMIT_WINDOW_MS) {
                    finalizeAndEmit(ctx, fullClean, isDirectPreviewSend = false)
                } else {
                    clearSession()
                }
            }
            else -> Unit
        }
    }

    // An explicit send skips the empty-editor checks and guards. The text falls back from trimmed
    // editor text to the trimmed snapshot, then to the draft.
    fun onExplicitImeSendAction(currentEditorText: String?) {
        if (phase == MonitorPhase.IDLE) return
        val ctx = activeContext ?: return
        val candidate = currentEditorText?.trim()?.take(MAX_TRACKED_CHARS).orEmpty()
        val liveText = candidate
            .ifEmpty { latestNonEmptySnapshot.trim() }
            .ifEmpty { ctx.draftText }

        val isDirectPreviewSend = phase == MonitorPhase.PREVIEW_IN_EDITOR
        finalizeAndEmit(ctx, liveText, isDirectPreviewSend)
        if (isDirectPreviewSend) onDirectSendDuringPreview()
    }

    fun clearSession() {
        phase = MonitorPhase.IDLE
        activeContext = null
        latestNonEmptySnapshot = ""
        lastNonEmptySnapshotAtMs = 0L
        lastSnapshotReadAtMs = 0L
        lastPreviewAppliedAtMs = 0L
        committedAtMs = 0L
        lastDeleteOrCutAtMs = 0L
        userClearedToEmpty = false
        userUndidDraft = false
        isApplyingCardTransition = false
    }

    /**
     * 执行比对抽取 → 发送学习事件
     */
    private fun finalizeAndEmit(
        ctx: TrackedJevDraftContext,
        latestSnapshot: String,
        isDirectPreviewSend: Boolean
    ) {
        // 剔除开头的初始输入前缀
        val coreVerifiedText = if (
            ctx.initialInputPrefix.isNotEmpty() &&
            latestSnapshot.startsWith(ctx.initialInputPrefix)
        ) {
            // Example: prefix "Re: " with snapshot "Re: ok thanks" gives "ok thanks"; without the
            // prefix the whole trimmed text is used.
            latestSnapshot.removePrefix(ctx.initialInputPrefix).trim()
        } else {
            latestSnapshot.trim()
        }

        // The session ends here even when no event follows, including when the analyzer returns
        // null.
        clearSession()
        if (coreVerifiedText.isEmpty()) return

        val obs = DraftDiffAnalyzer.extractFeatureObservations(
            committed = ctx.draftText,
            sent = coreVerifiedText,
            activeFeatures = ctx.activeStyleFeatures
        ) ?: return

        // 发送学习事件（不过滤观察）
        onLearningEvent(
            FeedbackLearningEvent(
                anchor = ctx.anchor,
                topology = ctx.topology,
                ephemeralPrivateTag = ctx.ephemeralPrivateTag,
                ephemeralGroupTag = ctx.ephemeralGroupTag,
                adoptedAxisGroup = ctx.axisGroup,
                adoptedRawIndex = ctx.rawSlotIndex,
                wasTopPinnedSlot = ctx.wasTopPinnedSlot,
                featureObservations = obs,
                includeMaskedHint = ctx.includeMaskedHint,
                isZeroEditDirectSend = isDirectPreviewSend
            )
        )
    }

    companion object {
        const val SNAPSHOT_THROTTLE_MS: Long = 250L
        /**
         * Bounds both the time since commit and the age of the last non-empty snapshot.
         */
        const val COMMIT_WINDOW_MS: Long = 45_000L
        const val DELETE_GUARD_MS: Long = 600L
        const val PREVIEW_SETTLE_GUARD_MS: Long = 180L
        const val HOST_CLEAR_MAX_GAP_MS: Long = COMMIT_WINDOW_MS
        /**
         * Caps snapshot length; explicit send text is trimmed before the cap is applied.
         */
        const val MAX_TRACKED_CHARS: Int = 500
    }
}
