/*
 * Draws the mode label of a history card as a compact one-line monospace tag, localized from
 * record.modeLabel for appLang.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang

internal class HistoryTimelineModeLabel(
    private val record: HistoryRecord,
    private val appLang: AppLang,
) {
    @Composable
    operator fun invoke() {
        // Long labels are cut to one line ending in an ellipsis instead of wrapping. The 10sp
        // monospace text and the 6.5dp by 2dp padding make this tag slightly tighter than the app
        // name, badge and style labels, which use 7dp by 2.5dp.
        Text(
            text = localizeModeLabel(record.modeLabel, appLang),
            modifier = Modifier.padding(horizontal = 6.5.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
            ),
        )
    }
}
