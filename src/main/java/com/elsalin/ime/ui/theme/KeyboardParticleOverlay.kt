/*
 * Animates and draws key-press particles held in a ThemeVisualEffectBus. A frame loop runs only
 * while the bus reports active particles; it advances the bus by a capped time step and stores the
 * frame time in a state value. The Canvas reads that value, so every stepped frame redraws it.
 * Drawing walks the first slots of the bus and renders each active one in the shape of the effect
 * kind, fading it as it ages.
 */
package com.elsalin.ime.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import com.elsalin.core.theme.ParticleEffectKind

/**
 * 按键粒子层：逐帧推进 [bus] 中的粒子并绘制；没有活跃粒子时不跑帧循环。
 */
@Composable
fun KeyboardParticleOverlay(
    effect: ParticleEffectKind,
    color: Color,
    max: Int,
    bus: ThemeVisualEffectBus,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // With no effect or a non-positive max, nothing is composed and no frame loop starts.
    if (effect == ParticleEffectKind.NONE || max <= 0) return
    var frameTick by remember { mutableLongStateOf(0L) }
    // As an effect key, this flag relaunches the loop each time it flips from false to true.
    val hasActive = bus.activeCount > 0
    // Restarts whenever particles appear; ends once every particle has expired.
    LaunchedEffect(bus, effect, max, hasActive) {
        if (!hasActive) return@LaunchedEffect
        // The first frame only seeds last, so the first dt is measured between two real frames
        // rather than from zero.
        var last = withFrameNanos { it }
        while (bus.activeCount > 0) {
            val now = withFrameNanos { it }
            // Long stalls are capped at 50 ms so particles do not jump across the keyboard.
            val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            bus.stepFrame(dt, effect, max)
            frameTick = now
        }
    }
    val tint = if (color == Color.Unspecified) Color.White else color
    Canvas(modifier) {
        // Reading the tick invalidates this draw on every stepped frame.
        if (frameTick < 0L) return@Canvas
        // The number of slots drawn is clamped between 4 and the slot count, so a max of 2 still
        // scans four slots.
        val cap = max.coerceIn(4, bus.slots.size)
        for (idx in 0 until cap) {
            val s = bus.slots[idx]
            if (!s.active) continue
            // life is the age as a fraction of the lifetime. A particle 0.3 s into a 0.6 s life
            // has life 0.5 and is drawn at half the tint's alpha.
            val life = (s.ageSec / s.maxLifeSec).coerceIn(0f, 1f)
            val alpha = (1f - life) * tint.alpha
            val c = tint.copy(alpha = alpha)
            val center = Offset(s.x, s.y)
            when (effect) {
                // The ring grows from 0.3 to 1.3 times sizePx as it fades.
                ParticleEffectKind.RIPPLE_RING ->
                    drawCircle(c, radius = s.sizePx * (0.3f + life), center = center, style = Stroke(width = 2.5f))
                ParticleEffectKind.INK_DROP ->
                    drawCircle(c.copy(alpha = alpha * 0.55f), radius = s.sizePx * (0.25f + 0.75f * life), center = center)
                ParticleEffectKind.SAKURA_PETALS ->
                    drawOval(
                        c,
                        topLeft = Offset(s.x - s.sizePx, s.y - s.sizePx * 0.6f),
                        size = Size(s.sizePx * 2f, s.sizePx * 1.2f),
                    )
                ParticleEffectKind.PIXEL_BLOCKS ->
                    drawRect(c, topLeft = Offset(s.x - s.sizePx / 2f, s.y - s.sizePx / 2f), size = Size(s.sizePx, s.sizePx))
                // The spark shrinks to half its starting radius over its life.
                ParticleEffectKind.STAR_SPARKS ->
                    drawCircle(c, radius = s.sizePx / 2f * (1f - 0.5f * life), center = center)
                ParticleEffectKind.NONE -> Unit
            }
        }
    }
}
