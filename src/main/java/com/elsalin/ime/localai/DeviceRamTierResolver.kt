package com.elsalin.ime.localai

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.RamTier

/**
 * 设备内存分桶 + 加载可行性校验 + 温控评估。
 *
 *  1. [resolveRamTierFromBytes]：字节 → [RamTier]（薄壳包装 [OfflineModelCatalog.ramTierFromTotalMb]，
 *     让"测试给字节"和"生产抓实机字节"两条调用路径走同一分桶阈值）。
 *  2. [snapshotMemory]：用 `ActivityManager.MemoryInfo` 实时抓当前内存快照（系统服务异常熔断
 *     为零值）。
 *  3. [resolveRamTier]：从 [snapshotMemory] 拉字节再分桶的便捷入口。
 *  4. [canLoadModel]：接收 [DeviceMemorySnapshot]（或 [Context]）+ 模型近似大小
 *     → 返回 [RuntimeLoadCheckResult]，握住"系统处于低内存告警（lowMemory=true）→无条件判
 *     不可加载"+"可用 RAM < 模型近似大小 + 安全边际 → 判不可加载"两条硬断言。
 *  5. [evaluateThermalState] / [checkThermalState]：按 thermalHeadroom / thermalStatus 判定是否处于温控降频。
 *
 * ## 线程模型
 *  - 无 IO / 无协程；ActivityManager.getMemoryInfo 是同步系统调用。
 */
object DeviceRamTierResolver {

    /** 设备温控负载节流阈值：thermalHeadroom >= 此值视为负载偏高。 */
    const val THERMAL_HEADROOM_THROTTLE_THRESHOLD: Float = 0.85f

    /** API30+ thermalHeadroom 预测窗口秒数；默认 10s。 */
    const val DEFAULT_THERMAL_FORECAST_SECONDS: Int = 10

    /**
     * 字节 → [RamTier]。
     *
     * 测试给出"无真实 ActivityManager 环境"下的字节输入；生产侧调用入口用
     * [snapshotMemory] 拿到的 [DeviceMemorySnapshot.totalRamBytes] 直接喂。负字节硬夹 0。
     */
    fun resolveRamTierFromBytes(totalRamBytes: Long): RamTier {
        // This uses the same MiB divisor as DeviceMemorySnapshot. For example, 6_000_000_000 bytes
        // truncates to 5722 MB before bucketing.
        val totalMb = (totalRamBytes / (1024L * 1024L)).coerceAtLeast(0L)
        return OfflineModelCatalog.ramTierFromTotalMb(totalMb)
    }

    /**
     * 实时抓当前内存快照。
     *
     *  - `getSystemService(Context.ACTIVITY_SERVICE)` 返回 ActivityManager → `getMemoryInfo(out)` 填 MemoryInfo。
     *  - 缺系统服务 / 调用异常时 MemoryInfo 保持初始零值（0 字节 + lowMemory=false），不抛异常。
     */
    fun snapshotMemory(context: Context): DeviceMemorySnapshot {
        // Any failure, including a service of the wrong type, leaves the manager null instead of
        // throwing.
        val activityManager: ActivityManager? = try {
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        } catch (_: Throwable) {
            null
        }

        // A fresh MemoryInfo holds zeros and lowMemory=false, so any failure yields an all-zero
        // snapshot: the tier for 0 MB, and canLoadModel rejects unless the required size is 0.
        val memoryInfo = ActivityManager.MemoryInfo()
        try {
            activityManager?.getMemoryInfo(memoryInfo)
        } catch (_: Throwable) {
            // 系统调用异常 → 保留零值快照，不让上游调方崩。
        }

        // thresholdBytes is carried for callers; canLoadModel does not read it.
        return DeviceMemorySnapshot(
            totalRamBytes = memoryInfo.totalMem,
            availRamBytes = memoryInfo.availMem,
            lowMemory = memoryInfo.lowMemory,
            thresholdBytes = memoryInfo.threshold,
        )
    }

    /** 便捷封装：实时抓快照 + 分桶一步到位。 */
    fun resolveRamTier(context: Context): RamTier =
        resolveRamTierFromBytes(snapshotMemory(context).totalRamBytes)

    /**
     * 给定快照 + 模型近似大小 + 安全边际（默认 256MB）→ 加载可行性结果。
     *
     * ## 三条硬断言
     *  1. `ok=false`：系统处于低内存告警态（[DeviceMemorySnapshot.lowMemory]=true）—— 哪怕算得出能容下
     *     模型也不让加载。
     *  2. `ok=false`：可用 RAM < [approxRamMb] + [safetyMarginMb]（两者均先夹到 >= 0）。
     *  3. 否则 `ok=true`。
     */
    fun canLoadModel(
        snapshot: DeviceMemorySnapshot,
        approxRamMb: Int,
        safetyMarginMb: Int = DEFAULT_SAFETY_MARGIN_MB,
    ): RuntimeLoadCheckResult {
        // The tier is only reported; it never changes ok.
        val tier = resolveRamTierFromBytes(snapshot.totalRamBytes)
        // Negative inputs count as 0. With the default margin, a 1200 MB model needs 1456 MB
        // available: 1456 passes and 1455 fails, because the check below is strict.
        val requiredAvailMb = approxRamMb.coerceAtLeast(0) + safetyMarginMb.coerceAtLeast(0)

        // 1) 系统低内存告警：无条件不可加载
        if (snapshot.lowMemory) {
            return RuntimeLoadCheckResult(
                allowed = false,
                ramTier = tier,
                availRamMb = snapshot.availRamMb,
                requiredRamMb = requiredAvailMb.toLong(),
                reason = "系统处于低内存状态（lowMemory=true），暂停加载离线模型以防 OOM",
            )
        }
        // 2) 可用 RAM < 模型 + 边际：拒绝加载
        if (snapshot.availRamMb < requiredAvailMb.toLong()) {
            return RuntimeLoadCheckResult(
                allowed = false,
                ramTier = tier,
                availRamMb = snapshot.availRamMb,
                requiredRamMb = requiredAvailMb.toLong(),
                reason = "当前可用内存不足（可用 ${snapshot.availRamMb}MB < 需要 ${requiredAvailMb}MB）",
            )
        }
        // 3) 可加载
        return RuntimeLoadCheckResult(
            allowed = true,
            ramTier = tier,
            availRamMb = snapshot.availRamMb,
            requiredRamMb = requiredAvailMb.toLong(),
        )
    }

