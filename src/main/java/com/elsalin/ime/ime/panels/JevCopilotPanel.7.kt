package com.elsalin.ime.ime.panels

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// Bottom row of the panel: a hold-to-speak capsule with a status label, followed by
// a cancel button while recording or a refresh button otherwise.
@Composable
private fun JevBottomControlRow(
    phase: VoicePhase,
    isBusy: Boolean,
    stance: String,
    isNoteMode: Boolean = false,
    noteText: String = "",
    onStart: () -> Unit,
    onRelease: () -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    onRefresh: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val isRecording = phase is VoicePhase.Recording
    // isBusy folds into the processing look (spinner, label, disabled refresh) even when the phase
    // is not Processing.
    val isProcessing = phase is VoicePhase.Processing || isBusy

    // Latest values for the long-lived gesture handler.
    val currentPhaseState by rememberUpdatedState(phase)
    // pointerInput is keyed on Unit and never restarts, so the handler would otherwise keep
    // calling the lambdas from the first composition. onCancel and onRefresh need no wrapper
    // because clickable takes the new lambda on each recomposition.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnRelease by rememberUpdatedState(onRelease)
    val currentOnFinish by rememberUpdatedState(onFinish)

    val transition = rememberInfiniteTransition(label = "jevVoicePulse")
    // With RepeatMode.Reverse one grow-and-shrink cycle from 1.0 to 1.1 and back takes 1800 ms.
    // The transition always runs, but the scale only takes effect while recording.
    val pulseScale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "jevPulseScale"
    )

    // Order matters: recording outranks processing, which outranks saved text, so a saved note is
    // hidden while listening or working.
    val label = if (isNoteMode) {
        when {
            isRecording -> tr("正在聆听备忘 · 松手脱敏保存", "Listening for note · Release to save", "正在聆聽備忘 · 放開儲存")
            isProcessing -> tr("军师推演中…", "Crafting replies…", "軍師推演中…")
            noteText.isNotBlank() -> tr("备忘：", "Note: ", "備忘：") + noteText
            else -> tr("按住说备忘 · 如：甲方总监忌催进度", "Hold to speak relationship note", "按住說備忘 · 如：客戶總監忌催進度")
        }
    } else {
        when {
            isRecording -> tr("正在聆听底牌 · 松手重算", "Listening for your stance · Release", "正在聆聽底牌 · 放開重算")
            isProcessing -> tr("军师推演中…", "Crafting replies…", "軍師推演中…")
            // The prefix and stance form one label on one line; with softWrap off, long text is
            // cut at the capsule edge rather than wrapping past the 32 dp height.
            stance.isNotBlank() -> tr("底牌：", "Stance: ", "底牌：") + stance
            else -> tr("按住说底牌 · 如：底价800 / 周六补约", "Hold to speak stance (e.g. Friday)", "按住說底牌 · 如：底價800 / 週六補約")
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isRecording) palette.capsuleSelectedBg else palette.keyCapBg)
                .border(
                    if (isRecording) 1.5.dp else 1.dp,
                    if (isRecording) palette.primaryMicSolid else palette.keyBorder,
                    RoundedCornerShape(16.dp)
                )
                .pointerInput(Unit) {
                    // Press starts recording; lifting the finger releases, a cancelled gesture finishes.
                    awaitEachGesture {
                        awaitFirstDown()
                        // Only the current phase is checked here, not isBusy, so a press while
                        // busy but not in Processing still starts recording. A press during
                        // Processing is consumed with no callback at all, so onRelease and
                        // onFinish never arrive without a matching onStart.
                        if (currentPhaseState !is VoicePhase.Processing) {
                            currentOnStart()
                            // waitForUpOrCancellation returns null when the gesture is cancelled
                            // or the pointer is taken by another consumer, so every accepted press
                            // ends in exactly one of onRelease or onFinish.
                            if (waitForUpOrCancellation() != null) currentOnRelease() else currentOnFinish()
                        }
                    }
                }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .scale(if (isRecording) pulseScale else 1.0f)
                    .clip(CircleShape)
                    .background(palette.primaryMicSolid),
                contentAlignment = Alignment.Center
            ) {
                // The spinner replaces the mic icon for the whole processing time, including busy
                // periods outside the Processing phase.
                if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = palette.onPrimaryMic,
                        strokeWidth = 1.6.dp
                    )
                } else {
                    Icon(
                        imageVector = TypeFreeIcons.voiceWaveform,
                        contentDescription = "按住说底牌",
                        modifier = Modifier.size(13.dp),
                        tint = palette.onPrimaryMic
                    )
                }
            }
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    color = if (!isRecording && stance.isBlank()) palette.keyTextMuted else palette.keyTextPrimary,
                    fontSize = 10.5.sp,
                    fontWeight = if (!isRecording && stance.isBlank()) FontWeight.SemiBold else FontWeight.Bold,
                    lineHeight = 13.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }

        // The trailing slot holds either cancel or refresh, never both, so the capsule's weighted
        // width shifts when recording starts or stops.
        if (isRecording) {
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(16.dp))
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr("取消", "Cancel", "取消"),
                    maxLines = 1,
                    style = TextStyle(
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        } else {
            // Refresh is disabled while processing, so a second request cannot start while one is
            // still running.
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(16.dp))
                    .clickable(enabled = !isProcessing, onClick = onRefresh)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr("↻ 换一批", "↻ Refresh", "↻ 換一批"),
                    maxLines = 1,
                    style = TextStyle(
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        }
    }
}
