package com.elsalin.ime.bubble

import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.network.PipelineStage
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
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

/**
 * Draws the collapsed orb as nested circles: a 64dp touch area, a 56dp halo and a 48dp disc
 * carrying the waveform icon. Drags are detected on the outer box and passed on as per-event pixel
 * deltas, so the caller moves the window itself. Taps only register on the inner disc, because
 * that is the only clickable layer.
 */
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
    // The icon tint flips with the same active flag as the container, so the icon always contrasts
    // with the disc behind it.
    val contentColor = Color(if (active) 0xFF141417 else 0xFFFFFFFF)
    // The halo uses a translucent colour that is also chosen by active, so it reads against both
    // disc variants.
    val auraColor = Color(if (active) 0x38FFFFFF else 0x22000000)
    Box(
        modifier = Modifier
            .size(64.dp)
            .padding(4.dp)
            .pointerInput(Unit) {
                // Consuming each change stops the inner clickable from treating a drag as a tap. A
                // cancelled drag is routed to onDragEnd as well, so the window is snapped to an
                // edge even when the gesture is interrupted.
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
        // The 4dp padding inside this 56dp halo leaves exactly 48dp for the disc, so the halo
        // shows as a 4dp ring around it.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(auraColor)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The shadow is applied before the clip so that it is drawn outside the circle. The
            // clickable comes after the clip, so the ripple stays inside the circle.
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

            // The caller feeds showDot from the accessibility connection state. The badge sits on
            // the halo box rather than the disc, so it overlaps the halo's top-end corner.
            if (showDot) {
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

/**
 * Draws the capsule that grows from a 48dp circle, anchored at the docked edge, to a width set by
 * the phase, following an expansion value animated between 0 and 1. While it grows, the collapsed
 * icon fades out early and the phase content fades in late. The content is laid out at full width
 * and clipped, so it never reflows mid-animation. Drags behave as in the orb, and the cancel cross
 * inside the capsule takes its own taps.
 */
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
    // Holds the last phase that was not Idle. The capsule can therefore keep showing its previous
    // content while it shrinks after the phase has already become Idle. It starts as Recording so
    // that the first frame has a width and content.
    var renderedPhase by remember { mutableStateOf<BubblePhase>(BubblePhase.Recording) }
    if (phase !is BubblePhase.Idle) {
        renderedPhase = phase
    }
    // For example, when the phase goes from Feedback to Idle, visiblePhase stays Feedback, so the
    // message and the 152dp target width remain while the expansion animates back to 0.
    val visiblePhase = if (phase is BubblePhase.Idle) renderedPhase else phase
    // Opening takes 185ms and closing takes 155ms. Both use the same easing, and the value always
    // runs from 0 (collapsed) to 1 (expanded).
    val animatedExpansion by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = tween(durationMillis = if (expanded) 185 else 155, easing = FastOutSlowInEasing),
        label = "BubbleCapsuleProgress",
    )
    val isErrorFeedback = visiblePhase is BubblePhase.Feedback && visiblePhase.isError
    // The error colour only appears once the capsule is past a quarter of its opening. During
    // closing, the colour returns to the normal container at the same point, so the small circle
    // never shows the error tint.
    val animatedContainer = when {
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
    // Linear interpolation between the 48dp circle and the target. For example, Recording at
    // expansion 0.5 gives 48 + 108 × 0.5 = 102dp.
    val width = 48.dp + (targetWidth - 48.dp) * animatedExpansion
    // The ring inset is 4dp when collapsed and 0 when fully open, so the outer ring disappears as
    // the capsule opens.
    val shadowInset = (1f - animatedExpansion) * 4f
    val shadowInsetDp = shadowInset.dp
    // 底层投影随展开渐隐。
    val edgeShadowAlpha = activeShadow.alpha * (1f - animatedExpansion)
    // The capsule is anchored to the docked side, so it grows away from the screen edge. Docked
    // left uses CenterStart and grows to the right.
    val outerAlignment = if (startAligned) Alignment.CenterStart else Alignment.CenterEnd
    // The collapsed icon fades out fast and reaches 0 at an expansion of about 0.417. For example,
    // at 0.2 its alpha is 1 − 0.48 = 0.52.
    val collapsedTapAuraAlpha = (1f - animatedExpansion * 2.4f).coerceIn(0f, 1f)
    // The content stays invisible until expansion 0.35, then rises linearly to 1 at full
    // expansion. For example, at 0.675 it is (0.325 / 0.65) = 0.5. Between 0.35 and 0.417 both
    // layers are faintly visible.
    val expandedContentAlpha = ((animatedExpansion - 0.35f) / 0.65f).coerceIn(0f, 1f)

    // The fixed 172dp box keeps this composable the same size through the animation. After its 8dp
    // of horizontal padding it leaves 164dp, and the widest capsule plus its ring (at most 156dp)
    // fits in that space.
    Box(
        modifier = Modifier
            .width(172.dp)
            .height(64.dp)
            .padding(horizontal = 4.dp, vertical = 0.dp)
            .pointerInput(Unit) {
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
        // The ring box is the capsule's size plus twice the inset, padded by the inset. The ring's
        // thickness therefore equals the inset, and it fades with edgeShadowAlpha.
        Box(
            modifier = Modifier
                .height(48.dp + shadowInsetDp * 2)
                .width(width + shadowInsetDp * 2)
                .clip(RoundedCornerShape(50))
                .background(activeShadow.copy(alpha = edgeShadowAlpha))
                .padding(shadowInsetDp),
            contentAlignment = outerAlignment,
        ) {
            // With a height of 48dp, the 24dp corner radius gives fully round ends at every width.
            // Tapping anywhere on the surface outside the cancel cross calls onClick.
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
                    // The icon box is aligned to the docked edge, so the icon stays where the orb
                    // was while the capsule widens away from it.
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
                    // requiredWidth lays the content out at the full target width even while the
                    // capsule is narrower. Text and bars keep their positions, and the capsule's
                    // clip hides whatever lies outside its current width.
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
                                            // Height is 6dp plus up to 16dp. A centre bar at level
                                            // 0.5 is 6 + 16 × 0.5 × 1 = 14dp. An outer bar at
                                            // level 0 is clamped to 0.08, giving 6 + 16 × 0.08 ×
                                            // 0.5 ≈ 6.64dp. The tallest possible bar is 22dp.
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
                                    // The tabular-figures feature gives every digit the same
                                    // width, so the timer does not shift as it counts.
                                    Text(
                                        text = ImeLogic.formatElapsedTimer(elapsedMillis),
                                        color = capsuleForeground,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        softWrap = false,
                                        maxLines = 1,
                                        style = TextStyle(fontFeatureSettings = "tnum"),
                                    )
                                    // The cross has its own clickable inside the capsule's
                                    // clickable. A tap on it reaches the inner handler and calls
                                    // onCancel instead of the capsule's onClick.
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
                                    // The label text comes from the phase, which finishRecording
                                    // sets for each pipeline stage.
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
                                    // Single-line text with no wrapping. A message longer than the
                                    // fixed 152dp width is cut off by the capsule's clip.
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

/**
 * Floating voice bubble: an overlay window holding the idle orb and the active capsule. A tap
 * records, a second tap runs the recording through the AI pipeline and inserts the result into the
 * other app's input through [TypeFreeAccessibilityService] (or copies it as the fallback).
 */
class TypeFreeBubbleService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * The service acts as its own lifecycle owner, because ComposeView needs a view-tree lifecycle
     * owner and a plain Service does not provide one. onCreate and onDestroy drive the states.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Provides the saved-state owner that ComposeView also looks up in the view tree. Restoring
     * happens in onCreate, before any lifecycle event is sent.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    /**
     * The single source of the bubble's phase. Taps are dispatched on it, the capsule renders it,
     * and onCreate starts a collector on it.
     */
    internal val _phase = MutableStateFlow<BubblePhase>(BubblePhase.Idle)
    /**
     * Read by the capsule as its expanded flag. Its value decides whether the capsule animates
     * open or closed.
     */
    internal val _pillExpanded = MutableStateFlow(false)
    /**
     * Collected in onCreate and applied to the orb view, which is visible when this flag is false.
     */
    internal val _orbHandoffHidden = MutableStateFlow(false)
    /**
     * Collected in onCreate and applied to the capsule view, which starts out GONE in
     * attachOverlay.
     */
    internal val _capsuleSurfaceVisible = MutableStateFlow(false)
    /**
     * The side the window is docked to. It is seeded from settings in attachOverlay, replaced in
     * snapWindowToEdge, and read by childParams, moveWindowBy and the capsule's alignment.
     */
    private val _dockLeft = MutableStateFlow(false)

    /**
     * Main.immediate keeps flow writes and window updates on the main thread. SupervisorJob stops
     * one failed child from cancelling the other collectors and jobs.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var windowManager: WindowManager
    private lateinit var recorder: WavAudioRecorder
    /**
     * The four view and window fields below stay null until attachOverlay succeeds and are cleared
     * in onDestroy. The window methods return early while they are null.
     */
    private var rootView: FrameLayout? = null
    private var orbView: ComposeView? = null
    private var capView: ComposeView? = null
    private var windowParams: WindowManager.LayoutParams? = null
    /**
     * The job that runs the pipeline or a feedback timer. Cancelling it also ends the feedback
     * delay, and showFeedback replaces it.
     */
    private var actionJob: Job? = null
    /**
     * Refreshes targetSnapshot during recording. finishRecording joins it before reading the
     * snapshot, and cancelBubbleAction cancels it.
     */
    private var targetJob: Job? = null
    private var targetSnapshot = FocusedInputSnapshot()

    /**
     * Returns null, so the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Runs while the lifecycle is still INITIALIZED, before ON_CREATE, which is the state the
        // saved-state registry needs for restoring.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        recorder = WavAudioRecorder(this)
        // If the overlay cannot be added, the service stops itself without marking the bubble as
        // running. The lifecycle has already reached CREATED, so onDestroy will still send
        // ON_DESTROY.
        if (!attachOverlay()) {
            stopSelf()
            return
        }
        TypeFreeBubbleController.setBubbleServiceRunning(true)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // The collectors start only after attachOverlay has stored the views, so orbView and
        // capView are set when the first values arrive.
        serviceScope.launch { _phase.collect(BubblePhaseCollector(this@TypeFreeBubbleService)) }
        serviceScope.launch {
            // Applies the inverted hidden flag to the orb view on each emission. Nothing happens
            // while the view is absent.
            _orbHandoffHidden.collect { hidden -> orbView?.let { OrbVisibilityLambda(it, !hidden)(this) } }
        }
        serviceScope.launch {
            _capsuleSurfaceVisible.collect { visible -> capView?.let { CapVisibilityLambda(it, visible)(this) } }
        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. The intent is then
     * null, and this method ignores it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        actionJob?.cancel()
        targetJob?.cancel()
        // The recorder is copied to a local so that the coroutine does not reach back into the
        // service being destroyed.
        val rec = recorder
        // The recorder is released outside the service scope, which is cancelled right below.
        CoroutineScope(Dispatchers.IO).launch { rec.cancelRecording() }
        serviceScope.cancel()
        // removeView throws if the view is not attached, so any failure is swallowed and clean-up
        // carries on.
        rootView?.let { view -> runCatching { windowManager.removeView(view) } }
        rootView = null
        orbView = null
        capView = null
        // ON_DESTROY is only sent if ON_CREATE was sent, so the registry never moves from
        // INITIALIZED straight to DESTROYED.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
        TypeFreeBubbleController.setBubbleServiceRunning(false)
        super.onDestroy()
    }

    /** Adds the overlay window at the saved side and height; false when the overlay is refused. */
    private fun attachOverlay(): Boolean {
        // Settings are read once, when the overlay is attached. Later changes take effect only
        // through snapWindowToEdge or a new attach.
        val settings = TypeFreeApp.instance.repository.settings.value
        _dockLeft.value = settings.bubbleDockLeft
        val root = FrameLayout(this)
        // Both owners are set on the root before the window is added. The two ComposeViews find
        // them by walking up the view tree when their composition starts.
        root.setViewTreeLifecycleOwner(this)
        root.setViewTreeSavedStateRegistryOwner(this)
        // Captured because inside the apply blocks below, this refers to the ComposeView, while
        // the action objects need the service.
        val service = this
        val orb = ComposeView(this).apply {
            setContent {
                val focused = TypeFreeBubbleController.focusedInput.collectAsState()
                val connected = TypeFreeBubbleController.isAccessibilityConnected.collectAsState()
                BubbleIdleOrbWidget(
                    active = focused.value.hasBubbleTarget,
                    showDot = connected.value,
                    onClick = OrbTapAction(service),
                    onDragDelta = OrbMoveAction(service),
                    onDragEnd = OrbSnapAction(service),
                )
            }
        }
        // The capsule starts GONE. Only the _capsuleSurfaceVisible collector in onCreate makes it
        // visible.
        val cap = ComposeView(this).apply {
            visibility = View.GONE
            setContent {
                val focused = TypeFreeBubbleController.focusedInput.collectAsState()
                val dockLeft = _dockLeft.collectAsState()
                val expanded = _pillExpanded.collectAsState()
                val phase = _phase.collectAsState()
                // The recorder's amplitudes and elapsed time drive the level bars and the timer
                // while recording.
                val levels = recorder.amplitudes.collectAsState()
                val elapsed = recorder.elapsedMs.collectAsState()
                BubbleActiveCapsuleWidget(
                    active = focused.value.hasBubbleTarget,
                    startAligned = dockLeft.value,
                    expanded = expanded.value,
                    phase = phase.value,
                    levels = levels.value,
                    elapsedMillis = elapsed.value,
                    onClick = CapTapAction(service),
                    onCancel = CapCancelAction(service),
                    onDragDelta = CapMoveAction(service),
                    onDragEnd = CapSnapAction(service),
                )
            }
        }
        // The capsule is added before the orb. FrameLayout draws later children on top, so the orb
        // covers the capsule where they overlap.
        root.addView(cap, childParams())
        root.addView(orb, childParams())
        val metrics = resources.displayMetrics
        // The orb's 64dp height in pixels is used to keep the starting y on screen.
        val bubbleHeightPx = (64 * metrics.density).roundToInt()
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // Not focusable, so the other app's input keeps focus while the bubble is tapped.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // The gravity follows the saved side, so x = 0 places the window flush against that
            // edge.
            gravity = Gravity.TOP or if (settings.bubbleDockLeft) Gravity.LEFT else Gravity.RIGHT
            x = 0
            // Maps the saved ratio onto the free vertical space. For example, with a 2400px screen
            // and density 3, the bubble is 192px high, and a ratio of 0.5 gives y = 0.5 × 2208 =
            // 1104. Ratios outside 0 to 1 are clamped.
            y = (settings.bubbleYRatio.coerceIn(0f, 1f) * (metrics.heightPixels - bubbleHeightPx).coerceAtLeast(0)).roundToInt()
        }
        // addView throws when the overlay is refused, for example without the overlay permission.
        // The fields are stored only after it succeeds.
        return try {
            windowManager.addView(root, params)
            rootView = root
            orbView = orb
            capView = cap
            windowParams = params
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reads _dockLeft when called, so attachOverlay sets it before building the children.
     */
    private fun childParams(): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL or if (_dockLeft.value) Gravity.LEFT else Gravity.RIGHT,
        )

    /** Suspends until the next Choreographer frame. */
    internal suspend fun awaitChoreographerFrame() {
        // Choreographer.getInstance is per thread and needs a Looper thread, such as
        // serviceScope's main dispatcher. The remover registered for cancellation takes the
        // callback along when the caller is cancelled.
        suspendCancellableCoroutine<Unit> { cont ->
            val callback = FrameResumer(cont)
            Choreographer.getInstance().postFrameCallback(callback)
            cont.invokeOnCancellation(FrameCallbackRemover(callback))
        }
    }

    /** Idle: start recording. Recording: stop and process. Feedback: dismiss. Processing: ignored. */
    internal fun handleBubbleTap() {
        when (_phase.value) {
            BubblePhase.Idle -> startRecording()
            BubblePhase.Recording -> finishRecording()
            is BubblePhase.Processing -> Unit
            is BubblePhase.Feedback -> {
                // Cancelling the job stops the feedback delay, so the old timer cannot later act
                // on the phase.
                actionJob?.cancel()
                _phase.value = BubblePhase.Idle
            }
        }
    }

    /** Drops the recording or the pipeline run in progress and returns to idle. */
    internal fun cancelBubbleAction() {
        // Both jobs are cancelled and cleared, so a following finishRecording or tap starts from a
        // clean state.
        actionJob?.cancel()
        actionJob = null
        targetJob?.cancel()
        targetJob = null
        // Recorder clean-up runs as a coroutine while the phase is set to Idle at once.
        serviceScope.launch { recorder.cancelRecording() }
        _phase.value = BubblePhase.Idle
    }

    /** Moves the window with a drag; x counts from the docked edge. */
    internal fun moveWindowBy(dx: Float, dy: Float) {
        val root = rootView ?: return
        val params = windowParams ?: return
        val screenHeight = resources.displayMetrics.heightPixels
        // x counts from the docked edge. When docked right, a drag to the right must reduce x: for
        // example, dx = 10 makes x 10 smaller.
        params.x += if (_dockLeft.value) dx.roundToInt() else -dx.roundToInt()
        // Keeps the window on screen vertically. Before the first layout, root.height is 0, and
        // the bound is then the full screen height.
        params.y = (params.y + dy.roundToInt()).coerceIn(0, (screenHeight - root.height).coerceAtLeast(0))
        // updateViewLayout throws if the root is no longer attached, so the move is simply dropped
        // in that case.
        runCatching { windowManager.updateViewLayout(root, params) }
    }

    /** Docks the window on the nearer side and saves side and height in the settings. */
    internal fun snapWindowToEdge() {
        val root = rootView ?: return
        val params = windowParams ?: return
        val metrics = resources.displayMetrics
        val width = root.width
        // Converts x back to the distance from the left edge. For example, with a 1080px screen,
        // docked right at x = 200 and a width of 192, left is 688. Its centre at 784 is past 540,
        // so the window docks right.
        val left = if (_dockLeft.value) params.x else metrics.widthPixels - params.x - width
        val dockLeft = left + width / 2 < metrics.widthPixels / 2
        val maxY = (metrics.heightPixels - root.height).coerceAtLeast(0)
        params.gravity = Gravity.TOP or if (dockLeft) Gravity.LEFT else Gravity.RIGHT
        params.x = 0
        // The window is put back inside the free height, which may have changed since the last
        // move.
        params.y = params.y.coerceIn(0, maxY)
        _dockLeft.value = dockLeft
        val childGravity = Gravity.CENTER_VERTICAL or if (dockLeft) Gravity.LEFT else Gravity.RIGHT
        // The children's gravity follows the new side, so the orb and the capsule hug that edge.
        // Reassigning layoutParams requests a new layout.
        listOfNotNull(orbView, capView).forEach { child ->
            (child.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.gravity = childGravity
                child.layoutParams = it
            }
        }
        runCatching { windowManager.updateViewLayout(root, params) }
        // The inverse of the formula in attachOverlay. When no free vertical space exists, the
        // ratio is saved as 0.5.
        val ratio = if (maxY > 0) params.y.toFloat() / maxY else 0.5f
        TypeFreeApp.instance.repository.updateSettings {
            it.copy(bubbleDockLeft = dockLeft, bubbleYRatio = ratio)
        }
    }

    /**
     * Picks the zh-CN, English or zh-TW string based on the app language currently set.
     */
    private fun text(zhCn: String, en: String, zhTw: String): String =
        AppStrings.pick(
            AppStrings.resolveLang(TypeFreeApp.instance.repository.settings.value.appLanguage),
            zhCn,
            en,
            zhTw,
        )

    private fun startRecording() {
        // Without the microphone permission, recording never starts, and the error is shown
        // instead.
        if (!TypeFreeBubbleController.hasRecordAudioPermission(this)) {
            showFeedback(text("需要麦克风权限", "Microphone permission needed", "需要麥克風權限"), isError = true)
            return
        }
        // The recorder receives serviceScope, so its work is cancelled together with the service.
        val started = recorder.startRecording(serviceScope)
        if (started.isFailure) {
            showFeedback(
                started.exceptionOrNull()?.message ?: text("无法开始录音", "Could not start recording", "無法開始錄音"),
                isError = true,
            )
            return
        }
        // The phase changes only after a successful start, so a failed start leaves the bubble
        // idle behind the error feedback.
        _phase.value = BubblePhase.Recording
        // The input target is read while the user speaks, so the insert can tell if it changed.
        targetSnapshot = TypeFreeBubbleController.focusedInput.value
        // If the accessibility service is active, its refreshed state replaces the snapshot.
        // Otherwise the snapshot taken just above is kept.
        targetJob = serviceScope.launch {
            TypeFreeAccessibilityService.activeInstance
                ?.refreshFocusedInputStateAsync(mainHandler, allowMultiWindowScan = true)
                ?.let { targetSnapshot = it }
        }
    }

    private fun stageLabel(stage: PipelineStage): String =
        when (stage) {
            PipelineStage.TRANSCRIBING_STT -> text("识别中…", "Transcribing…", "辨識中…")
            PipelineStage.POLISHING_LLM -> text("润色中…", "Polishing…", "潤飾中…")
            PipelineStage.MULTIMODAL_PROCESSING -> text("处理中…", "Processing…", "處理中…")
        }

    /**
     * The phase is set before the job starts, so a further tap lands in the ignored Processing
     * branch.
     */
    private fun finishRecording() {
        _phase.value = BubblePhase.Processing(stageLabel(PipelineStage.TRANSCRIBING_STT))
        actionJob = serviceScope.launch {
            // Waits for the target refresh, so the snapshot read below is final.
            targetJob?.join()
            val recorded = recorder.stopRecording()
            val audio = recorded.getOrNull()
            // A failed stop shows the recorder's message, or a generic one when there is none.
            if (audio == null) {
                showFeedbackNow(
                    recorded.exceptionOrNull()?.message ?: text("录音失败", "Recording failed", "錄音失敗"),
                    isError = true,
                )
                return@launch
            }
            // A recording without speech ends here, before any pipeline call.
            if (!audio.hasValidSpeech) {
                showFeedbackNow(text("未检测到说话声", "No speech detected", "未偵測到說話聲"), isError = true)
                return@launch
            }
            val app = TypeFreeApp.instance
            val repository = app.repository
            val settings = repository.settings.value
            val target = targetSnapshot
            // Only the first element of the resolved pair, the style, is used.
            val activeStyle = repository.resolveActiveStyle(target.packageName, target.inputType).first
            val result = app.aiEngine.processVoiceAudio(
                wavFile = audio.wavFile,
                settings = settings,
                activeStyle = activeStyle,
                targetAppName = repository.resolveAppName(target.packageName),
                selectedText = target.selectedText,
                surroundingBeforeCursor = target.surroundingBeforeCursor,
                onStageChanged = { stage -> _phase.value = BubblePhase.Processing(stageLabel(stage)) },
            )
            // Both a failed result and a blank output end up here as an empty string.
            val output = result.getOrNull()?.finalOutput.orEmpty()
            if (output.isBlank()) {
                val error = result.exceptionOrNull()
                // Cancellation is rethrown, so a cancelBubbleAction during processing ends quietly
                // instead of showing an error.
                if (error is CancellationException) throw error
                showFeedbackNow(
                    error?.message ?: text("没有可插入的文字", "Nothing to insert", "沒有可插入的文字"),
                    isError = true,
                )
                return@launch
            }
            val service = TypeFreeAccessibilityService.activeInstance
            // Inserts through the accessibility service when it is active, passing the fingerprint
            // and kind captured during recording. Otherwise the text is copied to the clipboard.
            val outcome = if (service != null) {
                service.insertPolishedTextAsync(mainHandler, output, target.targetFingerprint, target.targetKind)
            } else {
                copyToClipboard(output)
                BubbleInsertOutcome.COPIED_FALLBACK
            }
            val message = when (outcome) {
                BubbleInsertOutcome.INSERTED -> text("已插入", "Inserted", "已插入")
                BubbleInsertOutcome.TARGET_MISMATCH_COPIED -> text("输入框已变化，已复制", "Field changed, copied", "輸入框已變化，已複製")
                BubbleInsertOutcome.COPIED_FALLBACK -> text("已复制到剪贴板", "Copied to clipboard", "已複製到剪貼簿")
            }
            // Even the clipboard fallback counts as success, so the short non-error delay applies.
            showFeedbackNow(message, isError = false)
        }
    }

    private fun copyToClipboard(text: String) {
        // Does nothing when no clipboard manager is available, and ignores any failure from
        // setting the clip.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        runCatching { clipboard.setPrimaryClip(ClipData.newPlainText("TypeFree", text)) }
    }

    private fun showFeedback(message: String, isError: Boolean) {
        // Any previous action is cancelled first, so only one feedback timer or pipeline job is
        // active at a time.
        actionJob?.cancel()
        actionJob = serviceScope.launch { showFeedbackNow(message, isError) }
    }

    /** Shows the message in the capsule, then returns to idle unless another phase took over. */
    private suspend fun showFeedbackNow(message: String, isError: Boolean) {
        val feedback = BubblePhase.Feedback(message, isError)
        _phase.value = feedback
        // Errors stay visible for 2.2 seconds and other messages for 1.4 seconds.
        delay(if (isError) 2200L else 1400L)
        // Returns to Idle only if the phase still equals this feedback. A new recording or message
        // shown meanwhile is left in place.
        if (_phase.value == feedback) {
            _phase.value = BubblePhase.Idle
        }
    }
}
