/*
 * Shows the text for choosing the main word-list file; the Chinese wordings name .tsv and .txt,
 * and the English wording says TSV/TXT.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.SelectMainFileLabel() {
    Text(
        tr(
            "选择主词库文件 (.tsv/.txt)",
            "Select Main TSV/TXT File",
            "選擇主詞庫檔案 (.tsv/.txt)"
        )
    )
}
