/*
 * Renders one emoji cell of a lazy grid, showing the item at the given index with a display glyph
 * resolved from that item and the skin tone preferences map. A tap always runs a commit action,
 * which gets the glyph, whether the emoji has variants, and the popup state. A long press is wired
 * only for emoji with variants. The popup state is a MutableState owned by the caller, so it can
 * be shared beyond this cell.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.expression.EmojiItem
import com.elsalin.ime.ime.expression.ExpressionCatalog
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
fun LazyGridItemScope.EmojiGridItemContent(
    index: Int,
    items: List<EmojiItem>,
    skinTonePrefs: Map<String, String>,
    feedback: KeyFeedbackTrigger,
    view: View,
    onCommitEmoji: (String, String?) -> Unit,
    skinTonePopupItemState: MutableState<EmojiItem?>,
    palette: TypeFreeKeyboardPalette,
) {
    // Throws IndexOutOfBoundsException if index is outside items, so the caller must pass an index
    // valid for this same list.
    val item = items[index]
    // The click action receives exactly this glyph, the one drawn in the cell, rather than
    // resolving it again.
    val glyph = ExpressionCatalog.resolveDisplayGlyph(item, skinTonePrefs)
    val hasSkinVariants = item.skinVariants.isNotEmpty()
    Box(
        modifier = Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                // Long press only opens the skin tone popup for emoji that have variants.
                onLongClick = if (hasSkinVariants) {
                    SkinTonePopupOpenAction(
                        feedback = feedback,
                        view = view,
                        item = item,
                        skinTonePopupItem = skinTonePopupItemState,
                    )
                } else {
                    // With a null handler, a long press on an emoji without variants does nothing.
                    null
                },
                onClick = SkinTonePopupCommitAction(
                    feedback = feedback,
                    view = view,
                    onCommitEmoji = onCommitEmoji,
                    displayGlyph = glyph,
                    hasSkins = hasSkinVariants,
                    item = item,
                    skinTonePopupItem = skinTonePopupItemState,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Font padding is turned off so the glyph sits centred in the fixed 38dp cell without
        // extra top and bottom space.
        Text(
            text = glyph,
            fontSize = 21.sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
        if (hasSkinVariants) {
            // Small dot marking emoji that offer skin tone variants.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 4.dp, bottom = 3.dp)
                    .size(3.5.dp)
                    .clip(CircleShape)
                    .background(palette.keyTextMuted.copy(alpha = 0.55f)),
            )
        }
    }
}
