/*
 * Callback key touches use to request haptic, sound and touch-down feedback.
 */
package com.elsalin.ime.ime

import android.view.View

fun interface KeyFeedbackTrigger {
    fun onTouchFeedback(
        tier: HapticTier,
        view: View?,
        soundType: KeySoundType,
        markAsTouchDown: Boolean,
    )

    /** Feedback without recording a touch-down. */
    fun onTouchFeedback(tier: HapticTier, view: View?, soundType: KeySoundType) =
        onTouchFeedback(tier, view, soundType, false)

    /** Called on key release; consumes the up-feedback a recorded touch-down already covered. */
    fun onKeyReleased() {}
}
