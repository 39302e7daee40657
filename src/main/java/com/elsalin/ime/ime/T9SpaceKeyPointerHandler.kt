/*
 * Wraps the space key's gesture routine as a Compose PointerInputEventHandler so it can be handed
 * to a pointer input modifier. Each call passes the constructor values unchanged to
 * t9SpaceKeyPointerInput. The State parameters are holders, so a read through them sees the value
 * current at that moment, not the value at construction.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import kotlinx.coroutines.coroutineScope

/** 空格键的指针输入处理。 */
internal class T9SpaceKeyPointerHandler(
    private val keyFeedback: KeyFeedbackTrigger,
    private val view: View,
    private val slideActivatePx: Float,
    private val stepPx: Float,
    private val effectBus: ThemeVisualEffectBus,
    private val pressed: MutableState<Boolean>,
    private val isCursorSliding: MutableState<Boolean>,
    private val isVoiceHolding: MutableState<Boolean>,
    private val latestComposing: State<Boolean>,
    private val latestSpaceAction: State<SpaceLongPressAction>,
    private val latestOnHoldStartVoice: State<(() -> Unit)?>,
    private val latestMove: State<(Int) -> Unit>,
    private val latestOnHoldReleaseVoice: State<(() -> Unit)?>,
    private val latestTap: State<() -> Unit>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // coroutineScope gives the helper a scope for child coroutines and returns only after they
        // all finish, so they are cancelled together with this pointer input call.
        coroutineScope {
            // this@invoke names the PointerInputScope receiver, because inside coroutineScope a
            // plain this is the CoroutineScope.
            t9SpaceKeyPointerInput(
                this@invoke,
                keyFeedback,
                view,
                slideActivatePx,
                stepPx,
                effectBus,
                pressed,
                isCursorSliding,
                isVoiceHolding,
                latestComposing,
                latestSpaceAction,
                latestOnHoldStartVoice,
                latestMove,
                latestOnHoldReleaseVoice,
                latestTap,
            )
        }
    }
}
