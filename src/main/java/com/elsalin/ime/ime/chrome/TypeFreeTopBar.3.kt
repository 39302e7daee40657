/*
 * Draws a two-segment capsule toggle that switches the number layer between a row layout and a
 * nine-key pad. It also has a helper that sums a label's measured width with padding and dot sizes
 * to get a pill width. The capsule holds no state of its own. The caller passes `ninePad`, and
 * each tap reports the chosen mode back through `onModeChange`.
 */
package com.elsalin.ime.ime.chrome

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// Width of a pill in dp: both edge paddings, the dot, the gap and the single-line label width.
private fun measurePillDp(
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
    label: String,
    dotPx: Float,
    innerGapPx: Float,
    edgePaddingPx: Float,
): Float {
    val textPx =
        with(density) {
            // The label is measured on one unwrapped line, and its pixel width is converted to dp
            // through the given density.
            measurer.measure(label, style, softWrap = false, maxLines = 1).size.width.toDp().value
        }
    // The result is both edge paddings, the dot, the gap, the text and 2 extra. For example, edge
    // 8, dot 6, gap 4 and text 40 give 8*2+6+4+40+2 = 68.
    return (edgePaddingPx * 2 + dotPx + innerGapPx + textPx + 2f).toFloat()
}

/**
 * The highlight follows `ninePad` alone. A tap only calls `onModeChange`, so the caller must
 * update `ninePad` for the selection to move. Tapping the segment that is already selected still
 * fires the callback with the same value.
 */
@Composable
internal fun TopBarNumberLayerSegmentedCapsule(
    ninePad: Boolean,
    compact: Boolean = false,
    onModeChange: (ninePad: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalTypeFreeKeyboardPalette.current
    val v = LocalView.current
    // Compact mode shrinks each segment's side padding from 9 dp to 6 dp.
    val h = if (compact) 6.dp else 9.dp
    // The 14 dp corner radius is half the 28 dp height, which gives round ends. After the 2 dp
    // inset the segments are 24 dp tall, so their 12 dp radius also fits as half.
    Row(
        modifier = modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(p.capsuleTrackBg)
            .border(1.dp, p.keyBorder, RoundedCornerShape(14.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This segment is highlighted when `ninePad` is false. Its border is added through `then`
        // only when it is selected.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(if (!ninePad) p.capsuleSelectedBg else Color.Transparent)
                .then(
                    if (!ninePad) Modifier.border(0.6.dp, p.keyBorder, RoundedCornerShape(12.dp)) else Modifier,
                )
                .clickable {
                    // Haptic feedback fires before the mode callback.
                    @Suppress("DEPRECATION")
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onModeChange(false)
                }
                .padding(horizontal = h),
            contentAlignment = Alignment.Center,
        ) {
            // `tr` picks the label for the current language.
            Text(
                text = tr(zh = "横排数符", en = "Row", zhHant = "橫排數符"),
                color = if (!ninePad) p.keyTextPrimary else p.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = if (!ninePad) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
        // This segment mirrors the first one and is highlighted when `ninePad` is true.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(if (ninePad) p.capsuleSelectedBg else Color.Transparent)
                .then(
                    if (ninePad) Modifier.border(0.6.dp, p.keyBorder, RoundedCornerShape(12.dp)) else Modifier,
                )
                .clickable {
                    @Suppress("DEPRECATION")
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onModeChange(true)
                }
                .padding(horizontal = h),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = tr(zh = "九宫数字", en = "9-Pad", zhHant = "九宮數字"),
                color = if (ninePad) p.keyTextPrimary else p.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = if (ninePad) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
