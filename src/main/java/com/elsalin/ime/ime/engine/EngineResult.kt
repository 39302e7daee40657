package com.elsalin.ime.ime.engine

/**
 * Each key event ends consumed, passed through, or committing text.
 */
sealed interface EngineResult {
    /** 已消费事件。 */
    data object Consumed : EngineResult

    /** 引擎不处理该事件，交由调用者透传。 */
    data object PassThrough : EngineResult

    /**
     * 提交文本。
     * @param remainComposing true 表示提交后仍处于组字状态。
     */
    data class Commit(val text: String, val remainComposing: Boolean = false) : EngineResult
}
