/*
 * The planner returns one of these: nothing, a timed one-shot with amplitude, a scaled hardware
 * primitive, or a system view constant that carries a direct hardware plan as its fallback.
 */
package com.elsalin.ime.ime

/**
 * 一次触觉反馈的执行方案。
 */
sealed interface HapticPulsePlan {
    data object None : HapticPulsePlan

    data class ShortOneShot(
        val durationMs: Long,
        val amplitude: Int,
    ) : HapticPulsePlan

    data class PrimitiveComposition(
        val primitive: HardwarePrimitiveKind,
        val scale: Float,
    ) : HapticPulsePlan

    data class SystemViewFeedback(
        val constantKind: SystemHapticConstantKind,
        val fallbackPlan: HapticPulsePlan,
    ) : HapticPulsePlan
}
