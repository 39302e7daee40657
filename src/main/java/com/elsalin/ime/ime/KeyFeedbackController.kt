/*
 * Turns a haptic tier and a key sound type into vibration and click audio. Settings come from the
 * supplier on each call unless an override is passed. HapticFeedbackPlanner combines preset,
 * strength, tier and the hardware capabilities probed at construction into a pulse plan.
 * executePlan then runs that plan through view haptics, vibration primitives or a one-shot. Sounds
 * try the selected synth pack first and fall back to AudioManager effects. Touch-down feedback is
 * recorded in touchDeduper, so a later non-strong up or programmatic call can be skipped instead
 * of firing a second time.
 */
package com.elsalin.ime.ime

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View
import com.elsalin.core.theme.CustomSoundPackId
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HapticPreset
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Low-level vibration and key-click sounds for the keyboard, with touch-down
 * deduplication through [touchDeduper].
 */
class KeyFeedbackController(
    context: Context,
    private val settingsProvider: () -> AppSettings,
) {
    /**
     * Resolved once at construction: API 31+ goes through VibratorManager, older versions through
     * the legacy service. Any exception or wrong type leaves null, which turns every vibration
     * path into a no-op.
     */
    private val vibrator: Vibrator? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }.getOrNull()

    /**
     * Null here disables the platform click sounds and the settings sound preview; custom pack
     * playback goes through synthSoundPool instead.
     */
    private val audioManager: AudioManager? =
        runCatching {
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        }.getOrNull()
    private val synthSoundPool = SynthKeySoundPool(context.applicationContext)

    /**
     * Volatile so a write on one thread is seen by feedback calls on another. Setting any pack
     * other than SYSTEM asks the pool to warm it; SYSTEM bypasses the pool and uses AudioManager.
     */
    @Volatile
    var activeSoundPackOverride: CustomSoundPackId = CustomSoundPackId.SYSTEM
        set(value) {
            field = value
            if (value != CustomSoundPackId.SYSTEM) {
                synthSoundPool.warmPackAsync(value)
            }
        }

    /**
     * Multiplier on the user's haptic strength, read on every performTieredHaptic call; 1 leaves
     * strength unchanged. Settings previews ignore it.
     */
    @Volatile
    var activeHapticScaleOverride: Float = 1f

    /**
     * Depends on declaration order: vibrator is initialized above, so it is already set when this
     * probe runs.
     */
    val hardwareCaps: HapticHardwareCaps = probeHardwareCaps(vibrator)

    val touchDeduper: HapticTouchDeduper = HapticTouchDeduper()

    /**
     * Handed to key views. It records touch-down first when asked, then plays the haptic, and
     * plays a sound only for a type other than NONE.
     */
    val composeTrigger: KeyFeedbackTrigger =
        object : KeyFeedbackTrigger {
            override fun onTouchFeedback(
                tier: HapticTier,
                view: View?,
                soundType: KeySoundType,
                markAsTouchDown: Boolean,
            ) {
                // Recording before the haptic is what lets a matching up event later be suppressed
                // in performLegacyUpOrProgrammaticFeedback.
                if (markAsTouchDown) {
                    touchDeduper.recordTouchDownFeedback()
                }
                performTieredHaptic(tier = tier, view = view)
                if (soundType != KeySoundType.NONE) {
                    playKeySound(soundType)
                }
            }

            override fun onKeyReleased() {
                touchDeduper.consumeMatchingUpAck()
            }
        }

    fun performTieredHaptic(
        tier: HapticTier,
        view: View? = null,
        settingsOverride: AppSettings? = null,
    ) {
        val settings = settingsOverride ?: settingsProvider()
        val effectivePreset = HapticFeedbackPlanner.resolveEffectivePreset(settings)
        val effectiveScale = activeHapticScaleOverride
        // Worked values: strength 60 at scale 1.5 gives 90; strength 80 at scale 2 gives 160,
        // clamped to 100; strength 5 at scale 1 is raised to 10.
        val effectiveStrength = (settings.hapticStrength.toFloat() * effectiveScale)
            .roundToInt()
            .coerceIn(10, 100)
        // The final argument tells the planner whether a view is available for system view
        // haptics.
        val plan =
            HapticFeedbackPlanner.resolvePulsePlan(
                effectivePreset,
                effectiveStrength,
                tier,
                hardwareCaps,
                view != null,
            )
        executePlan(plan, view)
    }

    /**
     * Dispatches on the plan type. Exceptions from platform calls are caught and dropped, so a
     * failed vibration is silent rather than thrown.
     */
    private fun executePlan(plan: HapticPulsePlan, view: View?) {
        when (plan) {
            HapticPulsePlan.None -> Unit

            is HapticPulsePlan.SystemViewFeedback -> {
                // A missing view, a false return or an exception all run the fallback plan with no
                // view. A nested SystemViewFeedback fallback therefore fails straight over to its
                // own fallback.
                val success =
                    if (view != null) {
                        val constant = resolveAndroidHapticConstant(plan.constantKind)
                        runCatching {
                            view.performHapticFeedback(constant, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
                        }.getOrDefault(false)
                    } else {
                        false
                    }
                if (!success) {
                    executePlan(plan.fallbackPlan, null)
                }
            }

            is HapticPulsePlan.PrimitiveComposition -> {
                val vib = vibrator
                // Compositions need API 30. Below that, or with no vibrator, nothing plays and no
                // fallback is tried.
                if (vib == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
                val primitive =
                    when (plan.primitive) {
                        // PRIMITIVE_LOW_TICK exists only from API 31, so API 30 plays CLICK
                        // instead.
                        HardwarePrimitiveKind.LOW_TICK ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                VibrationEffect.Composition.PRIMITIVE_LOW_TICK
                            } else {
                                VibrationEffect.Composition.PRIMITIVE_CLICK
                            }
                        HardwarePrimitiveKind.TICK -> VibrationEffect.Composition.PRIMITIVE_TICK
                        HardwarePrimitiveKind.CLICK -> VibrationEffect.Composition.PRIMITIVE_CLICK
                    }
                runCatching {
                    // The scale is clamped to 0.05..1: a plan scale of 1.4 plays at 1, and 0 plays
                    // at 0.05.
                    val effect = VibrationEffect.startComposition()
                        .addPrimitive(primitive, plan.scale.coerceIn(0.05f, 1f))
                        .compose()
                    vibrateWithTouchAttributes(vib, effect)
                }
            }

            is HapticPulsePlan.ShortOneShot -> {
                val vib = vibrator ?: return
                runCatching {
                    vibrateWithTouchAttributes(
                        vib,
                        VibrationEffect.createOneShot(plan.durationMs, plan.amplitude),
                    )
                }
            }
        }
    }

    /**
     * API 33+ tags the vibration with touch usage through VibrationAttributes. Older versions use
     * the deprecated single-argument vibrate.
     */
    private fun vibrateWithTouchAttributes(vib: Vibrator, effect: VibrationEffect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vib.vibrate(
                effect,
                VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_TOUCH)
                    .build(),
            )
        } else {
            @Suppress("DEPRECATION")
            vib.vibrate(effect)
        }
    }

    /**
     * Maps the planner's abstract kinds to platform constants, choosing newer ones where the API
     * level allows: TEXT_HANDLE_MOVE from 27 and CONFIRM from 30.
     */
    private fun resolveAndroidHapticConstant(kind: SystemHapticConstantKind): Int =
        when (kind) {
            SystemHapticConstantKind.KEYBOARD_PRESS -> HapticFeedbackConstants.KEYBOARD_PRESS
            SystemHapticConstantKind.CLOCK_TICK ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    HapticFeedbackConstants.TEXT_HANDLE_MOVE
                } else {
                    HapticFeedbackConstants.CLOCK_TICK
                }
            SystemHapticConstantKind.CONFIRM_LONG_PRESS ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    HapticFeedbackConstants.CONFIRM
                } else {
                    HapticFeedbackConstants.LONG_PRESS
                }
        }

    fun playKeySound(
        soundType: KeySoundType = KeySoundType.STANDARD,
        settingsOverride: AppSettings? = null,
    ) {
        // Checks run in order: NONE, the interactionSounds switch, then a volume resolving to zero
        // or less. Each one returns before any audio plays.
        if (soundType == KeySoundType.NONE) return
        val settings = settingsOverride ?: settingsProvider()
        if (!settings.interactionSounds) return
        val volumeFloat = HapticFeedbackPlanner.resolveSoundVolumeFloat(settings.keySoundVolume)
        if (volumeFloat <= 0f) return
        val packOverride = activeSoundPackOverride
        if (packOverride != CustomSoundPackId.SYSTEM) {
            // When the custom pack reports false, the call falls through to the platform effect,
            // so a pack that is not ready still produces a click.
            if (synthSoundPool.playCustomSound(
                    packOverride,
                    soundType,
                    volumeFloat,
                )
            ) {
                return
            }
        }
        val manager = audioManager ?: return
        val effect =
            when (soundType) {
                // Cannot be reached after the NONE check above, but it keeps the when exhaustive.
                KeySoundType.NONE -> return
                KeySoundType.STANDARD -> AudioManager.FX_KEYPRESS_STANDARD
                KeySoundType.SPACEBAR -> AudioManager.FX_KEYPRESS_SPACEBAR
                KeySoundType.DELETE -> AudioManager.FX_KEYPRESS_DELETE
                KeySoundType.RETURN -> AudioManager.FX_KEYPRESS_RETURN
            }
        runCatching {
            manager.playSoundEffect(effect, volumeFloat)
        }
    }

    /**
     * Feedback for key-up or programmatic triggers; a non-strong call is skipped when
     * [HapticTouchDeduper.consumeMatchingUpAck] reports that touch-down feedback was already given.
     */
    fun performLegacyUpOrProgrammaticFeedback(
        strong: Boolean,
        playSound: Boolean = true,
        view: View? = null,
    ) {
        // Strong calls short-circuit before the deduper is consulted, so they always fire and
        // leave any pending touch-down record untouched.
        if (!strong && touchDeduper.consumeMatchingUpAck()) return
        // Strong maps to GESTURE_CONFIRM, everything else to ALPHA_KEY. The sound is always
        // STANDARD, whatever key was involved.
        val tier = if (strong) HapticTier.GESTURE_CONFIRM else HapticTier.ALPHA_KEY
        performTieredHaptic(tier = tier, view = view)
        if (playSound) playKeySound(KeySoundType.STANDARD)
    }

    fun previewInSettings(
        preset: HapticPreset,
        strengthPercent: Int,
        tier: HapticTier = HapticTier.ALPHA_KEY,
        view: View? = null,
    ) {
        // Uses the preset and strength exactly as given. It skips resolveEffectivePreset, the
        // scale override and the 10..100 clamp that performTieredHaptic applies.
        val plan =
            HapticFeedbackPlanner.resolvePulsePlan(
                preset,
                strengthPercent,
                tier,
                hardwareCaps,
                view != null,
            )
        executePlan(plan, view)
    }

    /**
     * Always plays the platform standard keypress at the given volume. It ignores the
     * interactionSounds switch and any custom pack.
     */
    fun previewSoundInSettings(volumePercent: Int) {
        val manager = audioManager ?: return
        val effectVolume = HapticFeedbackPlanner.resolveSoundVolumeFloat(volumePercent)
        if (effectVolume <= 0f) return
        runCatching {
            manager.playSoundEffect(
                AudioManager.FX_KEYPRESS_STANDARD,
                effectVolume,
            )
        }
    }

    companion object {
        /**
         * Every capability query is wrapped, so a vibrator that throws reads as unsupported. With
         * no vibrator, everything is false. Below API 30 only amplitude control is probed. From
         * 30, click and tick primitives are probed, and low tick only from 31.
         */
        private fun probeHardwareCaps(vibrator: Vibrator?): HapticHardwareCaps {
            val hasVibrator = runCatching { vibrator?.hasVibrator() == true }.getOrDefault(false)
            // Repeats the null check so the compiler can smart-cast vibrator for the calls below.
            if (!hasVibrator || vibrator == null) {
                return HapticHardwareCaps(
                    Build.VERSION.SDK_INT,
                    false,
                    false,
                    false,
                    false,
                    false,
                )
            }
            val amplitude =
                runCatching { vibrator.hasAmplitudeControl() }.getOrDefault(false)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return HapticHardwareCaps(
                    Build.VERSION.SDK_INT,
                    true,
                    amplitude,
                    false,
                    false,
                    false,
                )
            }

            val pClick =
                runCatching {
                    vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK)
                }.getOrDefault(false)
            val pTick =
                runCatching {
                    vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK)
                }.getOrDefault(false)
            val pLow =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runCatching {
                        vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_LOW_TICK)
                    }.getOrDefault(false)
                } else {
                    false
                }

            return HapticHardwareCaps(
                Build.VERSION.SDK_INT,
                true,
                amplitude,
                pLow,
                pTick,
                pClick,
            )
        }
    }
}
