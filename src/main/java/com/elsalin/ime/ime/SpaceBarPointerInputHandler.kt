/*
 * Connects space bar touch handling to Compose pointer input by passing every gesture to
 * handleSpaceBarGesture with the pixel thresholds, shared states and callbacks. Callbacks and
 * settings arrive as State holders, so their current values can be read when a gesture needs them
 * rather than being fixed when the handler is built.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import kotlinx.coroutines.coroutineScope

internal class SpaceBarPointerInputHandler(
    private val keyFeedback: KeyFeedbackTrigger,
    private val view: View,
    private val swipeUpThresholdPx: Float,
    private val slideActivatePx: Float,
    private val slideStepPx: Float,
    private val touchSlopPx: Float,
    private val effectBus: ThemeVisualEffectBus,
    private val isPressedState: MutableState<Boolean>,
    private val isCursorSlidingState: MutableState<Boolean>,
    private val isVoiceHoldingState: MutableState<Boolean>,
    private val currentSpaceActionState: State<SpaceLongPressAction>,
    private val currentOnHoldStartVoiceState: State<() -> Unit>,
    private val currentOnLongPressToggleLanguageState: State<() -> Unit>,
    private val currentFiveKeyBottomRowState: State<Boolean>,
    private val currentOnMoveCursorState: State<(Int) -> Unit>,
    private val currentOnHoldReleaseVoiceState: State<() -> Unit>,
    private val currentOnTapState: State<() -> Unit>
) : PointerInputEventHandler {
    /**
     * coroutineScope waits for every child it launches. When pointer input is cancelled, any
     * timers launched from here are cancelled with it.
     */
    override suspend fun PointerInputScope.invoke() = coroutineScope {
        // The gesture handler gets this coroutine scope to launch its timers in.
        val scope = this
        // awaitEachGesture runs the block once per gesture and waits for all pointers to lift
        // before starting the next one.
        this@invoke.awaitEachGesture {
            // The arguments are positional, so their order must match handleSpaceBarGesture's
            // parameter list. Several share a type (four Floats, three MutableState<Boolean>), so
            // a swap would still compile.
            handleSpaceBarGesture(
                keyFeedback,
                view,
                scope,
                swipeUpThresholdPx,
                slideActivatePx,
                slideStepPx,
                touchSlopPx,
                effectBus,
                isPressedState,
                isCursorSlidingState,
                isVoiceHoldingState,
                currentSpaceActionState,
                currentOnHoldStartVoiceState,
                currentOnLongPressToggleLanguageState,
                currentFiveKeyBottomRowState,
                currentOnMoveCursorState,
                currentOnHoldReleaseVoiceState,
                currentOnTapState
            )
        }
    }
}
