/*
 * Draws a keyboard panel for spoken translation. It has a scrollable row of target-language chips
 * at the top, a status line and a large mic button in the middle, and enter and backspace keys at
 * the bottom. All input comes from uiState and settings, and every action leaves through the
 * callback parameters; the panel keeps only animation and scroll state. The voice phase drives
 * most of the layout: Recording or Processing disables the chips, morphs the mic button into a
 * circle, swaps its content and adds a cancel key. The mic gesture decides at press time whether
 * lifting the finger should release a held recording or finish a hands-free one.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.chrome.CircleFloatingKey
import com.elsalin.ime.ime.chrome.RepeatingCircleBackspaceKey
import com.elsalin.ime.ime.chrome.SymmetricalSevenBarWaveform
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * levelProvider and levels default to silence and are only read by the waveform while recording;
 * elapsedMillis is only shown in the recording status text.
 */
@Composable
fun RealtimeTranslatePanel(
    uiState: ImeUiState,
    settings: AppSettings,
    levelProvider: () -> Float = { 0f },
    levels: List<Float> = emptyList(),
    elapsedMillis: Long,
    onSelectLanguage: (String) -> Unit,
    onStartRecording: () -> Unit,
    onReleaseRecording: () -> Unit,
    onFinishHandsFree: () -> Unit,
    onCancelRecording: () -> Unit,
    onBackspace: () -> Unit,
    onEnterOrNewline: () -> Unit,
    onHideKeyboard: () -> Unit,
    onSwitchKeyboard: () -> Unit,
    onShowImePicker: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val keyboardMetrics = LocalKeyboardMetrics.current
    val elementScale = keyboardMetrics.elementScale
    val voicePhase = uiState.voicePhase
    val isRecording = voicePhase is VoicePhase.Recording
    val isProcessing = voicePhase is VoicePhase.Processing
    // An empty saved list falls back to the preset targets, so both the chip row and the first()
    // call on the next line draw from the presets.
    val targets = settings.translationTargets.ifEmpty { DefaultPresets.defaultTranslationTargets() }
    // A blank active target (empty or whitespace) selects the first chip. An active target missing
    // from the list highlights no chip but still appears in the status text.
    val activeTarget = settings.activeTranslateTarget.ifBlank { targets.first() }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = (2f * elementScale).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = TypeFreeIcons.translate,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.keyTextMuted
                )
                targets.forEach { target ->
                    val selected = target == activeTarget
                    // The corner radius is half the chip height (15 of 30), which keeps the ends
                    // fully rounded at any elementScale.
                    val chipR = 15f * elementScale
                    Box(
                        modifier = Modifier
                            .height((30f * elementScale).dp)
                            .clip(RoundedCornerShape(chipR.dp))
                            .background(if (selected) palette.primaryMicSolid else palette.keyCapBg)
                            .border(1.dp, if (selected) Color.Transparent else palette.keyBorder, RoundedCornerShape(chipR.dp))
                            .clickable(enabled = !isRecording && !isProcessing) { onSelectLanguage(target) }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = target,
                            color = if (selected) palette.onPrimaryMic else palette.keyTextPrimary,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                        )
                    }
                }
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy((6f * elementScale).dp)) {
                Text(
                    text = when {
                        isRecording -> "${ImeLogic.formatElapsedTimer(elapsedMillis)} · 译为 $activeTarget"
                        // The explicit cast to read stageText holds because isProcessing was
                        // checked from the same voicePhase.
                        isProcessing -> (voicePhase as VoicePhase.Processing).stageText
                        else -> "说任意语言，自动直译为 $activeTarget"
                    },
                    color = palette.keyTextMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                // Width and height animate together over 180 ms. Idle is a 142×54 pill, and busy
                // is 76×76; with micR at 38, half of 76, the busy shape is a full circle.
                val micBtnWidth by animateDpAsState((if (isRecording || isProcessing) 76f * elementScale else 142f * elementScale).dp, animationSpec = tween(180), label = "transBtnWidth")
                val micBtnHeight by animateDpAsState((if (isRecording || isProcessing) 76f * elementScale else 54f * elementScale).dp, animationSpec = tween(180), label = "transBtnHeight")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isRecording || isProcessing) {
                        // This 34-wide spacer mirrors the 34-wide cancel key on the other side, so
                        // the mic button stays centred in the row.
                        Spacer(Modifier.width((34f * elementScale).dp))
                    }
                    // pointerInput(Unit) never restarts its coroutine, so these updated-state
                    // holders are what let the running gesture see the latest phase and callbacks
                    // instead of the values from the first composition.
                    val currentPhase by rememberUpdatedState(voicePhase)
                    val currentOnStart by rememberUpdatedState(onStartRecording)
                    val currentOnRelease by rememberUpdatedState(onReleaseRecording)
                    val currentOnFinish by rememberUpdatedState(onFinishHandsFree)

                    val micR = 38f * elementScale
                    Box(
                            modifier = Modifier
                                .size(micBtnWidth, micBtnHeight)
                                .clip(RoundedCornerShape(micR.dp))
                                .background(palette.primaryMicBrush)
                                .pointerInput(Unit) {
                                awaitEachGesture {
                                    // requireUnconsumed = false catches the press even if
                                    // something else already consumed it, and consuming it keeps
                                    // other handlers from reacting.
                                    val down = awaitFirstDown(requireUnconsumed = false)
                                    down.consume()

                                    val phase = currentPhase
                                    // While processing, the press is swallowed and the gesture
                                    // ends without waiting for the lift; the next press starts a
                                    // fresh gesture.
                                    if (phase is VoicePhase.Processing) {
                                        return@awaitEachGesture
                                    }
                                    // The phase is read once at press time, and that snapshot
                                    // decides which callback the lift fires, even if the phase
                                    // changes while the finger is down.
                                    val isHandsFree = phase is VoicePhase.Recording && phase.isHandsFree

                                    // Trace of a gesture from idle: the press calls start and the
                                    // lift calls release (hold to talk). During a hands-free
                                    // recording, the press does nothing and the lift calls finish.
                                    if (!isHandsFree) {
                                        currentOnStart()
                                    }

                                    var event = awaitPointerEvent()
                                    // The loop waits until no pointer in the event is still
                                    // pressed, so a second finger keeps the gesture open until
                                    // every finger has lifted.
                                    while (event.changes.any { it.pressed }) {
                                        event = awaitPointerEvent()
                                    }
                                    // The final up changes are consumed so the lift is not also
                                    // handled as a click elsewhere.
                                    event.changes.forEach { it.consume() }

                                    if (isHandsFree) {
                                        currentOnFinish()
                                    } else {
                                        currentOnRelease()
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The button content follows the phase: a live waveform while recording, a
                        // spinner while processing, otherwise the mic icon.
                        if (isRecording) {
                            SymmetricalSevenBarWaveform(level = levelProvider, levels = levels, color = palette.onPrimaryMic, modifier = Modifier.size(micR.dp, (28f * elementScale).dp))
                        } else if (isProcessing) {
                            CircularProgressIndicator(modifier = Modifier.size((24f * elementScale).dp), color = palette.onPrimaryMic, strokeWidth = 2.2.dp)
                        } else {
                            Icon(imageVector = TypeFreeIcons.mic, contentDescription = "说话快译", modifier = Modifier.size((25f * elementScale).dp), tint = palette.onPrimaryMic)
                        }
                    }
                    if (isRecording || isProcessing) {
                        // The cancel key exists only in the busy phases and calls
                        // onCancelRecording directly, because its click lambda is rebuilt on
                        // recomposition.
                        CircleFloatingKey(size = (34f * elementScale).dp, onClick = onCancelRecording) {
                            Icon(imageVector = TypeFreeIcons.close, contentDescription = "取消快译", modifier = Modifier.size((15f * elementScale).dp), tint = palette.keyTextPrimary)
                        }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                val enterR = 20f * elementScale
                // This 42-wide spacer matches the 42-wide backspace key at the end, so
                // SpaceBetween centres the enter key.
                Spacer(Modifier.width((42f * elementScale).dp))
                Box(
                    modifier = Modifier
                        .size((104f * elementScale).dp, (40f * elementScale).dp)
                        .clip(RoundedCornerShape(enterR.dp))
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(enterR.dp))
                        .clickable(onClick = onEnterOrNewline),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = uiState.enterActionInfo.label,
                        color = palette.keyTextMuted,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                RepeatingCircleBackspaceKey((42f * elementScale).dp, onBackspace = onBackspace)
            }
        }
    }

}
