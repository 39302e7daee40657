/*
 * Renders the import button, which sends the whole parsed list to onImportEntries in one call and
 * stays disabled while that list is empty.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import com.elsalin.ime.data.DictionaryEntry

@Composable
internal fun SharedBatchImportAddButton(
    parsedFromText: List<DictionaryEntry>,
    onImportEntries: (List<DictionaryEntry>) -> Unit
) {
    Button(
        onClick = { onImportEntries(parsedFromText) },
        enabled = parsedFromText.isNotEmpty()
    ) {
        SharedBatchImportButtonContent(parsedFromText)
    }
}
