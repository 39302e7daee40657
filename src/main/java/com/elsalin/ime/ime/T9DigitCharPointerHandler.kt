package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import kotlinx.coroutines.coroutineScope

/**
 * Pointer input handler for a T9 digit key: runs the key's gesture handling for every gesture,
 * inside a coroutine scope that the gesture handling can launch work in.
 */
internal class T9DigitCharPointerHandler(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val effectBus: ThemeVisualEffectBus,
    private val palette: TypeFreeKeyboardPalette,
    private val spec: T9KeySpec,
    private val swipeUpThresholdPx: Float,
    private val pressed: MutableState<Boolean>,
    private val swipeUpArmed: MutableState<Boolean>,
    private val keyOriginInWindow: MutableState<Offset>,
    private val latestRootOrigin: State<Offset>,
    private val keySizePx: MutableState<IntSize>,
    private val latestShowPreview: State<(String, Float, Float) -> Long>,
    private val latestHidePreview: State<(Long) -> Unit>,
    private val latestOnSecondary: State<() -> Unit>,
    private val latestOnTap: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Work the gesture handling launches is a child of this scope, so it is cancelled along
        // with the pointer input, and invoke does not return while that work runs.
        coroutineScope {
            // Repeats for every gesture until cancelled. The explicit receiver is needed because
            // here this is the CoroutineScope, which is passed on as the gesture's launch scope.
            val scope = this
            this@invoke.awaitEachGesture {
                t9DigitCharKeyGesture(
                    keyFeedback = keyFeedback,
                    hostView = hostView,
                    effectBus = effectBus,
                    palette = palette,
                    spec = spec,
                    coroutineScope = scope,
                    swipeUpThresholdPx = swipeUpThresholdPx,
                    pressed = pressed,
                    swipeUpArmed = swipeUpArmed,
                    keyOriginInWindow = keyOriginInWindow,
                    latestRootOrigin = latestRootOrigin,
                    keySizePx = keySizePx,
                    latestShowPreview = latestShowPreview,
                    latestHidePreview = latestHidePreview,
                    latestOnSecondary = latestOnSecondary,
                    latestOnTap = latestOnTap,
                )
            }
        }
    }
}
