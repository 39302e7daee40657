/*
 * Emits one clickable rounded key cap per kaomoji string, in list order, for the enclosing flow
 * row to lay out and wrap. A tap first triggers candidate-tap haptic and standard sound feedback
 * through the shared KeyFeedbackTrigger and view, then passes that kaomoji's text to
 * onCommitKaomoji.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

// Flow row content of the kaomoji section: one tappable key cap per kaomoji.
internal class ExpressionSymbolPanelKaomojiRow(
  private val kaomojis: List<String>,
  private val palette: TypeFreeKeyboardPalette,
  private val feedback: KeyFeedbackTrigger,
  private val view: View,
  private val onCommitKaomoji: (String) -> Unit,
) {
  @Composable
  fun invoke(flowRowScope: FlowRowScope) {
    for (element in kaomojis) {
      // Clip and background come before the border, so the fill and the outline share the same 9
      // dp rounded shape. Horizontal padding is applied after clickable, so the whole cap stays
      // tappable.
      val keyCapModifier = Modifier
        .height(35.dp)
        .clip(RoundedCornerShape(9f.dp))
        .background(palette.keyCapBg)
        .border(0.8f.dp, palette.keyBorder, RoundedCornerShape(9f.dp))
      // Keyed on every captured value, so the remembered lambda is rebuilt only when the kaomoji,
      // feedback, view or callback changes.
      val onClick = remember(feedback, view, onCommitKaomoji, element) {
        {
          feedback.onTouchFeedback(HapticTier.CANDIDATE_TAP, view, KeySoundType.STANDARD, true)
          onCommitKaomoji(element)
        }
      }
      Box(
        modifier = keyCapModifier.clickable(onClick = onClick).padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
      ) {
        // One line and no font padding keep the 13 sp text centred in the fixed 35 dp height.
        Text(
          text = element,
          color = palette.keyTextPrimary,
          fontSize = 13.sp,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
      }
    }
  }
}
