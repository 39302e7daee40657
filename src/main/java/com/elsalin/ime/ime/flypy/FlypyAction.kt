/*
 * The two outcomes of handling input: commit text, optionally staying in composition, or
 * ConsumedComposing, which carries no data.
 */
package com.elsalin.ime.ime.flypy

sealed interface FlypyAction {
    data class CommitText(
        val committed: String,
        /** true 表示上屏后仍保留组合状态。 */
        val remainComposing: Boolean = false,
    ) : FlypyAction

    data object ConsumedComposing : FlypyAction
}
