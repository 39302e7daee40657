/*
 * Shows the import button caption, switching to an in-progress text while the shared isImporting
 * state is true; each caption is passed to tr in three language variants.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.tr

internal class RimeImportButtonLabel(
    private val isImporting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Text(if (isImporting.value) tr("导入中...", "Importing...", "匯入中...") else tr("确认导入挂载", "Import & Mount", "確認匯入掛載"))
    }
}
