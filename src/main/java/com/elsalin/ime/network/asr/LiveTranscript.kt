/*
 * Transcript snapshot; fullText is the confirmed text followed by the current partial.
 */
package com.elsalin.ime.network.asr

/** 实况转写：已确认原文 + 当前分句。 */
data class LiveTranscript(
    val finalized: String = "",
    val interim: String = "",
    val revision: Long = 0L,
) {
    val fullText: String get() = finalized + interim
}
