/*
 * Holds one voice recording's latency figures, split into before and after release, each with zh,
 * en and zh-TW text, and renders them as a three-line clipboard report. The report reads only the
 * English strings, the millisecond fields and the stage list.
 */
package com.elsalin.ime.data

/**
 * 語音錄音的分段延遲診斷報告。
 *
 * 延遲分為開頭（mic 初始化／WS 建連）、中間（錄音時長本身）與結尾（放開後的收尾）。
 * 說明文字同時提供 zh / en / zh-TW 三語版本。
 */
data class VoiceLatencyTrace(
    val micInitMs: Long = 0L,
    val wsSetupZh: String = "",
    val wsSetupEn: String = "",
    val wsSetupTw: String = "",
    val recordingDurationMs: Long = 0L,
    val firstPartialMs: Long = 0L,
    val streamHintZh: String = "",
    val streamHintEn: String = "",
    val streamHintTw: String = "",
    val postReleaseTotalMs: Long = 0L,
    val summaryBadgeZh: String = "",
    val summaryBadgeEn: String = "",
    val summaryBadgeTw: String = "",
    val isSlowWarning: Boolean = false,
    val stages: List<VoiceTraceStage> = emptyList(),
) {
    /**
     * 產生複製到剪貼簿的診斷文字，共三行：
     * 標頭（時間、Host、Route）、Pre-Release（mic_init / rec）、Post-Release（E2E 與各分段）。
     * hostApp 為空白時以「App」代替；ws_setup 與 stream_hint 以英文原文輸出。
     */
    fun formatClipboardDiagnostic(
        clockTime: String,
        hostApp: String,
        routeSummary: String,
    ): String {
        // Each stage becomes key:durationMs and the stages are joined by " + ", e.g. asr 300 and
        // llm 120 give "asr:300ms + llm:120ms"; an empty list yields an empty string.
        val stagesPart = stages.joinToString(" + ") { stage -> "${stage.key}:${stage.durationMs}ms" }
        val headline = buildString {
            append("[TypeFree Voice Trace] $clockTime")
            append(" · Host=${hostApp.ifBlank { "App" }}")
            append(" · Route=$routeSummary")
        }
        val preRelease = buildString {
            append("Pre-Release : mic_init=${micInitMs}ms")
            // The parentheses are added only for non-blank text, so a blank hint leaves no empty
            // "()".
            if (wsSetupEn.isNotBlank()) append(" ($wsSetupEn)")
            append(" | rec=${recordingDurationMs}ms")
            if (streamHintEn.isNotBlank()) append(" ($streamHintEn)")
        }
        // The E2E figure is printed as stored, not summed from the stages, so the two can
        // disagree.
        val postRelease = "Post-Release: E2E=${postReleaseTotalMs}ms = $stagesPart"
        return listOf(headline, preRelease, postRelease).joinToString("\n")
    }
}
