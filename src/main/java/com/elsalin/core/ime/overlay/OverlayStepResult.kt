package com.elsalin.core.ime.overlay

import com.elsalin.core.ime.coordinator.CommitAction

/**
 * 输入事件处理后 Overlay 的显式状态机。
 */
sealed interface OverlayStepResult {
    /** 继续输入，UI 应刷新 Overlay。 */
    data object StayInOverlay : OverlayStepResult

    /** 提交动作并退出 Overlay。 */
    data class CommitAndExit(
        val action: CommitAction,
        /** 提交后需要交回主方案重新处理的字母（可空）。 */
        val replayCharToMainSchema: Char? = null,
    ) : OverlayStepResult

    /** 取消并退出 Overlay。 */
    data object CancelledAndExit : OverlayStepResult
}
