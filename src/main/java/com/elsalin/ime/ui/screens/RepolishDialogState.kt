package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.network.PipelineExecutionResult

/**
 * "重新润色"弹窗状态
 *
 * fromAudioRetry: 是否来自语音重试。
 */
internal data class RepolishDialogState(
    val sourceRecord: HistoryRecord,
    val styleUsed: ToneStyle,
    val executionResult: PipelineExecutionResult,
    val fromAudioRetry: Boolean = false
)
