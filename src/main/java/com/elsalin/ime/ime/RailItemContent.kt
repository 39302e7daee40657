/*
 * Renders one row of a vertical symbol rail inside a lazy list. The row shows the string at the
 * given index, tints itself while pressed, and commits that string on click. One interaction
 * source drives three things: touch feedback on touch-down, the pressed background, and the click.
 * So sound and haptics fire when the finger lands, while the commit waits for a completed click.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

class RailItemContent(
    private val items: List<String>,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val railItemHeight: Dp,
    private val palette: TypeFreeKeyboardPalette,
    private val onCommitDigitOrSymbol: (String) -> Unit,
    private val railFontSize: TextUnit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val symbol = items[index]

        // remember keeps one interaction source across recompositions, so the LaunchedEffect keyed
        // on it is not restarted and the collector, pressed state and clickable all see the same
        // events.
        val interactionSource = remember { MutableInteractionSource() }
        LaunchedEffect(interactionSource) {
            interactionSource.interactions.collect { interaction ->
                if (interaction is PressInteraction.Press) {
                    keyFeedback.onTouchFeedback(
                        tier = HapticTier.ALPHA_KEY,
                        view = hostView,
                        soundType = KeySoundType.STANDARD,
                        markAsTouchDown = true
                    )
                }
            }
        }
        val isPressed by interactionSource.collectIsPressedAsState()

        // With the default indication set to null, the pressed background tint is the only visual
        // press response.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(railItemHeight)
                .background(
                    if (isPressed) {
                        palette.capsuleSelectedBg
                    } else {
                        Color.Transparent
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    onCommitDigitOrSymbol(symbol)
                },
            contentAlignment = Alignment.Center
        ) {
            // Font padding is removed so the glyph centres in the fixed row height, and maxLines =
            // 1 keeps a long entry from wrapping.
            Text(
                text = symbol,
                color = palette.keyTextPrimary,
                fontSize = railFontSize,
                fontWeight = FontWeight.Medium,
                fontFamily = palette.fontFamily,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
            )
        }
        // The divider bound comes from NINE_GRID_SIDE_SYMBOLS rather than items. With five
        // entries, rows 0 to 3 get a divider below them and row 4 does not.
        if (index < NineGridErgonomicsPolicy.NINE_GRID_SIDE_SYMBOLS.lastIndex) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = palette.keyBorder.copy(alpha = 0.55f)
            )
        }
    }
}
