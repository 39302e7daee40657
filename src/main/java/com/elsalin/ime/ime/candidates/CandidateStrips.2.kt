package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald

// Floating preedit capsule, plus two small helpers that forward an index
// to a callback inside the candidate bar.

private fun forwardCandidateIndex(function: (Int) -> Unit, i: Int) {
    function(i)
}

private fun forwardPredictionIndex(function: (Int) -> Unit, i: Int) {
    function(i)
}

/**
 * When no preedit is given, it falls back to the raw composing code.
 */
@Composable
fun FloatingPreeditCapsule(
    composingCode: String,
    preedit: String = composingCode,
    scheme: InputScheme = InputScheme.FLYPY_TABLE,
) {
    val colors = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    // Formatting runs again only when the composing code, the preedit or the scheme changes.
    val preeditText = remember(composingCode, preedit, scheme) {
        ImeLogic.formatPreeditDisplay(preedit, composingCode, scheme, 38)
    }
    // A blank formatted preedit shows no capsule at all, not an empty one.
    if (preeditText.isBlank()) return
    val shape = RoundedCornerShape(8.dp)
    val textSize = metrics.preeditFontSizeSp
    // The shadow comes before the clip, so it draws outside the rounded shape. The background and
    // border follow the clip, so they stay inside it.
    Row(
        modifier = Modifier
            .height(metrics.preeditCapsuleHeight)
            .shadow(elevation = 2.dp, shape = shape, clip = false)
            .clip(shape)
            .background(colors.keyCapBg)
            .border(width = 1.dp, color = colors.keyBorder, shape = shape)
            .padding(horizontal = 9.5.dp),
        horizontalArrangement = Arrangement.spacedBy(3.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text keeps to one line and cuts off any overflow with no ellipsis. Line height is
        // the font size plus 2, so a 16 sp size gives 18 sp. Rime schemes use the default font and
        // the others use monospace.
        Text(
            text = preeditText,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            style = TextStyle(
                color = colors.keyTextPrimary,
                fontSize = textSize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = if (scheme.usesRime) FontFamily.Default else FontFamily.Monospace,
                lineHeight = (textSize + 2f).sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // Caret-like marker after the preedit text
        Box(
            modifier = Modifier
                .width(1.5.dp)
                .height((metrics.widthScale * 12f).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(typeFreeEmerald),
        )
    }
}
