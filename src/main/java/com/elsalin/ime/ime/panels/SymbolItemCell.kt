/*
 * Draws one tappable symbol key inside a lazy grid, taking its colours from the shared palette.
 * The cell reads its item from the held list by grid index. A tap goes to a SymbolCommitCallback
 * built from the feedback trigger, view, commit lambda and that item.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.expression.SymbolItem
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

class SymbolItemCell(
    private val items: List<SymbolItem>,
    private val palette: TypeFreeKeyboardPalette,
    private val feedback: KeyFeedbackTrigger,
    private val view: View,
    private val onCommitSymbol: (SymbolItem) -> Unit
) {
    /**
     * As an extension on LazyGridItemScope, this can only be called from within a lazy grid item
     * block.
     */
    @Composable
    fun LazyGridItemScope.SymbolCell(index: Int) {
        // Index must lie in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        Box(
            modifier = Modifier
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyCapBg)
                .border(0.8.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                .clickable(onClick = SymbolCommitCallback(feedback, view, onCommitSymbol, item)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = item.display,
                color = palette.keyTextPrimary,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
            )
        }
    }
}
