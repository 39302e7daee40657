/*
 * Builds one lazy-list item of the dictionary screen: an action row for adding and importing
 * entries, a search field, the dictionary source tabs, and a batch selection bar that slides in.
 * The caller owns all state. This function only reads the passed MutableState holders and writes
 * them from click and typing handlers. The caller observes those writes to open the editor, import
 * or delete-confirm dialogs and to refilter. Derived values such as filteredEntries,
 * allFilteredSelected and validSelectedIds are computed outside and only forwarded here.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DictionaryEntry

/**
 * Receiving LazyItemScope lets the caller place this block as a single item of its lazy list.
 * autoCount and manualCount are passed in already computed rather than derived from dictionary
 * here.
 */
@Composable
internal fun LazyItemScope.DictionaryScreenItemContent(
            searchQuery: MutableState<String>,
            dictionary: List<DictionaryEntry>,
            editingEntry: MutableState<DictionaryEntry?>,
            showEditorDialog: MutableState<Boolean>,
            showBatchImportDialog: MutableState<Boolean>,
            selectedSourceTab: MutableIntState,
            autoCount: Int,
            manualCount: Int,
            isBatchMode: MutableState<Boolean>,
            filteredEntries: List<DictionaryEntry>,
            allFilteredSelected: Boolean,
            validSelectedIds: Set<String>,
            selectedIds: MutableState<Set<String>>,
            showBatchDeleteConfirm: MutableState<Boolean>
        ) {
            // The four sections stack vertically with a fixed 10 dp gap; the horizontal row inside
            // uses the same spacing.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Action row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The handler first clears editingEntry, then raises the dialog flag, so the
                    // editor opens with no previously chosen entry attached.
                    Button(
                        onClick = { editingEntry.value = null; showEditorDialog.value = true },
                        shape = RoundedCornerShape(12.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                    ) { AddEntryLabel() }
                    // Weight 1f lets the import button take whatever width is left after the add
                    // button is measured at its natural size.
                    FilledTonalButton(
                        onClick = { showBatchImportDialog.value = true },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                    ) { ImportLabel() }
                }

                // Search bar
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { SearchPlaceholder() },
                    leadingIcon = { SearchLeadingIcon() },
                    trailingIcon =
                        if (searchQuery.value.isNotEmpty()) {
                            { DictionarySearchClear { searchQuery.value = "" } }
                        } else {
                            // The clear icon appears only while the query is non-empty. Clearing
                            // sets the query to an empty string, which makes this branch return
                            // null on the next recomposition, so the icon removes itself.
                            null
                        },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )

                // Dictionary table
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border =
                        BorderStroke(
                            1.dp,
                            MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                        ),
                ) {
                    // The auto and manual counts are passed alongside the shared source-tab state.
                    DictSourceTabs(
                        dictionary = dictionary,
                        selectedSourceTab = selectedSourceTab,
                        autoCount = autoCount,
                        manualCount = manualCount,
                    )
                }

                // Batch selection action bar
                AnimatedVisibility(visible = isBatchMode.value && dictionary.isNotEmpty()) {
                    // The bar is shown only when batch mode is on and the full dictionary has
                    // entries. With an empty dictionary it stays hidden even in batch mode. A
                    // non-empty dictionary whose filter matches nothing still shows the bar, with
                    // an empty filteredEntries.
                    DictionarySelectionSurface(
                        filteredEntries = filteredEntries,
                        allFilteredSelected = allFilteredSelected,
                        validSelectedIds = validSelectedIds,
                        selectedIds = selectedIds,
                        showBatchDeleteConfirm = showBatchDeleteConfirm,
                    )
                }
            }
        }
