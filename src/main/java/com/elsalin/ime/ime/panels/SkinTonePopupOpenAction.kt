/*
 * A callable that opens the skin-tone popup for an emoji. After gesture-confirm haptics with no
 * sound, it stores the item in the shared popup state, which SkinTonePopupCommitAction clears
 * again on commit.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.runtime.MutableState
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.expression.EmojiItem

internal class SkinTonePopupOpenAction(
    private val feedback: KeyFeedbackTrigger,
    private val view: View,
    private val item: EmojiItem,
    private val skinTonePopupItem: MutableState<EmojiItem?>
) : () -> Unit {
    override fun invoke() {
        feedback.onTouchFeedback(
            tier = HapticTier.GESTURE_CONFIRM,
            view = view,
            soundType = KeySoundType.NONE,
            markAsTouchDown = false
        )
        skinTonePopupItem.value = item
    }
}
