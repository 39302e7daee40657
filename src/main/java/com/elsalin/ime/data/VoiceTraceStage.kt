package com.elsalin.ime.data

/**
 * 診斷報告中的單一分段，標籤與說明各有 zh / en / zh-TW 三語版本。
 */
data class VoiceTraceStage(
    val key: String = "",
    val toneStep: Int = 0,
    val labelZh: String = "",
    val labelEn: String = "",
    val labelTw: String = "",
    val durationMs: Long = 0L,
    val detailZh: String = "",
    val detailEn: String = "",
    val detailTw: String = "",
)
