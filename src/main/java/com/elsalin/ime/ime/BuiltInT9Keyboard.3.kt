package com.elsalin.ime.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

@Composable
private fun T9SymbolPad(
    enterAction: EnterActionInfo,
    secondPage: Boolean,
    onToggleLanguage: () -> Unit,
    onSymbolClick: (String) -> Unit,
    onSpace: () -> Unit,
    onBackspace: () -> Unit,
    onAction: () -> Unit,
    onToggleSymbolPage: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val symbols = if (secondPage) T9_SYMBOL_PAGE_2 else T9_SYMBOL_PAGE_1
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // secondPage picks which table is shown. Each inner list becomes one row, in list order.
        symbols.forEach { row ->
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Keys in one row share its width equally, so a row of five symbols gives each key
                // a fifth, and shorter rows get wider keys. The label string itself is what gets
                // sent on tap.
                row.forEach { symbol ->
                    T9ActionKey(
                        label = symbol,
                        background = palette.keyCapBg,
                        textColor = palette.keyTextPrimary,
                        textSize = 16,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = { onSymbolClick(symbol) },
                    )
                }
            }
        }
        // Every symbol row and this bottom row weigh 1f each, so with four symbol rows each row
        // takes a fifth of the height.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Bottom-row weights add up to 5.85, so this key takes about 1.1 / 5.85 ≈ 19% of the
            // width, and space takes about 25%.
            T9ActionKey(
                label = "返回",
                background = palette.keyCapSecondaryBg,
                textColor = palette.keyTextPrimary,
                highlighted = false,
                modifier = Modifier.weight(1.1f).fillMaxHeight(),
                onClick = onToggleSymbolPage,
            )
            // The label follows secondPage, but the tap goes to onToggleLanguage, not
            // onToggleSymbolPage.
            T9ActionKey(
                label = if (secondPage) "中文符" else "英文符",
                background = palette.keyCapSecondaryBg,
                textColor = palette.keyTextPrimary,
                highlighted = false,
                modifier = Modifier.weight(1.15f).fillMaxHeight(),
                onClick = onToggleLanguage,
            )
            T9ActionKey(
                label = "空格",
                background = palette.keyCapBg,
                textColor = palette.keyTextPrimary,
                modifier = Modifier.weight(1.45f).fillMaxHeight(),
                onClick = onSpace,
            )
            T9BackspaceKey(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                onBackspace = onBackspace,
                onBackspaceRelease = {},
            )
            T9ActionKey(
                label = enterAction.label,
                background = palette.primaryMicSolid,
                textColor = palette.onPrimaryMic,
                modifier = Modifier.weight(1.15f).fillMaxHeight(),
                fontWeight = FontWeight.Bold,
                onClick = onAction,
            )
        }
    }
}
