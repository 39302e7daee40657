/*
 * Phone RAM tiers keyed by minimum total MB; LOW_6GB starts at zero.
 */
package com.elsalin.core.offline

/**
 * 手机内存分档；minTotalRamMb 为进入该档所需的最小总内存（MB）。
 */
enum class RamTier(val label: String, val minTotalRamMb: Long) {
    LOW_6GB("4–6GB 档", 0L),
    MID_8GB("8GB 档", 7200L),
    HIGH_12GB_PLUS("12GB+ 档", 10500L),
}
