/*
 * Renders the text of the batch-selection toggle from a Boolean state that the caller owns, so the
 * label changes whenever that shared state flips.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.elsalin.ime.i18n.tr

internal class DictionaryScreenBatchLabel(private val batchState: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // True means selection is in progress, so the label offers to finish it.
        Text(
            if (batchState.value) tr("完成", "Done", "完成") else tr("批量选择", "Select", "批次選擇"),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
