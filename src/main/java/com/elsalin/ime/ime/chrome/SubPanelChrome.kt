/*
 * Builds the Compose chrome for the keyboard's sub-panel: a header bar with mode-switch, clipboard
 * and close keys, a capsule track for choosing between the 帮写 and 军师 modes, a voice row whose
 * large button drives recording, and an error banner with action chips. Every piece takes its
 * colours from LocalTypeFreeKeyboardPalette. None keeps state beyond press feedback, so the caller
 * owns the voice phase, the levels and every action. The voice row feeds
 * SymmetricalSevenBarWaveform while recording, and the header and voice row both use
 * CircleFloatingKey for their round close and cancel keys. RepeatingCircleBackspaceKey is a
 * standalone round key that repeats its callback while held.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose
import kotlin.collections.emptyList
import kotlin.collections.takeLast
import kotlin.math.sin
import kotlin.ranges.coerceIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lays out the header row: a left key, then the clipboard circle, then the close key. The left key
 * is either a round keyboard icon or a text capsule. All of them are 26dp tall, so the row keeps
 * one height whichever left key is shown. Both left variants call onSwitchToQwerty;
 * showBackToKeyboard only changes how that key looks.
 */
@Composable
fun SubPanelHeaderBridgeBar(
    isChineseMode: Boolean,
    chineseName: String = "鹤",
    hasBadge: Boolean,
    onSwitchToQwerty: () -> Unit,
    onOpenClipboard: () -> Unit,
    closeDescription: String,
    onClose: () -> Unit,
    showBackToKeyboard: Boolean = false
) {
    val palette = LocalTypeFreeKeyboardPalette.current

    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧：返回键盘按钮或模式切换键
        if (showBackToKeyboard) {
            // 返回键盘按钮
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, CircleShape)
                    .clickable(onClick = onSwitchToQwerty),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = TypeFreeIcons.keyboardGrid,
                    contentDescription = tr("返回键盘", "Back to Keyboard", "返回鍵盤"),
                    modifier = Modifier.size(13.5.dp),
                    tint = palette.keyTextPrimary
                )
            }
        } else {
            // 模式切换键
            Box(
                modifier = Modifier
                    .height(26.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(13.dp))
                    .clickable(onClick = onSwitchToQwerty)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                val currentLang = LocalAppLanguage.current
                // In Chinese mode the capsule shows "ABC" when the app language is AppLang.EN, and
                // otherwise chineseName followed by 打字, which is "鹤 打字" with the default name.
                // Outside Chinese mode the text comes from tr with three variants.
                val currentLabel = if (isChineseMode) {
                    if (currentLang == AppLang.EN) "ABC" else "$chineseName 打字"
                } else {
                    tr("EN 打字", "ABC", "EN 打字")
                }
                // With softWrap off, one line, includeFontPadding false and a 13sp line height,
                // the 11sp label fits inside the 26dp capsule without the platform's extra top and
                // bottom font padding.
                Text(
                    text = currentLabel,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        color = palette.keyTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        platformStyle = PlatformTextStyle(
                            includeFontPadding = false
                        ),
                        lineHeight = 13.sp
                    )
                )
            }
        }

        // 剪贴板按钮（独立圆形）
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(palette.keyCapBg)
                .border(1.dp, palette.keyBorder, CircleShape)
                .clickable(onClick = onOpenClipboard),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = TypeFreeIcons.clipboard,
                contentDescription = tr("剪贴板", "Clipboard", "剪貼簿"),
                modifier = Modifier.size(13.5.dp),
                tint = palette.keyTextPrimary
            )
            // The badge is a 6dp dot pinned to the top-end corner of the 26dp clipboard circle and
            // inset 2.5dp. It is drawn after the icon, so it sits on top of it.
            if (hasBadge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.5.dp)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(TypeFreeEmerald)
                )
            }
        }

        // 关闭按钮
        CircleFloatingKey(
            size = 26.dp,
            onClick = onClose
        ) {
            Icon(
                imageVector = TypeFreeIcons.close,
                contentDescription = closeDescription,
                modifier = Modifier.size(13.5.dp),
                tint = palette.keyTextPrimary
            )
        }
    }
}

