/*
 * A callable that commits an emoji chosen from the skin-tone popup. It closes the popup by
 * clearing the shared popup item, plays candidate-tap feedback, then hands the glyph to
 * onCommitEmoji.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.runtime.MutableState
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.expression.EmojiItem

internal class SkinTonePopupCommitAction(
    private val feedback: KeyFeedbackTrigger,
    private val view: View,
    private val onCommitEmoji: (String, String?) -> Unit,
    private val displayGlyph: String,
    private val hasSkins: Boolean,
    private val item: EmojiItem,
    private val skinTonePopupItem: MutableState<EmojiItem?>
) : () -> Unit {
    override fun invoke() {
        skinTonePopupItem.value = null
        feedback.onTouchFeedback(
            tier = HapticTier.CANDIDATE_TAP,
            view = view,
            soundType = KeySoundType.STANDARD,
            markAsTouchDown = true
        )
        // The second argument is item.glyph only when hasSkins is true; otherwise it is null.
        onCommitEmoji(
            displayGlyph,
            if (!hasSkins) null else item.glyph
        )
    }
}
