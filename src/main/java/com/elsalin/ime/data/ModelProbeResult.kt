/*
 * Records one model probe, which counts as successful only with a latency and no error summary.
 */
package com.elsalin.ime.data

data class ModelProbeResult(
    val modelId: String,
    val latencyMs: Long? = null,
    val errorSummary: String? = null
) {
    val isSuccess: Boolean
        get() = latencyMs != null && errorSummary == null
}
