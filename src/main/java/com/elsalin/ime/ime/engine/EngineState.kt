package com.elsalin.ime.ime.engine

import com.elsalin.ime.ime.flypy.FlypyCandidate

/** 引擎对外暴露的状态。 */
data class EngineState(
    val preedit: String = "",
    val rawCode: String = "",
    val candidates: List<FlypyCandidate> = emptyList(),
    val hasMore: Boolean = false,
    val isComposing: Boolean = false,
    val isGenerating: Boolean = false,
    /** 当前是否处于 orq 日期模式 */
    val isOrqDateActive: Boolean = false,
    /** orq 日期偏移天数 */
    val orqDateOffsetDays: Int = 0,
    /** T9 音节切分。 */
    val t9Syllables: List<String> = emptyList()
)
