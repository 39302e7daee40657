/*
 * Sealed set of commit intents the coordinator emits, where each case carries only the data its
 * kind of commit needs and Composite groups several cases into one list.
 */
package com.elsalin.core.ime.coordinator

/**
 * 协调器对候选提交意图的统一描述。
 */
sealed interface CommitAction {
    data class PlainText(
        val text: String,
        /** 是否为 RIME 原生候选上屏。 */
        val fromRimeNative: Boolean = false,
    ) : CommitAction
    /** 重复上屏最近一次提交的文本。 */
    data object RepeatLastCommit : CommitAction
    /** 撤销最近一次提交。 */
    data object UndoLastCommit : CommitAction
    data class PairedText(val left: String, val right: String) : CommitAction
    /**
     * The default toast message embeds the copied text itself.
     */
    data class CopyToClipboard(val text: String, val toastMessage: String = "✓ 已复制拆码: $text") : CommitAction
    data class Command(
        val commandType: DirectCommandType,
        val payload: String = "",
    ) : CommitAction
    data class Composite(val steps: List<CommitAction>) : CommitAction
}
