/*
 * Draws the voice panel of the keyboard, plus the full-panel language wheel used during a
 * translate gesture. The panel has a status line, a mic button that changes shape with the voice
 * phase, and along the bottom either idle editing keys or recording controls. VoiceMainPanel reads
 * the voice phase, intent mode and live-write status from ImeUiState and derives text, colors and
 * sizes from them. Every tap is handed back through a callback instead of changing state here. Two
 * long-lived pointer handlers, one on the whole panel and one on the mic area, read the latest
 * phase, settings and callbacks through rememberUpdatedState holders. Almost every size is
 * multiplied by the keyboard metrics' elementScale.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.LiveWriteUiStatus
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.chrome.CircleFloatingKey
import com.elsalin.ime.ime.chrome.RepeatingCircleBackspaceKey
import com.elsalin.ime.ime.chrome.SymmetricalSevenBarWaveform
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Renders the main voice panel purely from its parameters. Apart from animations and the enter
 * key's interaction source it keeps no state of its own, so the display changes only when the
 * caller passes new uiState, settings, elapsedMs or isMediaPaused values.
 */
@Composable
fun VoiceMainPanel(
    uiState: ImeUiState,
    settings: AppSettings,
    levelProvider: () -> Float = { 0f },
    levels: List<Float> = emptyList(),
    elapsedMs: Long,
    isMediaPaused: Boolean,
    onSwipeToTab: (KeyboardTabMode) -> Unit,
    onVoicePenClick: () -> Unit,
    onExtra: () -> Unit = {},
    onMicPressDown: () -> Unit,
    onMicPressUp: () -> Unit,
    onEnterArcTranslate: (Boolean) -> Unit,
    onUpdateArcTranslate: (String, Boolean) -> Unit,
    onReleaseArcTranslate: () -> Unit,
    onFinishHandsFree: () -> Unit,
    onCancelRecording: () -> Unit,
    onTogglePunctuationStrip: () -> Unit,
    onCommitText: (String) -> Unit,
    onInsertPairedSymbol: (String, String) -> Unit,
    onBackspace: () -> Unit,
    onEnterOrNewline: () -> Unit,
    onHideKeyboard: () -> Unit,
    onSwitchKeyboard: () -> Unit,
    onShowImePicker: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val language = LocalAppLanguage.current
    // elementScale multiplies nearly every dp size below. At 1.0 the idle mic button is 142 by 56
    // dp; at 1.2 it becomes 170.4 by 67.2 dp.
    val mic = LocalKeyboardMetrics.current.elementScale
    val density = LocalDensity.current

    val voicePhase = uiState.voicePhase
    // Only Recording and Processing change the mic button's shape and switch the bottom area to
    // recording controls. Every other phase, such as a success toast, falls back to the idle
    // layout.
    val isRecording = voicePhase is VoicePhase.Recording
    val isProcessing = voicePhase is VoicePhase.Processing
    // Distances are converted to pixels with the current density so the gesture detectors can
    // compare them directly with pointer offsets. At density 3, 52 dp is 156 px.
    val swipeUpThreshold = with(density) { 52.dp.toPx() }

    // Arc translate gesture thresholds on the mic area.
    val enterThreshold = with(density) { 34.dp.toPx() }
    // At density 3 the three arc values passed to detectVoiceMicGesture come to 102, 168 and 60
    // px.
    val slotSpacing = with(density) { 56.dp.toPx() }
    val cancelThreshold = with(density) { 20.dp.toPx() }

    // Latest values for the long-lived pointer handlers below.
    val currentPhaseState = rememberUpdatedState(voicePhase)
    // pointerInput(Unit) launches its handler once and never restarts it, so a plain captured
    // lambda would stay frozen at its first value. These holders are rewritten on every
    // recomposition, so the handlers always call the current phase, settings and callbacks.
    val currentSettingsState = rememberUpdatedState(settings)
    val currentOnSwipeToTab = rememberUpdatedState(onSwipeToTab)
    val currentOnMicDown = rememberUpdatedState(onMicPressDown)
    val currentOnMicUp = rememberUpdatedState(onMicPressUp)
    val currentOnEnterArc = rememberUpdatedState(onEnterArcTranslate)
    val currentOnUpdateArc = rememberUpdatedState(onUpdateArcTranslate)
    val currentOnReleaseArc = rememberUpdatedState(onReleaseArcTranslate)
    val currentOnFinishHandsFree = rememberUpdatedState(onFinishHandsFree)

    // The outer box fills the panel. Each new gesture on it starts a fresh detectVoiceSwipeToTab
    // pass with the 52 dp threshold and the latest phase and tab callback.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    detectVoiceSwipeToTab(swipeUpThreshold, currentPhaseState, currentOnSwipeToTab)
                }
            },
    ) {
        // A non-blank arcSelectedLanguage takes priority; otherwise the translate target from
        // settings is used. If both are blank, activeTarget is empty and the arc strip stays off.
        val activeTarget = uiState.arcSelectedLanguage.ifBlank { settings.activeTranslateTarget }
        // The translate strip needs all three conditions: recording is in progress, the intent
        // mode is TRANSLATE, and a target exists. When the strip is on, the status text and its
        // color change.
        val showArcStrip = isRecording && uiState.activeIntentMode == VoiceIntentMode.TRANSLATE && activeTarget.isNotBlank()
        val statusMessage = when (voicePhase) {
            is VoicePhase.Recording -> {
                // The elapsed time is formatted on every recomposition, so the timer text moves
                // forward only as the caller supplies a new elapsedMs.
                val duration = ImeLogic.formatElapsedTimer(elapsedMs)
                val preview = uiState.streamingPartialPreview.trim()
                val mediaPart = tr("外放已静音 · ", "Media paused · ", "外放已靜音 · ")
                val whisperPart = tr("轻声 · ", "Whisper · ", "輕聲 · ")
                // The prefix joins the optional parts in a fixed order. With media paused and
                // whisper on, it is mediaPart followed by whisperPart; with both off, it is empty
                // and only the duration leads.
                val prefix = buildString {
                    if (isMediaPaused) append(mediaPart)
                    if (settings.whisperModeEnabled) append(whisperPart)
                }
                when {
                    // The branches are checked top to bottom. A FROZEN live write overrides
                    // everything, even the timer, and WRITING comes before any preview. The
                    // arc-strip cases therefore apply only when live write is in neither of those
                    // two states.
                    uiState.liveWriteStatus == LiveWriteUiStatus.FROZEN -> tr("已暂停写入 · 松手后在光标处上屏", "Live write paused · Release to insert", "已暫停寫入 · 放開後在游標處上屏")
                    uiState.liveWriteStatus == LiveWriteUiStatus.WRITING -> "$duration · " + tr("正在写入输入框", "Writing live…", "正在寫入輸入框")
                    // With the arc strip on and a preview, the prefix and duration are dropped in
                    // favour of the target and the last 18 preview characters. A 30-character
                    // preview keeps only characters 13 to 30.
                    showArcStrip && preview.isNotEmpty() -> "$activeTarget · ${preview.takeLast(18)}"
                    showArcStrip -> prefix + tr("正在聆听", "Listening", "正在聆聽") + " → $activeTarget · $duration"
                    // Without the arc strip, the preview keeps its last 20 characters after
                    // trimming. A preview that is only whitespace trims to empty, which falls
                    // through to the bare prefix and duration.
                    preview.isNotEmpty() -> "$prefix$duration · ${preview.takeLast(20)}"
                    else -> "$prefix$duration"
                }
            }
            is VoicePhase.Processing -> voicePhase.stageText
            is VoicePhase.SuccessToast -> ImeLogic.formatSuccessToastSubtitle(voicePhase.latencyMs, language != AppLang.EN)
            else -> {
                if (settings.whisperModeEnabled) {
                    tr("轻声耳语高敏模式 · 靠近麦克风轻声说", "Whisper mode · Speak softly near mic", "輕聲耳語高敏模式 · 靠近麥克風輕聲說")
                } else {
                    tr("Tap to speak · 轻点说话 / 上滑快译", "Hold or tap to speak · Swipe up to translate", "輕點說話 / 上滑快譯")
                }
            }
        }

        // The status line is hidden while the style picker is expanded and in the Error phase. In
        // that case statusMessage is computed but not drawn.
        if (!uiState.isStylePickerExpanded && voicePhase !is VoicePhase.Error) {
            // Emerald marks a success toast, an active translate strip, or live writing during
            // recording. Every other state uses the muted key text color.
            val statusColor = when {
                voicePhase is VoicePhase.SuccessToast -> TypeFreeEmerald
                showArcStrip -> TypeFreeEmerald
                isRecording && uiState.liveWriteStatus == LiveWriteUiStatus.WRITING -> TypeFreeEmerald
                else -> palette.keyTextMuted
            }
            Text(
                text = statusMessage,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = (4f * mic).dp),
                color = statusColor,
                fontSize = 12.5.sp,
                fontWeight = if (isRecording || voicePhase is VoicePhase.SuccessToast) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = if (isRecording) FontFamily.Monospace else FontFamily.Default,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // While recording or processing, the button morphs from a 142 by 56 pill to an 84 by 84
        // square over 200 ms. Its corner radius equals half the height in both states (28 and 42),
        // so it runs from a fully rounded pill to a circle.
        val animatedMicWidth by animateDpAsState(
            targetValue = if (isRecording || isProcessing) (84f * mic).dp else (142f * mic).dp,
            animationSpec = tween(200, easing = FastOutSlowInEasing),
            label = "micWidth",
        )
        val animatedMicHeight by animateDpAsState(
            targetValue = if (isRecording || isProcessing) (84f * mic).dp else (56f * mic).dp,
            animationSpec = tween(200, easing = FastOutSlowInEasing),
            label = "micHeight",
        )
        val animatedCorner by animateDpAsState(
            targetValue = if (isRecording || isProcessing) (42f * mic).dp else (28f * mic).dp,
            animationSpec = tween(200, easing = FastOutSlowInEasing),
            label = "micCorner",
        )
        // The halo pulses from 1.0 to 1.18 scale and back every 920 ms. An 88 dp halo therefore
        // grows to about 103.8 dp at its peak.
        val infinite = rememberInfiniteTransition(label = "haloPulse")
        val haloScale by infinite.animateFloat(
            initialValue = 1f,
            targetValue = 1.18f,
            animationSpec = infiniteRepeatable(tween(920, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "haloScale",
        )

        // The touch area is a fixed 160 by 96 box that does not depend on the phase. It is larger
        // than the button in both states, so the gesture target does not shrink while the button
        // animates. Each gesture runs detectVoiceMicGesture with the latest holders.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = (16f * mic).dp)
                .size((160f * mic).dp, (96f * mic).dp)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        detectVoiceMicGesture(
                            arcTriggerPx = enterThreshold,
                            arcStepPx = slotSpacing,
                            arcCancelPx = cancelThreshold,
                            currentPhaseState = currentPhaseState,
                            currentOnMicDown = currentOnMicDown,
                            currentSettingsState = currentSettingsState,
                            currentOnEnterArc = currentOnEnterArc,
                            currentOnUpdateArc = currentOnUpdateArc,
                            currentOnReleaseArc = currentOnReleaseArc,
                            currentOnFinishHandsFree = currentOnFinishHandsFree,
                            currentOnMicUp = currentOnMicUp,
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The halo is drawn before the button inside a centered box, so it sits behind it and
            // shows only around the edges of the 84 dp recording circle.
            if (isRecording) {
                Box(
                    modifier = Modifier
                        .size((88f * mic).dp)
                        .scale(haloScale)
                        .clip(CircleShape)
                        .background(palette.pulseHaloColor.copy(alpha = 0.65f)),
                )
            }
            Box(
                modifier = Modifier
                    .size(width = animatedMicWidth, height = animatedMicHeight)
                    .clip(RoundedCornerShape(animatedCorner))
                    .background(palette.primaryMicBrush),
                contentAlignment = Alignment.Center,
            ) {
                // The button content follows the phase: a live waveform fed by levelProvider and
                // levels while recording, a spinner while processing, and otherwise the mic icon,
                // with a whisper icon beside it when whisper mode is on.
                if (isRecording) {
                    SymmetricalSevenBarWaveform(
                        levelProvider,
                        levels,
                        palette.onPrimaryMic,
                        Modifier.size(width = (44f * mic).dp, height = (32f * mic).dp),
                    )
                } else if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size((26f * mic).dp),
                        color = palette.onPrimaryMic,
                        strokeWidth = 2.4.dp,
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = TypeFreeIcons.mic,
                            contentDescription = "轻点说话",
                            modifier = Modifier.size((26f * mic).dp),
                            tint = palette.onPrimaryMic,
                        )
                        if (settings.whisperModeEnabled) {
                            Icon(
                                imageVector = TypeFreeIcons.whisperWave,
                                contentDescription = "轻声模式已开启",
                                modifier = Modifier.size((15f * mic).dp),
                                tint = TypeFreeEmerald,
                            )
                        }
                    }
                }
            }
        }

        // The idle controls appear only when neither recording nor processing. Otherwise the else
        // branch swaps in a single bottom row with finish or waiting text and a cancel key.
        if (!isRecording && !isProcessing) {
            if (uiState.isPunctuationStripOpen) {
                // The strip is anchored bottom-left and lifted by 52 dp times scale, which clears
                // the 44 dp pen key and its 2 dp bottom padding. The end padding keeps it 52 dp
                // times scale away from the right edge.
                FloatingQuickPunctuationStrip(
                    onCommitText = onCommitText,
                    onInsertPairedSymbol = onInsertPairedSymbol,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(end = (52f * mic).dp, bottom = (52f * mic).dp),
                )
            }

            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = (2f * mic).dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The pen key shows as active when uiState reports an ignored selection. Its icon
                // is drawn by VoiceEditIcon using the same palette and scale.
                CircleFloatingKey(
                    size = (44f * mic).dp,
                    isActive = uiState.hasIgnoredSelection,
                    onClick = onVoicePenClick,
                ) {
                    VoiceEditIcon(uiState = uiState, palette = palette, scale = mic)
                }
            }

            // The enter key's label is resolved from uiState on every recomposition. The flag asks
            // for the non-English label whenever the app language is not EN.
            val enterInfo = uiState.resolveEnterActionInfo(language != AppLang.EN)
            val enterInteraction = remember { MutableInteractionSource() }
            val enterPressed by enterInteraction.collectIsPressedAsState()
            // The enter key has no ripple, because indication is null. It signals a press by
            // shrinking to 0.95 scale while enterPressed, which is read from its own interaction
            // source.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (2f * mic).dp)
                    .size((104f * mic).dp, (42f * mic).dp)
                    .scale(if (enterPressed) 0.95f else 1f)
                    .clip(RoundedCornerShape((21f * mic).dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape((21f * mic).dp))
                    .clickable(interactionSource = enterInteraction, indication = null, onClick = onEnterOrNewline),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = enterInfo.label,
                    color = palette.keyTextMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = (2f * mic).dp),
                verticalArrangement = Arrangement.spacedBy((6f * mic).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The right column stacks backspace above the punctuation toggle with 6 dp times
                // scale between them. Repeat behaviour belongs to RepeatingCircleBackspaceKey.
                RepeatingCircleBackspaceKey(
                    size = (42f * mic).dp,
                    onBackspace = onBackspace,
                )
                // The toggle's active state and text color both follow isPunctuationStripOpen, so
                // the key and the strip above change together when onTogglePunctuationStrip
                // updates uiState.
                CircleFloatingKey(
                    size = (42f * mic).dp,
                    isActive = uiState.isPunctuationStripOpen,
                    onClick = onTogglePunctuationStrip,
                ) {
                    Text(
                        text = "@",
                        color = if (uiState.isPunctuationStripOpen) palette.onPrimaryMic else palette.keyTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (4f * mic).dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check on voicePhase is repeated so the compiler smart-casts it to Recording
                // before isHandsFree is read. In hands-free recording a finish pill replaces the
                // waiting text, and its label depends on whether the intent mode is TRANSLATE.
                if (isRecording && voicePhase is VoicePhase.Recording && voicePhase.isHandsFree) {
                    val label = if (uiState.activeIntentMode == VoiceIntentMode.TRANSLATE) {
                        tr("✓ 说完点此直译", "✓ Tap to translate", "✓ 說完點此直譯")
                    } else {
                        tr("✓ 说完轻点完成", "✓ Tap to finish", "✓ 說完輕點完成")
                    }
                    Box(
                        modifier = Modifier
                            .height((34f * mic).dp)
                            .clip(RoundedCornerShape((17f * mic).dp))
                            .background(palette.primaryMicSolid)
                            .clickable(onClick = onFinishHandsFree)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = palette.onPrimaryMic, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // When not hands-free, this branch covers both push-to-talk recording and
                    // processing, and only the label text differs between them.
                    val waitingLabel = if (isRecording) {
                        tr("松手完成 · 上滑选语言快译", "Listening… Release to finish", "放開完成 · 上滑選語言快譯")
                    } else {
                        tr("正在处理语音...", "Polishing…", "正在處理語音...")
                    }
                    Text(waitingLabel, color = palette.keyTextMuted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                }
                // The cancel key is shown in every recording and processing state, next to either
                // the finish pill or the waiting label.
                CircleFloatingKey(
                    size = (34f * mic).dp,
                    onClick = onCancelRecording,
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.close,
                        contentDescription = "取消录音",
                        modifier = Modifier.size((16f * mic).dp),
                        tint = palette.keyTextPrimary,
                    )
                }
            }
        }
    }
}

/**
 * A horizontally scrolling pill of quick punctuation keys, one per entry of
 * ImeLogic.quickPunctuationItems in list order. Most keys commit their symbol directly through
 * onCommitText.
 */
@Composable
private fun FloatingQuickPunctuationStrip(
    onCommitText: (String) -> Unit,
    onInsertPairedSymbol: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Row(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(palette.cardElevatedBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(19.dp))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (symbol in ImeLogic.quickPunctuationItems) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(14.dp))
                    .background(palette.keyboardCanvas.copy(alpha = 0.65f))
                    .clickable {
                        // The one two-character item is split into its first and second character
                        // and sent through onInsertPairedSymbol as an opening and closing pair.
                        // Every other item is committed as-is.
                        if (symbol == "\u201C\u201D") onInsertPairedSymbol("\u201C", "\u201D")
                        else onCommitText(symbol)
                    }
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(symbol, color = palette.keyTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Full-panel language wheel shown during the arc translate gesture.
 * Center slot = currently selected language; left/right slots = neighbouring
 * languages resolved by [ImeLogic.resolveArcWheelSlots].
 */
@Composable
fun ArcTranslateFullPanel(
    targets: List<String>,
    selectedLanguage: String,
    isTranslateArmed: Boolean,
    isCancelArmed: Boolean,
    levelProvider: () -> Float = { 0f },
    levels: List<Float> = emptyList(),
    onHideKeyboard: () -> Unit,
    onSwitchKeyboard: () -> Unit,
) {
    // Nothing here reads the pointer; the caller passes the selection and the two armed flags, and
    // this panel only draws them.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val mic = metrics.elementScale
    // indexOf returns -1 when selectedLanguage is not in targets, and that is clamped to 0. For
    // targets A, B, C and selection Z, the wheel is centered on index 0.
    val activeIndex = targets.indexOf(selectedLanguage).let { if (it < 0) 0 else it }
    val slots = ImeLogic.resolveArcWheelSlots(targets, activeIndex)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier.padding(top = (4f * mic).dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymmetricalSevenBarWaveform(levelProvider, levels, palette.keyTextPrimary, Modifier.size((22f * mic).dp, (16f * mic).dp))
                // The header text depends only on isTranslateArmed. The cancel state is shown
                // separately in the center capsule and the bottom bar.
                val statusText = if (isTranslateArmed) {
                    tr("Release to translate · 松手立即直译", "Release to translate", "放開立即直譯")
                } else {
                    tr("松手选定此语言 · 随后开口说话", "Release to select language · Then speak", "放開選定此語言 · 隨後開口說話")
                }
                Text(statusText, color = palette.keyTextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = (6f * mic).dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weights are 0.92, 1.24 and 0.92, a total of 3.08. The center capsule
                // therefore gets about 40 percent of the row width left after spacing, and each
                // side gets about 30 percent.
                ArcSideLanguageCapsule(slots.leftLanguage, -10f, Modifier.weight(0.92f))
                // The center capsule grows to 1.04 scale normally and shrinks to 0.95 while cancel
                // is armed, switching to the secondary key color with muted text. This change
                // happens in the graphics layer, so the row layout does not shift.
                val scale = if (isCancelArmed) 0.95f else 1.04f
                Box(
                    modifier = Modifier
                        .weight(1.24f)
                        .height((58f * mic).dp)
                        .graphicsLayer { scaleX = scale; scaleY = scale }
                        .clip(RoundedCornerShape((29f * mic).dp))
                        .background(if (isCancelArmed) palette.keyCapSecondaryBg else palette.primaryMicSolid)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = slots.centerLanguage,
                        color = if (isCancelArmed) palette.keyTextMuted else palette.onPrimaryMic,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                ArcSideLanguageCapsule(slots.rightLanguage, 10f, Modifier.weight(0.92f))
            }
            // The cancel bar has 44 dp times scale rounding on its top corners and 18 dp times
            // scale on its bottom corners. Its fill, border and text all turn to rose tints while
            // isCancelArmed is true.
            val cancelShape = RoundedCornerShape((44f * mic).dp, (44f * mic).dp, (18f * mic).dp, (18f * mic).dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((58f * mic).dp)
                    .padding(bottom = (2f * mic).dp)
                    .clip(cancelShape)
                    .background(
                        if (isCancelArmed) TypeFreeRose.copy(alpha = 0.16f)
                        else palette.keyCapSecondaryBg.copy(alpha = 0.65f)
                    )
                    .border(
                        1.dp,
                        if (isCancelArmed) TypeFreeRose.copy(alpha = 0.55f) else palette.keyBorder,
                        cancelShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val cancelText = if (isCancelArmed) {
                    tr("松手取消翻译 · Cancel", "Release to cancel", "放開取消翻譯")
                } else {
                    tr("取消 · Cancel", "Slide down to cancel", "下滑取消")
                }
                Text(
                    text = cancelText,
                    color = if (isCancelArmed) TypeFreeRose else palette.keyTextMuted,
                    fontSize = 13.5.sp,
                    fontWeight = if (isCancelArmed) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws one side language of the wheel, rotated by the given angle. The caller passes -10 degrees
 * for the left slot and 10 for the right.
 */
@Composable
private fun ArcSideLanguageCapsule(language: String?, rotation: Float, modifier: Modifier = Modifier) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val mic = LocalKeyboardMetrics.current.elementScale
    // A null or blank language leaves an empty spacer of the same 50 dp times scale height, so the
    // weighted row keeps its proportions and the center capsule stays centered.
    if (language.isNullOrBlank()) {
        Spacer(modifier.height((50f * mic).dp))
        return
    }
    // The rotation and the downward shift of 10 dp times scale are applied in the graphics layer
    // after layout. Together with the opposite angles on each side, they lower and tilt the side
    // capsules into an arc around the center capsule without changing the space each one takes.
    Box(
        modifier = modifier
            .height((50f * mic).dp)
            .graphicsLayer { rotationZ = rotation; translationY = (10f * mic).dp.toPx() }
            .clip(RoundedCornerShape((25f * mic).dp))
            .background(palette.keyCapSecondaryBg.copy(alpha = 0.85f))
            .border(1.dp, palette.keyBorder, RoundedCornerShape((25f * mic).dp))
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = language,
            color = palette.keyTextPrimary.copy(alpha = 0.82f),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
