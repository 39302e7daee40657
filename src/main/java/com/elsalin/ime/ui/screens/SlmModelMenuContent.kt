/*
 * Fills the overflow dropdown with one item per descriptor in OfflineModelCatalog.slmModels, each
 * labelled with its display name for the given language. Clicking an item closes the menu and sets
 * slmImportDialog to a new state for that descriptor, which the caller uses to show the import
 * dialog.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.ime.i18n.AppLang

/**
 * The ColumnScope receiver limits calls to column content such as a DropdownMenu body.
 */
@Composable
internal fun ColumnScope.SlmModelMenuContent(
    lang: AppLang,
    showOverflowMenu: MutableState<Boolean>,
    slmImportDialog: MutableState<LocalSlmImportDialogState?>,
) {
    // An empty catalog list leaves the menu open with no items.
    OfflineModelCatalog.slmModels.forEach { descriptor ->
        val displayName = offlineModelDisplayName(descriptor, lang)
        DropdownMenuItem(
            text = {
                modelNameText(displayName)
            },
            onClick = {
                showOverflowMenu.value = false
                slmImportDialog.value = LocalSlmImportDialogState(descriptor)
            },
        )
    }
}
