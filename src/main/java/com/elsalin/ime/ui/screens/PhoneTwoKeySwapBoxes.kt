/*
 * Draws every key box of a layout as a tappable tile placed at an absolute position, and turns two
 * taps into a key swap. Box x, y, w and h are fractions of the available space, scaled by maxWidth
 * and maxHeight. firstSelectedIdx holds the first tapped index, or a negative value when nothing
 * is selected. Tapping a second, different box passes workingSpec to
 * BuiltinLayoutCatalog.swapTwoKeysByBoxIndex and stores the result back, so each swap builds on
 * the ones before it. swapCount and customLayoutName are updated in the same handler so that the
 * first swap can rename the layout.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.AppStrings

/** 两两换键：先点一个键选中，再点另一个键即互换；再点同一键取消选中 */
class PhoneTwoKeySwapBoxesState(
    private val boxes: List<com.elsalin.core.theme.NormalizedKeyBox>,
    private val lang: com.elsalin.ime.i18n.AppLang,
    private val defaultName: String,
    private val firstSelectedIdx: androidx.compose.runtime.MutableIntState,
    private val workingSpec: androidx.compose.runtime.MutableState<com.elsalin.core.theme.CustomKeyboardLayoutSpec>,
    private val customLayoutName: androidx.compose.runtime.MutableState<String>,
    private val swapCount: androidx.compose.runtime.MutableIntState
) {
    @Composable
    fun BoxWithConstraintsScope.PhoneTwoKeySwapBoxesContent() {
        val emerald = com.elsalin.ime.ui.theme.TypeFreeEmerald
        boxes.forEachIndexed { idx, box ->
                val selected = idx == firstSelectedIdx.intValue
                val isLang = box.role == com.elsalin.core.theme.LayoutKeyRole.LANGUAGE_TOGGLE
                // The first matching case wins, so a selected accent key shows solid emerald. An
                // accent language key takes the accent tint, not the amber one.
                val bg = when {
                    selected -> emerald
                    box.isAccent -> emerald.copy(alpha = 0.25f)
                    isLang -> Color(0xFFF59E0B).copy(alpha = 0.28f)
                    box.role == com.elsalin.core.theme.LayoutKeyRole.CHAR ->
                        MaterialTheme.colorScheme.surface
                    else -> MaterialTheme.colorScheme.secondaryContainer
                }
                val fg = if (selected) Color.White else MaterialTheme.colorScheme.onSurface
                // The pad is applied on each side, which leaves a 3dp gap between tiles that
                // touch.
                val outerPad = 1.5.dp
                val label = com.elsalin.core.theme.BuiltinLayoutCatalog.shortBoxLabel(box)
                // Label length is checked before role. A three-character label on a CHAR key gets
                // 9.5sp, not 12sp.
                val fontSize = when {
                    label.length >= 3 -> 9.5.sp
                    box.role == com.elsalin.core.theme.LayoutKeyRole.CHAR -> 12.sp
                    else -> 10.5.sp
                }
                // Example: with maxWidth 360dp, box.x 0.5 and box.w 0.1, the tile starts at
                // 181.5dp and is 33dp wide. A very small box still gets at least 12dp by 18dp.
                Box(
                    Modifier.offset(
                        x = maxWidth * box.x + outerPad,
                        y = maxHeight * box.y + outerPad
                    )
                        .size(
                            width = (maxWidth * box.w - outerPad * 2).coerceAtLeast(12.dp),
                            height = (maxHeight * box.h - outerPad * 2).coerceAtLeast(18.dp)
                        )
                        .clip(RoundedCornerShape(6.dp))
                        .background(bg)
                        .border(
                            if (selected || box.role == com.elsalin.core.theme.LayoutKeyRole.LANGUAGE_TOGGLE) 1.5.dp else 0.8.dp,
                            if (selected) emerald else MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
                            RoundedCornerShape(6.dp)
                        )
                        .clickable {
                            // With no selection, a tap selects this box. Tapping the selected box
                            // again clears the selection. Tapping any other box performs the swap.
                            if (firstSelectedIdx.intValue < 0) {
                                firstSelectedIdx.intValue = idx
                            } else if (firstSelectedIdx.intValue == idx) {
                                firstSelectedIdx.intValue = -1
                            } else {
                                val aLabel = com.elsalin.core.theme.BuiltinLayoutCatalog.shortBoxLabel(boxes[firstSelectedIdx.intValue])
                                val bLabel = com.elsalin.core.theme.BuiltinLayoutCatalog.shortBoxLabel(box)
                                // Once the spec id starts with user_swap_, later swaps keep that
                                // id. Otherwise a new id comes from the current millis modulo
                                // 1,000,000. For example, a timestamp ending in 1234567 gives
                                // user_swap_234567.
                                val id = if (workingSpec.value.id.startsWith("user_swap_")) {
                                    workingSpec.value.id
                                } else {
                                    "user_swap_${System.currentTimeMillis() % 1_000_000}"
                                }
                                // The user's name is kept when it is not blank; otherwise the name
                                // becomes "a⇄b".
                                workingSpec.value = com.elsalin.core.theme.BuiltinLayoutCatalog.swapTwoKeysByBoxIndex(
                                    workingSpec.value,
                                    firstSelectedIdx.intValue,
                                    idx,
                                    id,
                                    customLayoutName.value.ifBlank { "$aLabel⇄$bLabel" }
                                )
                                // This runs only on the first swap, and only while the name is
                                // still the default. The spec was already built with the name as
                                // it was before this rename.
                                if (swapCount.intValue == 0 && customLayoutName.value == defaultName) {
                                    customLayoutName.value = AppStrings.pick(
                                        lang,
                                        "我的改键 ($aLabel⇄$bLabel)",
                                        "Swapped ($aLabel⇄$bLabel)",
                                        "我的改鍵 ($aLabel⇄$bLabel)"
                                    )
                                }
                                // The count goes up after the rename check, so the check sees zero
                                // only on the first swap. Clearing the selection means the next
                                // tap starts a new pair.
                                swapCount.intValue = swapCount.intValue + 1
                                firstSelectedIdx.intValue = -1
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Font padding is turned off and the line height is the font size plus 1sp,
                    // for example 13sp for 12sp text. This keeps the single-line label centred in
                    // short tiles. Overflow stays visible, so a long label is not cut off.
                    Text(
                        label,
                        color = fg,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Visible,
                        softWrap = false,
                        lineHeight = (fontSize.value + 1f).sp,
                        style = androidx.compose.ui.text.TextStyle(
                            platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
    }
}
