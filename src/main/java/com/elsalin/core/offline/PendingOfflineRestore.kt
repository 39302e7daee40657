package com.elsalin.core.offline

/**
 * 待恢复的离线模式配置：模式与选中的 ASR/SLM modelId。
 */
data class PendingOfflineRestore(
    val mode: OfflineMode = OfflineMode.OFF,
    val selectedAsrModelId: String? = null,
    val selectedSlmModelId: String? = null,
)
