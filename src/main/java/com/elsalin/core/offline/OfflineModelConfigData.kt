package com.elsalin.core.offline

/**
 * 离线模型配置数据：
 * - 模式
 * - ASR/SLM 槽位开关
 * - 选中的 modelId
 * - schema 版本
 */
data class OfflineModelConfigData(
    val mode: OfflineMode = OfflineMode.OFF,
    val asrSlotOn: Boolean = true,
    val slmSlotOn: Boolean = true,
    val selectedAsrModelId: String? = null,
    val selectedSlmModelId: String? = null,
    val schemaVersion: Int = 1,
)
