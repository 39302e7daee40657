/*
 * Holds the fixed facts about one offline model as immutable data: its hardware needs, whether it
 * is Pro-only, which tasks it serves, the engine versions it requires, and where to download and
 * check it from.
 */
package com.elsalin.core.offline

/**
 * Only the first eight fields must be supplied; every other field defaults to off, empty, null or
 * version 1.
 */
data class LocalModelDescriptor(
    val id: String,
    val slot: LocalModelSlot,
    val displayName: String,
    val subtitle: String,
    val sizeBytes: Long,
    val approxRamMb: Int,
    val minRamMb: Int,
    val isProOnly: Boolean,
    val asrArch: AsrModelArch? = null,
    val asrTierGroup: AsrTierGroup? = null,
    val supportsTrueStreaming: Boolean = false,
    val supportsNativeHotwords: Boolean = false,
    val isDefaultRecommended: Boolean = false,
    val isPendingVerification: Boolean = false,
    val primaryTasks: Set<AiTask> = emptySet(),
    val fallbackTasks: Set<AiTask> = emptySet(),
    val promptTemplateVersion: Int = 1,
    val minEngineVersion: Int = 1,
    // 下载元信息
    val downloadUrl: String = "",
    val expectedSha256: String = "",
    val mirrorUrls: List<String> = emptyList(),
    // true 表示下载物为 .tar.bz2 压缩归档，需解压
    val isTarBz2Archive: Boolean = false,
    // true 表示该模型需要 Silero VAD
    val requiresSileroVad: Boolean = false
)
