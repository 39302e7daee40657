package com.elsalin.ime.ime

/**
 * 设备振动硬件能力：SDK 版本、是否有振动器、是否支持振幅控制，以及支持的硬件原语。
 */
data class HapticHardwareCaps(
    val sdkInt: Int,
    val hasVibrator: Boolean,
    val hasAmplitudeControl: Boolean,
    val supportsLowTick: Boolean,
    val supportsTick: Boolean,
    val supportsClick: Boolean,
)
