/*
 * Draws one row of a lazy list of T9 syllables: a full-width, fixed-height box showing the
 * syllable on a single ellipsized line, with a thin divider below it. The row at index 0 is styled
 * apart, with a tinted background and bold accent-coloured text. Tapping any row passes its
 * syllable to onSelectT9Syllable.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

internal class T9SyllableItemContent(
    private val items: List<String>,
    private val railItemHeight: Dp,
    private val palette: TypeFreeKeyboardPalette,
    private val onSelectT9Syllable: (String) -> Unit,
    private val t9Syllables: List<String>,
    private val railFontSize: androidx.compose.ui.unit.TextUnit,
) {
    @Composable
    fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val syllable = items[index]
        // Only position 0 gets the highlight, whatever its text. Index 0 draws tinted and bold,
        // while index 1 and later draw plain and medium weight.
        val isPinyinSection = index == 0
        // The click lambda is remembered, keyed on the callback and the syllable, so a row whose
        // text changes gets a new lambda.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(railItemHeight)
                .background(
                    if (isPinyinSection) {
                        // The tint is the accent colour at 12% alpha, so the row background stays
                        // faint behind text drawn in the same colour at full strength.
                        palette.primaryMicSolid.copy(alpha = 0.12f)
                    } else {
                        Color.Transparent
                    },
                )
                .clickable(onClick = remember(onSelectT9Syllable, syllable) {
                    {
                        onSelectT9Syllable(syllable)
                    }
                }),
            contentAlignment = Alignment.Center,
        ) {
            // Long syllables are cut to one line and end in an ellipsis instead of growing the
            // fixed row height.
            Text(
                text = syllable,
                color = if (isPinyinSection) palette.primaryMicSolid else palette.keyTextPrimary,
                fontSize = railFontSize,
                fontWeight = if (isPinyinSection) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }

        // The divider check uses t9Syllables rather than items. With t9Syllables of size 4, rows 0
        // to 2 get a divider and row 3 does not.
        if (index < t9Syllables.lastIndex) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = palette.keyBorder.copy(alpha = 0.55f),
            )
        }
    }
}
