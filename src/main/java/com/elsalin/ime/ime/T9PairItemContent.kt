/*
 * Draws one row of a lazy list of symbol pairs: a full-width, fixed-height tappable box that shows
 * only the left symbol, with a thin divider below it. A tap goes to one of two callbacks, chosen
 * by whether the pair's two halves are equal.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

internal class T9PairItemContent(
    private val items: List<Pair<String, String>>,
    private val railItemHeight: Dp,
    private val onInsertPairedSymbol: (String, String) -> Unit,
    private val onCommitSecondarySymbol: (String) -> Unit,
    private val palette: TypeFreeKeyboardPalette,
    private val railFontSize: androidx.compose.ui.unit.TextUnit,
) {

    @Composable
    fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws; the right half is used only
        // when choosing the click action.
        val (left, right) = items[index]
        // The click lambda is remembered, keyed on both symbols and both callbacks, so it is
        // rebuilt only when one of them changes.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(railItemHeight)
                .clickable(
                    onClick = remember(right, onInsertPairedSymbol, onCommitSecondarySymbol, left) {
                        {
                            // An identical pair commits one symbol, while a differing pair inserts
                            // both. For example, ("(", ")") calls onInsertPairedSymbol, but (",",
                            // ",") commits a single ",".
                            if (left == right) {
                                onCommitSecondarySymbol(left)
                            } else {
                                onInsertPairedSymbol(left, right)
                            }
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = left,
                color = palette.keyTextPrimary,
                fontSize = railFontSize,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }

        // If T9_IDLE_PUNCTUATIONS.lastIndex is 5, rows 0 to 4 get a divider and row 5 does not.
        if (index < T9_IDLE_PUNCTUATIONS.lastIndex) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = palette.keyBorder.copy(alpha = 0.55f),
            )
        }
    }
}
