/*
 * Turns feedback settings, a key tier and the device's vibration capabilities into a
 * HapticPulsePlan, plus a 0..1 sound volume. resolveEffectivePreset folds the master switch into
 * the preset, resolveEffectiveStrength turns the preset into a percentage, and resolvePulsePlan
 * feeds both with the tier into resolveDirectHardwarePlan. That method prefers a hardware
 * primitive on API 30 and above, and otherwise a short one-shot vibration. For the SYSTEM preset
 * with an attached view, the direct plan is wrapped as the fallback of a system view constant.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import kotlin.math.roundToInt

/**
 * 根据设置、预设、按键层级与硬件能力，计算触觉反馈的强度、音量和具体振动方案。
 */
object HapticFeedbackPlanner {
    const val MIN_STRENGTH = 10
    const val MAX_STRENGTH = 100
    const val DEFAULT_STRENGTH = 38

    const val MIN_SOUND_VOLUME = 0
    const val MAX_SOUND_VOLUME = 100
    const val DEFAULT_SOUND_VOLUME = 50

    fun resolveEffectivePreset(settings: AppSettings): HapticPreset {
        // Turning off the master switch forces OFF even when a non-OFF preset is stored.
        return if (!settings.hapticFeedback || settings.hapticPreset == HapticPreset.OFF) {
            HapticPreset.OFF
        } else {
            settings.hapticPreset
        }
    }

    fun resolveEffectiveStrength(
        preset: HapticPreset,
        customStrength: Int,
    ): Int {
        return when (preset) {
            HapticPreset.OFF -> 0
            HapticPreset.SYSTEM -> DEFAULT_STRENGTH
            // Only CUSTOM uses the user value, clamped so 5 becomes 10 and 200 becomes 100; the
            // named presets below ignore it.
            HapticPreset.CUSTOM -> customStrength.coerceIn(MIN_STRENGTH, MAX_STRENGTH)
            HapticPreset.SOFT,
            HapticPreset.CRISP,
            HapticPreset.STRONG,
            -> preset.defaultStrength
        }
    }

    fun resolveSoundVolumeFloat(volumePercent: Int): Float {
        // The value is clamped and then scaled, so 50 gives 0.5, 150 gives 1.0 and a negative
        // value gives 0.0.
        return volumePercent.coerceIn(MIN_SOUND_VOLUME, MAX_SOUND_VOLUME) / 100f
    }

    fun resolvePulsePlan(
        preset: HapticPreset,
        strengthPercent: Int,
        tier: HapticTier,
        caps: HapticHardwareCaps,
        hasAttachedView: Boolean,
    ): HapticPulsePlan {
        // A missing vibrator yields no plan for every preset, SYSTEM included.
        if (preset == HapticPreset.OFF || !caps.hasVibrator) {
            return HapticPulsePlan.None
        }

        val effectiveStrength = resolveEffectiveStrength(preset, strengthPercent)
        // This plan is built before the branch because SYSTEM view feedback carries it as its
        // fallback, and SYSTEM without an attached view uses it directly.
        val directPlan = resolveDirectHardwarePlan(
            strengthPercent = effectiveStrength,
            tier = tier,
            caps = caps,
        )

        return if (preset == HapticPreset.SYSTEM && hasAttachedView) {
            HapticPulsePlan.SystemViewFeedback(
                constantKind = when (tier) {
                    HapticTier.ALPHA_KEY,
                    HapticTier.FUNCTION_KEY,
                    HapticTier.CANDIDATE_TAP,
                    -> SystemHapticConstantKind.KEYBOARD_PRESS

                    HapticTier.CURSOR_TICK -> SystemHapticConstantKind.CLOCK_TICK
                    HapticTier.GESTURE_CONFIRM,
                    HapticTier.MIC_STRONG,
                    -> SystemHapticConstantKind.CONFIRM_LONG_PRESS
                },
                fallbackPlan = directPlan,
            )
        } else {
            directPlan
        }
    }

    private fun resolveDirectHardwarePlan(
        strengthPercent: Int,
        tier: HapticTier,
        caps: HapticHardwareCaps,
    ): HapticPulsePlan {
        // For example, strength 38 on ALPHA_KEY gives 0.38 × 0.85 = 0.323. Strength 10 on
        // CURSOR_TICK gives 0.055, which is lifted to the 0.08 floor, and 100 on MIC_STRONG gives
        // 1.4, which is capped at 1.
        val strengthNorm = (strengthPercent.coerceIn(MIN_STRENGTH, MAX_STRENGTH) / 100f) *
            tier.scaleMultiplier
        val normalizedScale = strengthNorm.coerceIn(0.08f, 1f)

        // API 30 及以上优先使用硬件原语，按层级选择最合适且受支持的一种
        if (caps.sdkInt >= 30) {
            // Each tier lists primitives in preference order and takes the first supported one, or
            // null when none is supported.
            val primitiveKind = when (tier) {
                HapticTier.ALPHA_KEY,
                HapticTier.CANDIDATE_TAP,
                -> when {
                    caps.supportsLowTick -> HardwarePrimitiveKind.LOW_TICK
                    caps.supportsClick -> HardwarePrimitiveKind.CLICK
                    caps.supportsTick -> HardwarePrimitiveKind.TICK
                    else -> null
                }

                HapticTier.FUNCTION_KEY,
                HapticTier.GESTURE_CONFIRM,
                HapticTier.MIC_STRONG,
                -> when {
                    caps.supportsClick -> HardwarePrimitiveKind.CLICK
                    caps.supportsLowTick -> HardwarePrimitiveKind.LOW_TICK
                    caps.supportsTick -> HardwarePrimitiveKind.TICK
                    else -> null
                }

                HapticTier.CURSOR_TICK -> when {
                    caps.supportsTick -> HardwarePrimitiveKind.TICK
                    caps.supportsLowTick -> HardwarePrimitiveKind.LOW_TICK
                    caps.supportsClick -> HardwarePrimitiveKind.CLICK
                    else -> null
                }
            }

            // A null kind, or any SDK below 30, falls through to the one-shot vibration below.
            if (primitiveKind != null) {
                return HapticPulsePlan.PrimitiveComposition(
                    primitive = primitiveKind,
                    scale = normalizedScale,
                )
            }
        }

        // 回退为短时单次振动；无振幅控制时振幅为 -1
        val durationMs = when (tier) {
            HapticTier.ALPHA_KEY,
            HapticTier.CANDIDATE_TAP,
            -> (5L + (4f * normalizedScale).roundToInt()).coerceIn(5L, 9L)
            HapticTier.FUNCTION_KEY -> (6L + (4f * normalizedScale).roundToInt()).coerceIn(6L, 10L)
            HapticTier.CURSOR_TICK -> (4L + (3f * normalizedScale).roundToInt()).coerceIn(4L, 7L)
            HapticTier.GESTURE_CONFIRM,
            HapticTier.MIC_STRONG,
            -> (8L + (5f * normalizedScale).roundToInt()).coerceIn(8L, 13L)
        }
        val amplitude = if (caps.hasAmplitudeControl) {
            (28 + (227f * normalizedScale).roundToInt()).coerceIn(28, 255)
        } else {
            -1
        }

        return HapticPulsePlan.ShortOneShot(
            durationMs = durationMs,
            amplitude = amplitude,
        )
    }
}
