/*
 * Draws the save button of the dictionary entry editor and builds the entry passed to onSave from
 * three text states. When an existing entry is given, it is copied with only term, variants and
 * note replaced, so its other fields stay as they were. Otherwise a new enabled entry marked
 * MANUAL is created. The button is disabled whenever isValid is false, so the click handler does
 * no checks of its own.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.DictionarySource
import com.elsalin.ime.i18n.tr

@Composable
internal fun EditorDialogContent(
    wrongVariants: MutableState<String>,
    initialEntry: DictionaryEntry?,
    term: MutableState<String>,
    note: MutableState<String>,
    onSave: (DictionaryEntry) -> Unit,
    isValid: Boolean,
) {
    // The variants are normalised into one comma-and-space list. For example, "foo，bar, , baz "
    // becomes "foo, bar, baz", and an input of only commas or spaces becomes an empty string. Term
    // and note are trimmed but not otherwise checked here.
    Button(
        onClick = {
            // Full-width commas count as separators; blank tokens are dropped
            val cleanVariants = wrongVariants.value.replace('，', ',')
                .split(',').map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(", ")
            onSave(
                initialEntry?.copy(
                    term = term.value.trim(),
                    wrongVariants = cleanVariants,
                    note = note.value.trim(),
                ) ?: DictionaryEntry(
                    term = term.value.trim(),
                    wrongVariants = cleanVariants,
                    note = note.value.trim(),
                    enabled = true,
                    source = DictionarySource.MANUAL,
                ),
            )
        },
        enabled = isValid,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    ) {
        Text(
            tr(
                zhCn = "保存",
                en = "Save",
                zhHant = "儲存",
            ),
        )
    }
}
