/*
 * Spawns and animates keypress particles in a fixed pool of 64 reusable slots, and keeps a
 * Compose-observable keystroke count. onKeyPressAt counts the press and writes a burst into the
 * first cap slots through a wrapping cursor, overwriting the oldest particles; stepFrame is then
 * called each frame with the elapsed seconds to age, move and expire them. Both methods publish
 * activeCount. Callers should pass the same effect and maxParticles to both, since cap limits
 * which slots get written, aged and counted.
 */
package com.elsalin.ime.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

import com.elsalin.core.theme.ParticleEffectKind

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 主题视效：按键即时粒子（环形缓冲池）。
 */
class ThemeVisualEffectBus {
    /**
     * Each slot is mutable and is reused rather than allocated per press. Position is in px and
     * velocity in px per second.
     */
    class ParticleSlot {
        var active: Boolean = false
        var x: Float = 0f
        var y: Float = 0f
        var vx: Float = 0f
        var vy: Float = 0f
        var ageSec: Float = 0f
        var maxLifeSec: Float = 0.4f
        var sizePx: Float = 6f
    }

    /**
     * The size of 64 is the upper bound that cap is clamped to.
     */
    val slots: Array<ParticleSlot> = Array(64) { ParticleSlot() }
    private var cursor = 0

    /**
     * Compose state, so readers recompose when the number of live particles changes.
     */
    var activeCount by mutableIntStateOf(0)
        private set

    var keystrokeCounter by mutableLongStateOf(0L)
        private set

    /** 仅累加按键计数，不生成粒子。 */
    fun notifyKeyTap() {
        keystrokeCounter++
    }

    fun onKeyPressAt(xPx: Float, yPx: Float, effect: ParticleEffectKind, maxParticles: Int) {
        // The press is counted even when the effect is NONE or maxParticles is not positive.
        keystrokeCounter++
        if (effect == ParticleEffectKind.NONE || maxParticles <= 0) {
            return
        }
        // Clamps to 4..64; for example, maxParticles 2 becomes 4 and 100 becomes 64.
        val cap = maxParticles.coerceIn(4, slots.size)
        val burst = when (effect) {
            ParticleEffectKind.RIPPLE_RING, ParticleEffectKind.INK_DROP -> 1
            ParticleEffectKind.SAKURA_PETALS -> 3
            ParticleEffectKind.STAR_SPARKS, ParticleEffectKind.PIXEL_BLOCKS -> 5
            ParticleEffectKind.NONE -> 0
        }
        repeat(burst) { i ->
            val idx = (cursor % cap)
            val s = slots[idx]
            cursor = (cursor + 1) % cap
            val angle = Random.nextFloat() * 2f * Math.PI.toFloat()
            val speed = when (effect) {
                ParticleEffectKind.SAKURA_PETALS -> 28f + Random.nextFloat() * 42f
                ParticleEffectKind.RIPPLE_RING, ParticleEffectKind.INK_DROP -> 0f
                else -> 65f + Random.nextFloat() * 115f
            }
            s.active = true
            // Spreads a burst 3px apart, centred by integer division; with a burst of 5 the
            // offsets are -6, -3, 0, 3 and 6.
            s.x = xPx + (i - burst / 2) * 3f
            s.y = yPx
            s.vx = cos(angle.toDouble()).toFloat() * speed
            // Screen y grows downward, so the -35 biases motion upward; petals always start rising
            // at 35 to 70 px/s.
            s.vy = when (effect) {
                ParticleEffectKind.SAKURA_PETALS -> -35f - Random.nextFloat() * 35f
                else -> sin(angle.toDouble()).toFloat() * speed - 35f
            }
            s.ageSec = 0f
            s.maxLifeSec = when (effect) {
                ParticleEffectKind.RIPPLE_RING, ParticleEffectKind.INK_DROP -> 0.36f
                ParticleEffectKind.SAKURA_PETALS -> 0.58f
                else -> 0.38f
            }
            s.sizePx = when (effect) {
                ParticleEffectKind.RIPPLE_RING -> 36f
                ParticleEffectKind.INK_DROP -> 30f
                ParticleEffectKind.PIXEL_BLOCKS -> 7.5f
                else -> 6.5f
            }
        }
        recountActive(cap)
    }

    fun stepFrame(dtSec: Float, effect: ParticleEffectKind, maxParticles: Int) {
        val cap = maxParticles.coerceIn(4, slots.size)
        var n = 0
        for (idx in 0 until cap) {
            val s = slots[idx]
            if (!s.active) {
                continue
            }
            s.ageSec += dtSec
            // Expired slots are freed before being moved, so they can be reused by the next press.
            if (s.ageSec >= s.maxLifeSec) {
                s.active = false
                continue
            }
            s.x += s.vx * dtSec
            s.y += s.vy * dtSec
            when (effect) {
                ParticleEffectKind.SAKURA_PETALS -> {
                    // Petals fall at 120 px/s² and sway sideways by sin(age*12)*18; sparks and
                    // blocks fall twice as fast; rings and ink drops keep zero velocity.
                    s.vy += 120f * dtSec
                    s.vx += sin((s.ageSec * 12f).toDouble()).toFloat() * 18f * dtSec
                }
                ParticleEffectKind.STAR_SPARKS, ParticleEffectKind.PIXEL_BLOCKS -> {
                    s.vy += 240f * dtSec
                }
                else -> Unit
            }
            n++
        }
        activeCount = n
    }

    private fun recountActive(cap: Int) {
        var n = 0
        for (idx in 0 until cap) {
            if (slots[idx].active) {
                n++
            }
        }
        activeCount = n
    }
}
