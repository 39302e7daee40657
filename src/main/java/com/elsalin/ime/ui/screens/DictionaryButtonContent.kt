/*
 * Lays out the inside of a dictionary button as a row: a small book icon, a 6dp gap, then a
 * semibold label showing the dictionary size in parentheses. For example, a size of 42 gives
 * "Dictionary (42) ›" in the English variant passed to tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons

@Composable
fun RowScope.DictionaryButtonContent(
    dictionarySize: Int,
) {
    // With a null contentDescription, accessibility services skip the icon, so the label beside it
    // is what gets announced.
    Icon(
        imageVector = TypeFreeIcons.book,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = tr(
            "个人词典 ($dictionarySize) ›",
            "Dictionary ($dictionarySize) ›",
            "個人詞典 ($dictionarySize) ›",
        ),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}
