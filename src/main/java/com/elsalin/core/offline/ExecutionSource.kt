/*
 * Five execution sources, including local ASR paired with cloud LLM, and blocked.
 */
package com.elsalin.core.offline

enum class ExecutionSource {
    CLOUD,
    LOCAL,
    HYBRID_LOCAL_ASR_CLOUD_LLM,
    LOCAL_RAW_PASSTHROUGH,
    BLOCKED,
}
