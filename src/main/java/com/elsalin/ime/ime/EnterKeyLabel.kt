/*
 * Wraps the enter key's rendering inputs and draws them inside a Box. Both branches center
 * themselves with the box's align modifier. The class keeps no state of its own, so the label
 * changes on the next recomposition after the composing flag changes.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

/**
 * Content of the enter keycap: a "Code" label while Flypy input is composing,
 * otherwise the return icon.
 */
private class EnterKeyLabel(
    private val hasActiveFlypyComposing: Boolean,
    private val palette: TypeFreeKeyboardPalette,
    private val fg: Color,
    private val enterActionInfo: EnterActionInfo,
) {
    /**
     * Declared on BoxScope so it can only run inside a Box, which provides the align modifier both
     * children use.
     */
    @Composable
    fun BoxScope.Content() {
        if (hasActiveFlypyComposing) {
            // The text takes its font family from the palette, while the icon below only uses fg
            // as its tint.
            Text(
                text = tr("编码", "Code", "編碼"),
                modifier = Modifier.align(Alignment.Center),
                color = fg,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = palette.fontFamily,
            )
        } else {
            // The action label becomes the content description, so accessibility services can
            // announce the action even though the glyph is always returnEnter.
            Icon(
                imageVector = TypeFreeIcons.returnEnter,
                contentDescription = enterActionInfo.label,
                modifier = Modifier.align(Alignment.Center).size(18.dp),
                tint = fg,
            )
        }
    }
}
