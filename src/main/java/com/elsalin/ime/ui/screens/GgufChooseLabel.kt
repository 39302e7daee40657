/*
 * Chooses the caption for the base-model file button from the import state. Once a .gguf URI has
 * been picked it offers Reselect Base .gguf, otherwise Choose Base .gguf, and it draws the text in
 * the medium label style.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

internal class GgufChooseLabel(
    private val state: LocalSlmImportDialogState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val text =
            if (state.ggufUri != null) {
                tr(
                    "\u91cd\u65b0\u9009\u62e9\u4e3b\u6a21\u578b .gguf",
                    "Reselect Base .gguf",
                    "\u91cd\u65b0\u9078\u64c7\u4e3b\u6a21\u578b .gguf",
                )
            } else {
                tr(
                    "\u9009\u62e9\u4e3b\u6a21\u578b .gguf",
                    "Choose Base .gguf",
                    "\u9078\u64c7\u4e3b\u6a21\u578b .gguf",
                )
            }
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
