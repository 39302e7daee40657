/*
 * Holds a session's maximum length and two earlier rotation points; for example, 600000 ms yields
 * defaults of 510000 and 570000.
 */
package com.elsalin.ime.network.asr

data class SessionDurationLimit(
    val maxSessionDurationMs: Long,
    /** 软轮换阈值，默认为最长时长的 85%。 */
    val softRotateThresholdMs: Long = maxSessionDurationMs * 85 / 100,
    /** 硬轮换阈值，默认为最长时长的 95%。 */
    val hardRotateThresholdMs: Long = maxSessionDurationMs * 95 / 100,
)
