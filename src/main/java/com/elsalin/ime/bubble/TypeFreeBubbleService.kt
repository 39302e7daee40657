package com.elsalin.ime.bubble

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

@Composable
internal fun BubbleIdleOrbWidget(
    active: Boolean,
    showDot: Boolean,
    onClick: () -> Unit,
    onDragDelta: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // active 时浅底深色图标，否则深底白色图标。
    val containerColor = if (active) Color(0xFFF4F4F6) else Color(0xFF141417)
    val contentColor = Color(if (active) 0xFF141417 else 0xFFFFFFFF)
    val auraColor = Color(if (active) 0x38FFFFFF else 0x22000000)
    Box(
        modifier = Modifier
            .size(64.dp)
            .padding(4.dp)
            .pointerInput(Unit) {
                // Consuming each move keeps ancestors from acting on the same drag. A cancelled
                // drag also ends through onDragEnd, so the end handling runs either way.
                detectDragGestures(
                    onDrag = { change, drag ->
                        change.consume()
                        onDragDelta(drag.x, drag.y)
                    },
                    onDragEnd = onDragEnd,
                    onDragCancel = onDragEnd,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(auraColor)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only this 48dp circle takes taps. The surrounding ring and padding respond to drag
            // only.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(containerColor)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = TypeFreeIcons.voiceWaveform,
                    contentDescription = "TypeFree 悬浮语音",
                    modifier = Modifier.size(24.dp),
                    tint = contentColor,
                )
            }

            if (showDot) {
                // The dot sits at the top-end corner of the 56dp aura, overlapping the button's
                // edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(TypeFreeEmerald)
                        .border(1.5.dp, Color.White, CircleShape),
                )
            }
        }
    }
}

