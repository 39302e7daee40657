/*
 * Shows an import title carrying the count of parsed entries, such as "Import (3)" for a
 * three-entry list. The wording is picked by tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.ParsedCountTitle(parsedFromText: List<DictionaryEntry>) {
    Text(
        tr(
            zhCn = "导入文本词条 (${parsedFromText.size})",
            en = "Import (${parsedFromText.size})",
            zhHant = "匯入文字詞條 (${parsedFromText.size})",
        ),
    )
}
