/*
 * Label that shows how many dictionary entries were parsed from pasted text; for example, three
 * entries render as Import (3) in English.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

/**
 * The RowScope receiver means this label can only be called inside a Row, such as a button's
 * content slot.
 */
@Composable
internal fun RowScope.SharedBatchImportHotwordsLabel(parsedFromText: List<DictionaryEntry>) {
    Text(
        tr(
            "导入文本词条 (${parsedFromText.size})",
            "Import (${parsedFromText.size})",
            "匯入文字詞條 (${parsedFromText.size})",
        ),
    )
}
