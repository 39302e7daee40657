/*
 * Wraps records keyed by ID with service and engine flags and a generation number, answering
 * status queries.
 */
package com.elsalin.core.offline

/**
 * 只读快照
 */
data class LocalModelRegistrySnapshot(
    val records: Map<String, LocalModelRecord> = emptyMap(),
    val localServiceAlive: Boolean = true,
    val slmEngineAvailable: Boolean = false,
    val modelGeneration: Long = 0L,
) {
    /**
     * An ID absent from records reports NOT_INSTALLED rather than null.
     */
    fun statusOf(modelId: String): LocalModelInstallStatus =
        records[modelId]?.status ?: LocalModelInstallStatus.NOT_INSTALLED

    /** 判定某个 ID 是否为已安装状态（不管具体版本/目录）。 */
    fun isInstalled(modelId: String?): Boolean =
        !modelId.isNullOrBlank() && records[modelId]?.status == LocalModelInstallStatus.INSTALLED
}
