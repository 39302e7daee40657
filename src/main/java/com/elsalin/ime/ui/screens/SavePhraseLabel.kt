/*
 * Shows the text for writing a phrase into the word list, in default style, within a Row.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.SavePhraseLabel() {
    Text(tr("写入词库", "Save Phrase", "寫入詞庫"))
}
