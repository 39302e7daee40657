/*
 * Each tier gives per-action feedback settings: the planner multiplies the strength fraction by
 * scaleMultiplier, and it also maps each tier to a primitive preference, a one-shot duration range
 * and a system constant.
 */
package com.elsalin.ime.ime

/**
 * 触觉反馈层级：每一级带有强度倍率、是否强回退以及对应的按键音类型。
 */
enum class HapticTier(
    val scaleMultiplier: Float,
    val isStrongFallback: Boolean,
    val soundType: KeySoundType,
) {
    ALPHA_KEY(scaleMultiplier = 0.85f, isStrongFallback = false, soundType = KeySoundType.STANDARD),
    FUNCTION_KEY(scaleMultiplier = 1.15f, isStrongFallback = false, soundType = KeySoundType.STANDARD),
    /**
     * At 0.55, strengths of 10 to 14 percent fall below 0.08 and are lifted to the planner's
     * floor.
     */
    CURSOR_TICK(scaleMultiplier = 0.55f, isStrongFallback = false, soundType = KeySoundType.NONE),
    GESTURE_CONFIRM(scaleMultiplier = 1.30f, isStrongFallback = true, soundType = KeySoundType.STANDARD),
    CANDIDATE_TAP(scaleMultiplier = 0.65f, isStrongFallback = false, soundType = KeySoundType.STANDARD),
    MIC_STRONG(scaleMultiplier = 1.40f, isStrongFallback = true, soundType = KeySoundType.NONE),
}
