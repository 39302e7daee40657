package com.elsalin.ime.localai

/**
 * [DeviceRamTierResolver] 的"内存快照"纯数据对象。
 *
 * 把 [android.app.ActivityManager.MemoryInfo] 的关键字段转写为平台无关的纯数据，
 * 使校验逻辑能在纯 JVM 单元测试里离线消费，不必 mock `ActivityManager` / MemoryInfo。
 *
 * ## 字段语义
 *  - [totalRamBytes]：系统总 RAM（=`MemoryInfo.totalMem`）；按字节除以 [BYTES_PER_MB] 转 MB 后分桶。
 *  - [availRamBytes]：当前可用 RAM 字节（上限校验用）。
 *  - [lowMemory]：系统告警的"低内存"标志位，对应 `MemoryInfo.lowMemory`；为 true 时
 *    判定不可加载。
 *  - [thresholdBytes]：系统设定的低内存阈值快照（=`MemoryInfo.threshold`，默认 0；不参与上限判定）。
 */
data class DeviceMemorySnapshot(
    val totalRamBytes: Long,
    val availRamBytes: Long,
    val lowMemory: Boolean,
    val thresholdBytes: Long = 0L,
) {
    /** 把 [totalRamBytes] 转 MB（1 MiB = `1024 * 1024`）。 */
    val totalRamMb: Long get() = (totalRamBytes / BYTES_PER_MB).coerceAtLeast(0L)

    /** 把 [availRamBytes] 转 MB（同 [totalRamMb] 口径）。 */
    val availRamMb: Long get() = (availRamBytes / BYTES_PER_MB).coerceAtLeast(0L)

    /**
     * These are binary megabytes, and division truncates. So 1_610_612_735 bytes gives 1535 MB,
     * one byte short of 1536, and negative byte counts end up as 0 MB.
     */
    companion object {
        /** 1 MiB = 1024 * 1024 字节。 */
        const val BYTES_PER_MB: Long = 1024L * 1024L
    }
}
