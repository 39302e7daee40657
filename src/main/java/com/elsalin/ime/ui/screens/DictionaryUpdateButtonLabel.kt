/*
 * Draws the bold label of the dictionary download button, worded as an update or a first download.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.elsalin.ime.i18n.tr

/**
 * hasFullIce true gives the update wording. False gives the on-demand download wording.
 */
@Composable
internal fun RowScope.DictionaryUpdateButtonLabel(hasFullIce: Boolean) {
    Text(
        text =
            if (hasFullIce) {
                tr("更新雾凇完整词库", "Update Full Rime Ice Dict", "更新霧凇完整詞庫")
            } else {
                tr("按需下载雾凇完整词库", "Download Full Rime Ice Dict", "按需下載霧凇完整詞庫")
            },
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}
