/*
 * Renders the text on a batch-selection toggle button. It reads a shared Boolean state, so the
 * label switches between a select prompt and a done prompt when that state changes.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

/**
 * The caller owns isBatchMode; this class only reads it and never writes it.
 */
class BatchModeButtonLabel(
    private val isBatchMode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The label goes to tr in three variants. Each one checks isBatchMode, so all three switch
        // together.
        Text(
            tr(if (isBatchMode.value) "完成" else "批量选择", if (isBatchMode.value) "Done" else "Select", if (isBatchMode.value) "完成" else "批次選擇"), 
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
