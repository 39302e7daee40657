package com.elsalin.core.ime.coordinator

/**
 * 协调器处理一次物理键之后的产物。
 */
sealed interface CoordinatorKeyOutcome {
    /** 提交动作及新的 UI；[feedToAutoLearn] 表示是否送入自动学习。 */
    data class Commit(
        val action: CommitAction,
        val ui: CoordinatorUiSnapshot,
        val feedToAutoLearn: Boolean,
    ) : CoordinatorKeyOutcome

    /** 非提交类消化或预编辑刷新；[ui] 为新的 UI。 */
    data class Consumed(val ui: CoordinatorUiSnapshot) : CoordinatorKeyOutcome

    /** 按键未被协调器处理，交回 IME。 */
    data object PassThrough : CoordinatorKeyOutcome
}
