/*
 * Maps each streaming speech protocol to its maximum session length, with every listed provider
 * capped at 10 or 15 minutes.
 */
package com.elsalin.ime.network.asr

import com.elsalin.ime.data.SttProtocol

object AsrSessionLimits {
    const val ALIYUN_DASHSCOPE_MAX_MS = 10 * 60 * 1000L
    const val VOLCENGINE_SAUC_MAX_MS = 10 * 60 * 1000L
    const val GEMINI_LIVE_WS_MAX_MS = 15 * 60 * 1000L

    val PROVIDER_LIMITS: Map<SttProtocol, SessionDurationLimit> = mapOf(
        SttProtocol.ALIYUN_DASHSCOPE_WS to SessionDurationLimit(ALIYUN_DASHSCOPE_MAX_MS),
        SttProtocol.VOLCENGINE_SAUC_WS to SessionDurationLimit(VOLCENGINE_SAUC_MAX_MS),
        SttProtocol.GEMINI_LIVE_WS to SessionDurationLimit(GEMINI_LIVE_WS_MAX_MS)
    )

    /**
     * A protocol missing from PROVIDER_LIMITS gets the 10-minute DashScope limit, so callers never
     * receive null.
     */
    fun forProtocol(protocol: SttProtocol): SessionDurationLimit =
        PROVIDER_LIMITS[protocol] ?: SessionDurationLimit(ALIYUN_DASHSCOPE_MAX_MS)
}
