/*
 * Shows which pinyin scheme is active as a bold label, padded 10dp by 6dp, in the
 * onPrimaryContainer color and the labelMedium style, with the scheme name set into a short
 * message.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr

class ActivePinyinSchemeLabel(
    private val pinyinLabel: String,
) {
    @Composable
    fun Content() {
        // tr gets the same sentence in simplified Chinese, English and traditional Chinese, and
        // each version inserts pinyinLabel unchanged.
        Text(
            text = tr(
                "当前拼音方案：$pinyinLabel",
                "Active Pinyin Scheme: $pinyinLabel",
                "目前拼音方案：$pinyinLabel",
            ),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