/**
 * 模式切换轨道（顶栏胶囊切换器）。
 *   - 收起：单个"帮写"胶囊。
 *   - 展开：帮写 / 军师两项；显示侧边按钮时，未选项缩为小型圆形按钮。
 */
@Composable
fun SubPanelModeSwitchTrack(
    copilotSelected: Boolean,
    expanded: Boolean,
    onSelectHelpMeWrite: () -> Unit,
    onSelectJevCopilot: () -> Unit,
    showSideButton: Boolean = false
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // hMT matches the 28dp height of the collapsed pill, so expanding and collapsing keep the same
    // height. With 2dp padding on each side, the 24dp pills inside fill it exactly (28 - 2 - 2 =
    // 24).
    val hMT = 28.dp
    // tracking is a composable lambda that wraps whatever content it is given in the bordered,
    // rounded track background. Only the expanded branch uses it.
    val tracking = @Composable { inner: @Composable () -> Unit ->
        Row(
            modifier = Modifier
                .height(hMT)
                .clip(RoundedCornerShape(14.dp))
                .background(palette.capsuleTrackBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(14.dp))
                .padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { inner() }
    }
    /** 胶囊内图标 + 文本项（已选 / 未选样式统一）。 */
    @Composable
    fun TextPill(
        label: String,
        iconVector: ImageVector,
        gradient: Boolean,
        onClick: () -> Unit
    ) {
        // gradient decides the filled primaryMicSolid background, the onPrimaryMic icon and text
        // colour, and the bold weight. When it is false the pill is transparent with muted
        // SemiBold text, so only the selected item stands out.
        Row(
            modifier = Modifier
                .height(24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (gradient) palette.primaryMicSolid else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = iconVector,
                contentDescription = label,
                modifier = Modifier.size(11.dp),
                tint = if (gradient) palette.onPrimaryMic else palette.keyTextMuted
            )
            Text(
                text = label,
                color = if (gradient) palette.onPrimaryMic else palette.keyTextMuted,
                fontSize = 10.5.sp,
                fontWeight = if (gradient) FontWeight.Bold else FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1
            )
        }
    }
    /** 胶囊内图标项。 */
    @Composable
    fun IconPill(
        iconVector: ImageVector,
        contentDescription: String,
        onClick: () -> Unit
    ) {
        // IconPill keeps the 24dp height of TextPill but draws only the icon inside a circle. Its
        // contentDescription carries the label that is no longer shown as text.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = iconVector,
                contentDescription = contentDescription,
                modifier = Modifier.size(11.5.dp),
                tint = palette.keyTextMuted
            )
        }
    }
    // The collapsed pill has no click handler and ignores copilotSelected. It always shows the 帮写
    // label, and no selection can be made until expanded is true; the early return skips the track
    // entirely.
    if (!expanded) {
        // ── 收起态 ──
        Row(
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(palette.primaryMicSolid)
                .padding(horizontal = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(3.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = TypeFreeIcons.voicePen, contentDescription = tr("帮写", "Write", "幫寫"), modifier = Modifier.size(11.dp), tint = palette.onPrimaryMic)
            Text(text = tr("帮写", "Write", "幫寫"), color = palette.onPrimaryMic, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        }
        return
    }
    // ── 展开态：完整胶囊轨道 ──
    tracking {
        // 第一个位置：帮写（已选 = 胶囊；未选且显示侧边按钮时 = 圆形按钮）
        if (showSideButton && copilotSelected) {
            // For example, with showSideButton and copilotSelected both true, this slot becomes an
            // IconPill and the second slot a highlighted TextPill. With showSideButton false, both
            // slots are TextPills and only the gradient moves.
            IconPill(
                iconVector = TypeFreeIcons.voicePen,
                contentDescription = tr("帮写", "Write", "幫寫"),
                onClick = onSelectHelpMeWrite
            )
        } else {
            TextPill(
                label = tr("帮写", "Write", "幫寫"),
                iconVector = TypeFreeIcons.voicePen,
                gradient = !copilotSelected,
                onClick = onSelectHelpMeWrite
            )
        }
        // 第二个位置：军师（已选 = 胶囊；未选且显示侧边按钮时 = 圆形按钮）
        if (showSideButton && !copilotSelected) {
            // This mirrors the first slot: it shrinks to an icon only when side buttons are shown
            // and 帮写 is the selected mode.
            IconPill(
                iconVector = TypeFreeIcons.copilotStar,
                contentDescription = tr("军师", "Copilot", "軍師"),
                onClick = onSelectJevCopilot
            )
        } else {
            TextPill(
                label = tr("军师", "Copilot", "軍師"),
                iconVector = TypeFreeIcons.copilotStar,
                gradient = copilotSelected,
                onClick = onSelectJevCopilot
            )
        }
    }
}

/**
 * Shows the large voice button next to a status column and a trailing action. The button's
 * content, the title, the subtitle and the trailing key are all chosen from phase, while the
 * gesture only reports press and release through the callbacks.
 */
@Composable
fun SubPanelVoiceTriggerRow(
    phase: VoicePhase,
    level: () -> Float = { 0f },
    levels: List<Float> = emptyList(),
    elapsedMillis: Long,
    idleTitle: String,
    idleSubtitle: String,
    recordingTitle: String,
    hint: String? = null,
    onHintClick: () -> Unit = {},
    onStartRecording: () -> Unit,
    onReleaseRecording: () -> Unit,
    onFinishHandsFree: () -> Unit,
    onCancelRecording: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // elementScale multiplies every size in the row. At 1.25 the touch area is 80dp, the halo
    // 72.5dp and the filled button 57.5dp.
    val elementScale = LocalKeyboardMetrics.current.elementScale
    val isRecording = phase is VoicePhase.Recording
    val isProcessing = phase is VoicePhase.Processing
    // pointerInput below is keyed on Unit and never restarts, so it reads phase and the callbacks
    // through these updated-state holders. Capturing them directly would freeze the values from
    // the first composition.
    val latestPhase = rememberUpdatedState(phase)
    val latestOnStartRecording = rememberUpdatedState(onStartRecording)
    val latestOnReleaseRecording = rememberUpdatedState(onReleaseRecording)
    val latestOnFinishHandsFree = rememberUpdatedState(onFinishHandsFree)

    val infiniteTransition = rememberInfiniteTransition(label = "subPanelPulse")
    // The halo scale grows from 1 to 1.16 over 1000ms and back again, repeating forever. It is
    // applied only while recording; otherwise the halo stays at a fixed 1.03.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.16f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "subHaloScale"
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size((64f * elementScale).dp)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the press register even when another
                        // handler has already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        // The phase is read at the moment of the press. A tap during hands-free
                        // recording therefore finishes that recording instead of starting a new
                        // one.
                        val currentPhase = latestPhase.value
                        if (currentPhase is VoicePhase.Recording && currentPhase.isHandsFree) {
                            // 免提录音中：再次轻点结束
                            waitForUpOrCancellation()
                            // waitForUpOrCancellation returns null on cancellation, but the result
                            // is not checked. onFinishHandsFree therefore runs whether the finger
                            // lifts or the gesture is cancelled.
                            latestOnFinishHandsFree.value()
                        } else {
                            // 按下开始录音，松手后交给调用方处理
                            latestOnStartRecording.value()
                            waitForUpOrCancellation()
                            // onReleaseRecording also runs after either a lift or a cancel.
                            // Nothing here measures how long the press lasted, so telling a quick
                            // tap from a hold is left to the caller.
                            latestOnReleaseRecording.value()
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The halo is drawn first and is 58dp inside the 64dp touch box. At the 1.16 peak it
            // draws at about 67dp, because scale enlarges only the drawing, not the layout size.
            Box(
                modifier = Modifier
                    .size((58f * elementScale).dp)
                    .scale(if (isRecording) pulseScale else 1.03f)
                    .clip(CircleShape)
                    .background(
                        palette.pulseHaloColor.copy(alpha = if (isRecording) 0.72f else 0.45f)
                    )
            )
            Box(
                modifier = Modifier
                    .size((46f * elementScale).dp)
                    .clip(CircleShape)
                    .background(palette.primaryMicBrush),
                contentAlignment = Alignment.Center
            ) {
                // Recording shows the live waveform and Processing shows a spinner. Every other
                // phase shows the static waveform icon.
                when {
                    isRecording -> {
                        SymmetricalSevenBarWaveform(
                            level = level,
                            levels = levels,
                            color = palette.onPrimaryMic,
                            modifier = Modifier.size(width = (26f * elementScale).dp, height = (20f * elementScale).dp)
                        )
                    }
                    isProcessing -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size((20f * elementScale).dp),
                            color = palette.onPrimaryMic,
                            strokeWidth = 2.dp
                        )
                    }
                    else -> {
                        Icon(
                            imageVector = TypeFreeIcons.voiceWaveform,
                            contentDescription = idleTitle,
                            modifier = Modifier.size((22f * elementScale).dp),
                            tint = palette.onPrimaryMic
                        )
                    }
                }
            }
        }

        // weight(1f) gives the status column whatever width the button and the trailing slot
        // leave.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = when {
                    // formatElapsedTimer turns elapsedMillis into text that follows the recording
                    // title after a middle dot.
                    isRecording -> "$recordingTitle · ${ImeLogic.formatElapsedTimer(elapsedMillis)}"
                    // The cast holds because isProcessing has already confirmed that phase is
                    // VoicePhase.Processing. Its stageText replaces the title while processing.
                    isProcessing -> (phase as VoicePhase.Processing).stageText
                    else -> idleTitle
                },
                color = palette.keyTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = when {
                    isRecording -> {
                        // The subtitle tells the user how the recording ends: a tap when
                        // hands-free, or release (with tap for hands-free) otherwise. The cast
                        // holds because isRecording is true in this branch.
                        if ((phase as VoicePhase.Recording).isHandsFree) {
                            tr("Tap again to finish · 轻点完成", "Tap again to finish", "輕點完成")
                        } else {
                            tr("松手立即执行 · 轻点保持免提", "Release to finish · Tap for hands-free", "放開立即執行 · 輕點保持免持")
                        }
                    }
                    isProcessing -> {
                        tr("请稍候，正在生成...", "Generating...", "請稍候，正在生成...")
                    }
                    else -> {
                        idleSubtitle
                    }
                },
                color = palette.keyTextMuted,
                fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // While recording or processing, the trailing slot is a cancel key. Otherwise it holds the
        // hint chip, or nothing when hint is null or blank.
        if (isRecording || isProcessing) {
            CircleFloatingKey(
                size = (32f * elementScale).dp,
                onClick = onCancelRecording
            ) {
                Icon(
                    imageVector = TypeFreeIcons.close,
                    contentDescription = "取消",
                    modifier = Modifier.size((15f * elementScale).dp),
                    tint = palette.keyTextPrimary
                )
            }
        } else {
            if (!hint.isNullOrBlank()) {
                // Because the status column is weighted, the chip is measured first and takes the
                // width its hint needs; the column gets what remains.
                Box(
                    modifier = Modifier
                        .height((34f * elementScale).dp)
                        .clip(RoundedCornerShape(17.dp))
                        .background(TypeFreeEmerald)
                        .clickable(onClick = onHintClick)
                        .padding(horizontal = 11.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = hint,
                        color = Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Draws seven rounded bars mirrored around the centre. Their heights combine a fixed shape, the
 * current or recent volume, and a running sine, so the bars keep moving even at low volume.
 */
@Composable
fun SymmetricalSevenBarWaveform(
    level: () -> Float = { 0f },
    levels: List<Float> = emptyList(),
    color: Color,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "sevenBarWave")

    // wavePhase sweeps from 0 to 6.283185 every 760ms and then restarts. That is one full period
    // of sin, so the per-bar wobble loops without a jump.
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.283185f,
        animationSpec = infiniteRepeatable(
            animation = tween(760, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wavePhase"
    )

    // 7 根竖条组合声波形状（左到右对称）
    val ratios = remember { floatArrayOf(0.18f, 0.48f, 0.78f, 1.0f, 0.78f, 0.48f, 0.18f) }

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // A zero-sized canvas draws nothing, so the bar geometry below never works on empty
        // bounds.
        if (width <= 0f || height <= 0f) return@Canvas

        // Bars are width / 13.5 wide, and the leftover space is split into six gaps. For a 135px
        // canvas that gives 10px bars and gaps of (135 - 70) / 6 ≈ 10.8px, so the seven bars span
        // the full width.
        val barWidth = (width / 13.5f).coerceAtLeast(2.2f)
        val innerGap = ((width - (barWidth * 7)) / 6).coerceAtLeast(1.5f)
        val cornerRadius = CornerRadius(barWidth / 2f)

        // amplitude is the fallback volume. When the live level is positive it is clamped into
        // 0.08..1, so 0.03 becomes 0.08. At zero it is the average of the last four entries of
        // levels, or 0.12 when levels is empty.
        val currentLevel = level().coerceIn(0f, 1f)
        val amplitude = if (currentLevel > 0f) {
            currentLevel.coerceIn(0.08f, 1f)
        } else {
            val recentLevels = levels.takeLast(4)
            (recentLevels.takeIf { it.isNotEmpty() }?.average()?.toFloat() ?: 0.12f).coerceIn(0.08f, 1f)
        }

        for (i in 0 until 7) {
            // symmetricalIndex runs 0, 1, 2, 3, 2, 1, 0, so mirrored bars share both their sample
            // and their sine offset.
            val symmetricalIndex = if (i <= 3) i else 6 - i
            // The outer bars take the newest entry of levels and the centre bar the entry three
            // back. With only two samples, negative indices clamp to 0, so every bar except the
            // outer two repeats the oldest sample. With an empty list, getOrNull falls back to
            // amplitude.
            val displayIndex = (levels.size - 1 - symmetricalIndex).coerceAtLeast(0)
            val volumeSample = levels.getOrNull(displayIndex) ?: amplitude
            val waveBoost = (sin(wavePhase + symmetricalIndex * 0.9f) + 1f) * 0.5f
            // The sample is mapped into 0.24..1, and the wave adds up to 0.16 more. With a sample
            // of 0.5 and waveBoost of 0.5 that is 0.38 + 0.24 + 0.08 = 0.70. The centre bar (ratio
            // 1.0) then fills 70% of the height, while an outer bar (0.18 × 0.70 = 0.126) is
            // raised to the 0.14 floor.
            val dynamicAmplitude = (volumeSample.coerceIn(0.08f, 1f) * 0.76f + 0.24f + (waveBoost * 0.16f)).coerceIn(0.16f, 1f)
            val targetRatio = (ratios[i] * dynamicAmplitude).coerceIn(0.14f, 0.98f)
            // Heights never fall below barWidth, so the barWidth/2 corner radius always leaves at
            // least a full circle. Each bar is centred vertically.
            val barHeight = (height * targetRatio).coerceAtLeast(barWidth)

            var currentX = i * (barWidth + innerGap)
            val yPos = (height - barHeight) / 2f

            drawRoundRect(
                color = color,
                topLeft = Offset(currentX, yPos),
                size = Size(barWidth, barHeight),
                cornerRadius = cornerRadius
            )
        }
    }
}

/**
 * A round key that draws its own press feedback. Because indication is null there is no ripple;
 * instead the key shrinks to 0.93 and switches to the secondary background while pressed. isActive
 * takes priority over the pressed colour and makes the border transparent.
 */
@Composable
fun CircleFloatingKey(
    size: Dp,
    isActive: Boolean = false,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // The remembered interaction source is shared with clickable, so collectIsPressedAsState sees
    // the same press events that the click handler receives.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = Modifier
            .size(size)
            .scale(if (isPressed) 0.93f else 1f)
            .clip(CircleShape)
            .background(if (isActive) palette.primaryMicSolid else if (isPressed) palette.keyCapSecondaryBg else palette.keyCapBg)
            .border(1.dp, if (isActive) Color.Transparent else palette.keyBorder, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Deletes once on press and, if the finger stays down, again every 50ms after a 400ms pause. Held
 * for 600ms, that is the first call plus calls near 400, 450, 500 and 550ms, five in all.
 */
@Composable
fun RepeatingCircleBackspaceKey(
    size: Dp,
    onBackspace: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // As in the voice row, pointerInput(Unit) never restarts, so every call reads the newest
    // onBackspace through this holder.
    val currentOnBackspace = rememberUpdatedState(onBackspace)
    var isPressed by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .size(size)
            .scale(if (isPressed) 0.93f else 1f)
            .clip(CircleShape)
            .background(if (isPressed) palette.keyCapSecondaryBg else palette.keyCapBg)
            .border(1.dp, palette.keyBorder, CircleShape)
            .pointerInput(Unit) {
                // The pointer input scope is not a CoroutineScope, so coroutineScope supplies one
                // for the repeat job. Cancelling the input coroutine also cancels any repeat that
                // is still running.
                coroutineScope {
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        isPressed = true
                        currentOnBackspace.value.invoke()
                        // 按住不放时持续删除
                        val repeatJob = launch {
                            delay(400)
                            // isActive here belongs to the launched job, so the loop ends as soon
                            // as repeatJob.cancel() runs on release. delay is also a cancellation
                            // point.
                            while (isActive) {
                                currentOnBackspace.value.invoke()
                                delay(50)
                            }
                        }
                        // Both release and cancellation stop the repeat and clear the pressed
                        // look, so a cancelled gesture never leaves deletion running.
                        waitForUpOrCancellation()
                        repeatJob.cancel()
                        isPressed = false
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = TypeFreeIcons.backspace,
            contentDescription = "退格删除",
            modifier = Modifier.size(19.dp),
            tint = palette.keyTextPrimary
        )
    }
}

/**
 * Shows the error message beside up to three action chips and a close icon. Each chip depends on
 * its own flag on the error, so a single error can offer permission, API setup and retry at once,
 * always in that order.
 */
@Composable
fun ErrorContextBanner(
    error: com.elsalin.ime.ime.VoicePhase.Error,
    onRetry: () -> Unit,
    onOpenApiSetup: () -> Unit,
    onOpenPermissionSetup: () -> Unit,
    onDismiss: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // The background and text colours switch on palette.isDark, while the border uses TypeFreeRose
    // at 45% alpha in both themes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (palette.isDark) Color(0xFF2A141D) else Color(0xFFFFF1F2))
            .border(1.dp, TypeFreeRose.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The message takes the weighted width and wraps to two lines before ellipsizing. The
        // chips and close icon are measured first, so they always keep their space.
        Text(
            text = "⚠ ${error.message}",
            modifier = Modifier.weight(1f),
            color = if (palette.isDark) Color(0xFFFECDD3) else Color(0xFF9F1239),
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        if (error.needsMicPermission) {
            BannerActionChip(tr("去授权", "Grant", "去授權"), TypeFreeAmber, onClick = onOpenPermissionSetup)
        }
        if (error.needsApiSetup) {
            // This chip passes onPrimaryMic as its text colour to match the primaryMicSolid
            // background; the other chips keep the default white.
            BannerActionChip(tr("配置 API", "Setup AI", "設定 API"), palette.primaryMicSolid, palette.onPrimaryMic, onOpenApiSetup)
        }
        if (error.canRetryAudio) {
            BannerActionChip(tr("重试", "Retry", "重試"), TypeFreeEmerald, onClick = onRetry)
        }
        // The icon is clipped before clickable and padded after it. The whole 18dp circle is
        // therefore the touch target, while the glyph is inset by 2dp.
        Icon(
            imageVector = TypeFreeIcons.close,
            contentDescription = "关闭提示",
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .clickable(onClick = onDismiss)
                .padding(2.dp),
            tint = palette.keyTextMuted
        )
    }
}

/**
 * A small rounded chip with one line of SemiBold 11sp text. The caller chooses containerColor and
 * textColor.
 */
@Composable
private fun BannerActionChip(
    text: String,
    containerColor: Color,
    textColor: Color = Color.White,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(containerColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text = text, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
