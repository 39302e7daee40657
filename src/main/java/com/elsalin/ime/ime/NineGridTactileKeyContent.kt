/*
 * Draws a key's label as a single line of text centered in the key's box. The font size is the
 * base sp size multiplied by the keyboard's scale, so 20 sp at keyFontScale 1.1 gives 22 sp. The
 * font family comes from the palette. The text has 2 dp of padding on each side, and long labels
 * are cut off with an ellipsis instead of wrapping.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

internal class NineGridTactileKeyContent(
    private val fontSizeSp: Float,
    private val metrics: KeyboardMetrics,
    private val palette: TypeFreeKeyboardPalette,
    private val label: String,
    private val contentColor: Color,
    private val fontWeight: FontWeight,
) {
    /**
     * Declared as a BoxScope extension because the text uses align to center itself, so it can
     * only be called inside a Box.
     */
    @Composable
    fun BoxScope.Content() {
        Text(
            // 字号按键盘度量缩放。
            fontSize = (fontSizeSp * metrics.keyFontScale).sp,
            fontFamily = palette.fontFamily,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 2.dp),
            color = contentColor,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
            // 去掉平台字体内边距。
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            text = label,
        )
    }
}
