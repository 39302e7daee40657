package com.elsalin.ime.commit

import android.view.inputmethod.InputConnection
import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.coordinator.DirectCommandType
import com.elsalin.core.ime.profile.SchemaProfile

class AndroidCommitExecutor(
    private val connectionProvider: () -> EditorBatchConnection?,
    private val onCopyClipboard: (text: String, toastMessage: String) -> Unit = { _, _ -> },
    /**
     * 命令類 CommitAction 的派發 callback，由宿主建構時注入。
     * 預設為 no-op。
     */
    private val onDirectCommand: (DirectCommandType) -> Unit = {},
    /**
     * PlainText / PairedText 成功上屏且允許 auto-learn 時呼叫，傳入上屏的文字。
     */
    private val onAutoLearnEligibleCommit: (String) -> Unit = {},
    /**
     * PlainText / PairedText 成功上屏後的通知 callback。
     * 第 2 參為 allowAutoLearn：
     * - true：本次上屏可餵入 auto-learning。
     * - false：只當作正式 commit，不餵入 auto-learning。
     */
    private val onTextCommitted: (text: String, allowAutoLearn: Boolean) -> Unit = { _, _ -> },
    /** `UndoLastCommit` 由 executor 在 batchEdit 中刪除文字後呼叫本 callback，
     *  供宿主處理 InputConnection 以外的狀態。 */
    private val onUndoExecuted: () -> Unit = {},
) {

    // Undo does not clear this, so Repeat still re-inserts the last text after an Undo.
    var lastCommittedText: String = ""
        private set
    /** 經 PlainText / PairedText 成功上屏且允許 auto-learn 的累計次數（命令類不計）。 */
    var autoLearnCommitCount: Int = 0
        private set
    /**
     * 最後一次上屏動作的 code-unit 長度（Kotlin `String.length`）。
     * PlainText / PairedText 成功 commit 及 [recordExternalCommit] 時設為該文字長度；
     * `UndoLastCommit` 成功刪除後 reset 為 0；pair 追蹤因游標變動失效時也歸 0。
     */
    var lastCommittedCodeUnits: Int = 0
        private set

    /**
     * 上一次 PairedText 的 (left, right) code-unit 長度。游標落在左右之間，
     * Undo 走 `deleteSurroundingText(left, right)` 把整組刪掉；
     * 其他 commit / Undo 後 reset 為 null。
     */
    private var centeredPairUnits: Pair<Int, Int>? = null

    /**
     * PairedText 上屏後預期的游標位置（editor offset）；無法取得 selection 時為 null。
     *
     * 宿主經 [notifyExternalCursorChange] 把真實 selection 餵回來：若新座標等於本欄，
     * 視為自己上屏後的確認通知，不 reset pair 追蹤。
     */
    var expectedCenteredCursor: Int? = null
        private set

    /**
     * onTextCommitted 回呼執行期間為 true；期間 [recordExternalCommit] 不把
     * executor 自己的寫入當成外部 commit。
     */
    private var isExecutingInternalCommit: Boolean = false

    fun execute(
        action: CommitAction,
        profile: SchemaProfile,
        // 由宿主決定本次執行是否把內容餵入 auto-learning；須同時 profile.allowAutoLearn 為真。
        feedToAutoLearn: Boolean = profile.allowAutoLearn,
    ) {
        when (action) {
            is CommitAction.PlainText -> {
                if (action.text.isEmpty()) return
                // A missing connection returns before any state changes, so Undo and Repeat keep
                // targeting the previous commit.
                val ic = connectionProvider() ?: return
                ic.beginBatchEdit()
                ic.commitText(action.text, 1)
                ic.endBatchEdit()
                lastCommittedText = action.text
                lastCommittedCodeUnits = action.text.length
                centeredPairUnits = null
                expectedCenteredCursor = null
                val allowLearning = profile.allowAutoLearn && feedToAutoLearn
                if (allowLearning) {
                    autoLearnCommitCount++
                    onAutoLearnEligibleCommit(action.text)
                }
                // This is set only around onTextCommitted. If the host calls recordExternalCommit
                // from that callback, the call is ignored and cannot overwrite the state set
                // above.
                isExecutingInternalCommit = true
                try {
                    onTextCommitted(action.text, allowLearning)
                } finally {
                    isExecutingInternalCommit = false
                }
            }
            is CommitAction.PairedText -> {
                val ic = connectionProvider() ?: return
                val combined = action.left + action.right
                // 上屏前的游標位置；editor 無法回報 selection 時為 null。
                val preCursor = ic.getExtractedSelectionStart()

                ic.beginBatchEdit()
                ic.commitText(combined, 1)
                // 計算左右之間的落點：
                //   1. 上屏前後都有座標且游標確實移動 → 上屏後游標往回退 right.length。
                //   2. 只有上屏前座標可信 → preCursor + left.length。
                //   3. 只有上屏後座標 → postCursor - right.length。
                //   4. 都沒有 → 以 code point 數送 LEFT 鍵移動游標。
                val postCursor = ic.getExtractedSelectionStart()
                // Example: preCursor 5, left "(", right ")", combined "()". A postCursor of 7
                // gives landing 6. If postCursor still reads 5, case 1 is skipped and case 2 gives
                // 5 + 1 = 6 instead of 5 - 1 = 4.
                val landing = when {
                    preCursor != null &&
                        postCursor != null &&
                        postCursor != preCursor &&
                        postCursor >= action.right.length -> {
                        postCursor - action.right.length
                    }
                    preCursor != null ->
                        preCursor + action.left.length
                    // Requiring postCursor >= combined.length keeps the result at or above
                    // left.length, so it never points before the inserted text.
                    postCursor != null && postCursor >= combined.length ->
                        postCursor - action.right.length
                    else -> null
                }
                if (landing != null && landing >= 0) {
                    ic.setSelection(landing, landing)
                } else {
                    // 無 selection 座標：依 right 的 code point 數送 LEFT，至少一次。
                    val pressCount = action.right.codePointCount(0, action.right.length).coerceAtLeast(1)
                    repeat(pressCount) { ic.sendDpadLeftKeyEvent() }
                }
                ic.endBatchEdit()

                lastCommittedText = combined
                lastCommittedCodeUnits = combined.length
                centeredPairUnits = action.left.length to action.right.length
                // This stays null when LEFT keys were used. notifyExternalCursorChange then treats
                // any collapsed cursor as confirmation.
                expectedCenteredCursor = landing
                val allowLearning = profile.allowAutoLearn && feedToAutoLearn
                if (allowLearning) {
                    autoLearnCommitCount++
                    onAutoLearnEligibleCommit(combined)
                }
                isExecutingInternalCommit = true
                try {
                    onTextCommitted(combined, allowLearning)
                } finally {
                    isExecutingInternalCommit = false
                }
            }
            CommitAction.RepeatLastCommit -> {
                if (lastCommittedText.isNotEmpty()) {
                    // Repeats always pass feedToAutoLearn = false, so they never count toward
                    // autoLearnCommitCount. A repeated pair is committed as plain text with the
                    // cursor after it.
                    execute(CommitAction.PlainText(lastCommittedText), profile, feedToAutoLearn = false)
                }
            }
            CommitAction.UndoLastCommit -> {
                // Undo zeroes this count, so a second Undo in a row does nothing.
                if (lastCommittedCodeUnits <= 0) return
                val ic = connectionProvider() ?: return
                // paired commit 後游標落在左右之間，送 `(before=left, after=right)` 把整組一次刪掉；
                // 非 pair commit 走 `(before=n, after=0)`。
                val pair = centeredPairUnits
                ic.beginBatchEdit()
                if (pair != null) {
                    ic.deleteSurroundingText(pair.first, pair.second)
                } else {
                    ic.deleteSurroundingText(lastCommittedCodeUnits, 0)
                }
                ic.endBatchEdit()
                lastCommittedCodeUnits = 0
                centeredPairUnits = null
                expectedCenteredCursor = null
                onUndoExecuted()
            }
            is CommitAction.CopyToClipboard -> {
                onCopyClipboard(action.text, action.toastMessage)
            }
            is CommitAction.Command -> {
                // 命令類按鍵由宿主注入的 callback 派發；executor 不動 IC 也不改上屏狀態。
                onDirectCommand(action.commandType)
            }
            is CommitAction.Composite -> {
                // Steps run in order with the same flag, so a RepeatLastCommit step sees text
                // committed by an earlier step in the same Composite.
                action.steps.forEach { execute(it, profile, feedToAutoLearn) }
            }
        }
    }

    /**
     * 把 executor 以外直接寫進 IC 的文字同步到 undo / repeat 狀態。
     * 在 executor 自己的 onTextCommitted 回呼期間呼叫時忽略。
     * 同時清 [centeredPairUnits] 與 [expectedCenteredCursor]，因外部寫入後游標
     * 不再是 pair 上屏後的預期位置。
     */
    fun recordExternalCommit(text: String) {
        if (isExecutingInternalCommit) return
        if (text.isEmpty()) return
        lastCommittedText = text
        // 外部 commit 接手後，Undo 的單位由外部文字長度決定，並清掉 pair 追蹤。
        lastCommittedCodeUnits = text.length
        centeredPairUnits = null
        expectedCenteredCursor = null
    }

    /**
     * 宿主從 `onUpdateSelection` 把真實 newSelStart / newSelEnd 餵回來，
     * 讓 executor 判斷這次游標變動是否為 pair 上屏後在預期位置的確認通知。
     * 否則 reset pair 追蹤，避免下一次 Undo 以過時的 pair 長度刪錯文字。
     *
     * 宿主無法給 selection 時傳 `-1/-1`，一律 reset。
     */
    fun notifyExternalCursorChange(newSelStart: Int = -1, newSelEnd: Int = -1) {
        if (newSelStart < 0 && newSelEnd < 0) {
            // The Undo length is zeroed only when a pair was tracked. A plain commit keeps its
            // Undo length across unknown cursor reports.
            if (centeredPairUnits != null) lastCommittedCodeUnits = 0
            centeredPairUnits = null
            expectedCenteredCursor = null
            return
        }
        // 游標摺疊且無預期位置，或正好落在預期位置 → 不清 Undo 追蹤。
        if (newSelStart == newSelEnd &&
            (expectedCenteredCursor == null || expectedCenteredCursor == newSelStart)
        ) return
        // 其餘情形（選取區間、游標搬到別處）一律 reset。
        if (centeredPairUnits != null) lastCommittedCodeUnits = 0
        centeredPairUnits = null
        expectedCenteredCursor = null
    }

    companion object {
        /**
         * A new adapter is built on each provider call, so no InputConnection is cached between
         * calls. A null connection stays null.
         */
        fun fromInputConnection(
            inputConnectionProvider: () -> InputConnection?,
            onCopyClipboard: (text: String, toastMessage: String) -> Unit = { _, _ -> },
            onDirectCommand: (DirectCommandType) -> Unit = {},
            onAutoLearnEligibleCommit: (String) -> Unit = {},
            onTextCommitted: (text: String, allowAutoLearn: Boolean) -> Unit = { _, _ -> },
            onUndoExecuted: () -> Unit = {},
        ): AndroidCommitExecutor = AndroidCommitExecutor(
            { inputConnectionProvider()?.let { RealInputConnectionAdapter(it) } },
            onCopyClipboard,
            onDirectCommand,
            onAutoLearnEligibleCommit,
            onTextCommitted,
            onUndoExecuted,
        )
    }

}