    /** 便捷封装：实时抓快照后按 [canLoadModel] 判定。 */
    fun canLoadModel(
        context: Context,
        approxRamMb: Int,
        safetyMarginMb: Int = DEFAULT_SAFETY_MARGIN_MB,
    ): RuntimeLoadCheckResult =
        canLoadModel(snapshotMemory(context), approxRamMb, safetyMarginMb)

    /**
     * 设备温控评估：纯 JVM 可单测，吃预抓的 [headroom] + 系统状态 [thermalStatus]，
     * 产出 [ThermalStateSnapshot]；不碰 Context / PowerManager。
     *
     * ## 双因素契约
     *  - factor1：[headroom] 为 NaN/Infinity/负值 → 视为无数据，不驱动降级；
     *    合法值 >= [THERMAL_HEADROOM_THROTTLE_THRESHOLD] → `isThrottled=true`
     *  - factor2：[thermalStatus] >= 2 → isThrottled=true；[thermalStatus] < 2（含 0/1）不降级
     *  - 默认 isThrottled=false
     */
    fun evaluateThermalState(
        headroom: Float?,
        thermalStatus: Int,
    ): ThermalStateSnapshot {
        // NaN/Infinity/负值在入口夹成 null，按"无 headroom 数据"降级到 thermalStatus 单因素。
        val safeHeadroom = headroom?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0f }
        // Headroom is tested first, so when both factors apply the reason reports headroom. A
        // headroom of 0.85 throttles, but 0.84 with status 1 does not. Status 2 is
        // PowerManager.THERMAL_STATUS_MODERATE, so moderate and worse throttle.
        val throttled = when {
            // factor1：thermalHeadroom 预测负载（>=0.85 → 降级）
            safeHeadroom != null && safeHeadroom >= THERMAL_HEADROOM_THROTTLE_THRESHOLD -> {
                return ThermalStateSnapshot(
                    isThrottled = true,
                    headroom = safeHeadroom,
                    thermalStatus = thermalStatus,
                    reason = "设备温控负载偏高（thermalHeadroom=${"%.2f".format(safeHeadroom)}）",
                )
            }
            // factor2：系统温控状态（>= 2 降级；0/1 不降级）
            thermalStatus >= 2 -> {
                return ThermalStateSnapshot(
                    isThrottled = true,
                    headroom = safeHeadroom,
                    thermalStatus = thermalStatus,
                    reason = "设备处于温控降频状态（thermalStatus=$thermalStatus）",
                )
            }
            else -> false
        }
        // This is reached only when neither factor applies, and no reason is set.
        return ThermalStateSnapshot(
            isThrottled = throttled,
            headroom = safeHeadroom,
            thermalStatus = thermalStatus,
        )
    }

    /**
     * 真机快捷入口：从 [Context] 抓 `PowerManager`，按 API 版本读 `currentThermalStatus`（29+）/
     * `getThermalHeadroom(forecastSeconds)`（30+），委托 [evaluateThermalState] 双因素评估。
     * 拿不到 PowerManager → 安全零值（headroom=null / thermalStatus=0）→ 不降级。
     */
    fun checkThermalState(
        context: Context,
        forecastSeconds: Int = DEFAULT_THERMAL_FORECAST_SECONDS,
    ): ThermalStateSnapshot {
        val powerManager: PowerManager? = try {
            context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        } catch (_: Throwable) {
            null
        }
        if (powerManager == null) {
            // 无 PowerManager 兜底：安全零值，不让上游调方崩。
            return ThermalStateSnapshot(
                isThrottled = false,
                headroom = null,
                thermalStatus = 0,
            )
        }
        // factor2：API29+ 系统 thermalStatus；低 API / 异常安全降级为 0。
        val thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                powerManager.currentThermalStatus
            } catch (_: Throwable) {
                0
            }
        } else {
            0
        }
        // factor1：API30+ thermalHeadroom 预测负载；低 API/异常 → null。
        val headroom: Float? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val tmp = try {
                // forecastSeconds is passed through as given. A thrown error counts as no headroom
                // data rather than failing the check.
                powerManager.getThermalHeadroom(forecastSeconds)
            } catch (_: Throwable) {
                null
            }
            // tmp.takeIf 过滤异常浮点数值（NaN/Infinity/负值），避免污染 evaluateThermalState。
            tmp?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0f }
        } else {
            null
        }
        // evaluateThermalState filters headroom again, so direct callers of it get the same
        // handling as this path.
        return evaluateThermalState(headroom, thermalStatus)
    }

    /** `canLoadModel` 中的"额外安全边际"默认值，单位 MB。 */
    const val DEFAULT_SAFETY_MARGIN_MB: Int = 256
}