@Composable
internal fun BubbleActiveCapsuleWidget(
    active: Boolean,
    startAligned: Boolean,
    expanded: Boolean,
    phase: BubblePhase,
    levels: List<Float>,
    elapsedMillis: Long,
    onClick: () -> Unit,
    onCancel: () -> Unit,
    onDragDelta: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // 配色与圆钮一致。
    val activeContainer = if (active) Color(0xFFF4F4F6) else Color(0xFF141417)
    val activeContent = if (active) Color(0xFF141417) else Color(0xFFFFFFFF)
    val activeShadow = if (active) Color(0x38FFFFFF) else Color(0x22000000)
    // Remembers the last non-Idle phase, so when the phase turns Idle the capsule keeps showing
    // that content while it collapses. It starts as Recording, so the value is never Idle.
    var renderedPhase by remember { mutableStateOf<BubblePhase>(BubblePhase.Recording) }
    if (phase !is BubblePhase.Idle) {
        renderedPhase = phase
    }
    // This value can never be Idle. The Idle branches of the later `when` blocks exist only to
    // make them exhaustive.
    val visiblePhase = if (phase is BubblePhase.Idle) renderedPhase else phase
    val animatedExpansion by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = tween(durationMillis = if (expanded) 185 else 155, easing = FastOutSlowInEasing),
        label = "BubbleCapsuleProgress",
    )
    // Error feedback changes both the fill and the foreground, so bars, text and icons stay white
    // on rose.
    val isErrorFeedback = visiblePhase is BubblePhase.Feedback && visiblePhase.isError
    val animatedContainer = when {
        // The rose colour switches on only past 25% expansion, with no blend. A collapsed or
        // nearly collapsed orb keeps its normal colour even on an error.
        isErrorFeedback && animatedExpansion > 0.25f -> TypeFreeRose
        else -> activeContainer
    }
    val capsuleForeground = if (isErrorFeedback) Color.White else activeContent
    val targetWidth = when (visiblePhase) {
        is BubblePhase.Recording -> 156.dp
        is BubblePhase.Processing -> 148.dp
        // 反馈态固定宽度，不随文案长短变化。
        is BubblePhase.Feedback -> 152.dp
        BubblePhase.Idle -> 156.dp
    }
    // Width runs linearly from the 48dp orb to the phase width. For example, Recording at
    // expansion 0.5 gives 48 + 108 × 0.5 = 102dp.
    val width = 48.dp + (targetWidth - 48.dp) * animatedExpansion
    // The inset is 4dp when collapsed and 0 when fully expanded. Collapsed, the halo box is 48 + 2
    // × 4 = 56dp, the same as the idle orb's aura ring, so the hand-off does not jump.
    val shadowInset = (1f - animatedExpansion) * 4f
    val shadowInsetDp = shadowInset.dp
    // 底层投影随展开渐隐。
    val edgeShadowAlpha = activeShadow.alpha * (1f - animatedExpansion)
    // The capsule is anchored on the side the orb sits on and grows toward the other side.
    val outerAlignment = if (startAligned) Alignment.CenterStart else Alignment.CenterEnd
    // The icon is fully gone once expansion reaches 1 / 2.4 ≈ 0.42. At 0.2 it is at 0.52.
    val collapsedTapAuraAlpha = (1f - animatedExpansion * 2.4f).coerceIn(0f, 1f)
    // Content stays hidden until expansion is 0.35, then rises to full at 1.0. At 0.675 it is 0.5.
    // Between 0.35 and 0.42 the icon and the content overlap briefly.
    val expandedContentAlpha = ((animatedExpansion - 0.35f) / 0.65f).coerceIn(0f, 1f)

    Box(
        modifier = Modifier
            .width(172.dp)
            .height(64.dp)
            .padding(horizontal = 4.dp, vertical = 0.dp)
            .pointerInput(Unit) {
                // Drag is detected over the whole 172 × 64dp slot, and taps only on the inner
                // capsule.
                detectDragGestures(
                    onDrag = { change, drag ->
                        change.consume()
                        onDragDelta(drag.x, drag.y)
                    },
                    onDragEnd = onDragEnd,
                    onDragCancel = onDragEnd,
                )
            },
        contentAlignment = outerAlignment,
    ) {
        Box(
            modifier = Modifier
                .height(48.dp + shadowInsetDp * 2)
                .width(width + shadowInsetDp * 2)
                .clip(RoundedCornerShape(50))
                .background(activeShadow.copy(alpha = edgeShadowAlpha))
                .padding(shadowInsetDp),
            contentAlignment = outerAlignment,
        ) {
            Box(
                modifier = Modifier
                    .width(width)
                    .height(48.dp)
                    .shadow(6.dp, RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp))
                    .background(animatedContainer)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // 收拢态图标：随展开迅速淡出。
                if (collapsedTapAuraAlpha > 0.01f) {
                    // The icon is pinned to the anchored edge rather than centred, so it stays
                    // where the orb was while the capsule grows away from it.
                    Box(
                        modifier = Modifier
                            .align(outerAlignment)
                            .size(48.dp)
                            .graphicsLayer { alpha = collapsedTapAuraAlpha },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = TypeFreeIcons.voiceWaveform,
                            contentDescription = "TypeFree 悬浮语音",
                            modifier = Modifier.size(24.dp),
                            tint = activeContent,
                        )
                    }
                }

                if (expandedContentAlpha > 0.01f) {
                    Box(
                        modifier = Modifier
                            .requiredWidth(targetWidth)
                            .height(48.dp)
                            // 内容以固定 requiredWidth 布局，只淡入 alpha。
                            .graphicsLayer { alpha = expandedContentAlpha },
                        contentAlignment = Alignment.Center,
                    ) {
                        when (visiblePhase) {
                            is BubblePhase.Recording -> {
                                // 5 根参差柱：系数 0.5/0.75/1/0.75/0.5 + 底高 6、幅度 16（0.08 静音下限）。
                                val barLevels = levels.takeLast(5).let { tail ->
                                    List(5 - tail.size) { 0.25f } + tail
                                }
                                Row(
                                    modifier = Modifier.padding(horizontal = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                                    ) {
                                        barLevels.forEachIndexed { index, rawLevel ->
                                            val factor = when (index) {
                                                2 -> 1.0f
                                                1, 3 -> 0.75f
                                                else -> 0.5f
                                            }
                                            // The centre bar at level 1 is 6 + 16 × 1 × 1 = 22dp.
                                            // An outer bar at the 0.08 floor is 6 + 16 × 0.08 ×
                                            // 0.5 = 6.64dp.
                                            val barHeight = (6f + 16f * rawLevel.coerceIn(0.08f, 1f) * factor).dp
                                            Box(
                                                modifier = Modifier
                                                    .width(2.5.dp)
                                                    .height(barHeight)
                                                    .clip(CircleShape)
                                                    .background(capsuleForeground),
                                            )
                                        }
                                    }
                                    Text(
                                        text = ImeLogic.formatElapsedTimer(elapsedMillis),
                                        color = capsuleForeground,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        softWrap = false,
                                        maxLines = 1,
                                        style = TextStyle(fontFeatureSettings = "tnum"),
                                    )
                                    // The cancel button is a separate tap target nested inside the
                                    // capsule's own clickable.
                                    Box(
                                        modifier = Modifier
                                            .size(22.dp)
                                            .clip(CircleShape)
                                            .background(capsuleForeground.copy(alpha = 0.16f))
                                            .clickable(onClick = onCancel),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(
                                            imageVector = TypeFreeIcons.close,
                                            contentDescription = "取消",
                                            modifier = Modifier.size(13.dp),
                                            tint = capsuleForeground,
                                        )
                                    }
                                }
                            }

                            is BubblePhase.Processing -> {
                                Row(
                                    modifier = Modifier.padding(horizontal = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(15.dp),
                                        color = capsuleForeground,
                                        strokeWidth = 2.dp,
                                    )
                                    Text(
                                        text = visiblePhase.label,
                                        color = capsuleForeground,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                        softWrap = false,
                                        maxLines = 1,
                                    )
                                }
                            }

                            is BubblePhase.Feedback -> {
                                Row(
                                    modifier = Modifier.padding(horizontal = 13.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                ) {
                                    Text(
                                        text = visiblePhase.message,
                                        color = capsuleForeground,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        softWrap = false,
                                        maxLines = 1,
                                    )
                                    Spacer(Modifier.width(2.dp))
                                }
                            }

                            BubblePhase.Idle -> Unit
                        }
                    }
                }
            }
        }
    }
}
