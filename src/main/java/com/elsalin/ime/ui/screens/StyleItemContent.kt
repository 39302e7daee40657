/*
 * Composes one row of a lazy style list. It resolves the style at the given index, works out
 * whether it is the selected manual style and how many enabled app rules point at it, and passes
 * these with three callbacks to ToneStyleCard. Edit and delete only write to the shared
 * MutableState holders, leaving the editor and the deletion prompt to whoever observes them, while
 * select writes through the repository.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.ToneStyle

internal class StyleItemContent(
    private val items: List<ToneStyle>,
    private val appRules: List<AppToneRule>,
    private val settingsDelegate: State<AppSettings>,
    private val repository: AppRepository,
    private val editingStyleDelegate: MutableState<ToneStyle?>,
    private val showStyleEditorDelegate: MutableState<Boolean>,
    private val stylePendingDeleteDelegate: MutableState<ToneStyle?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val style: ToneStyle = items[index]
        // Reading settingsDelegate.value here ties this item's recomposition to settings changes.
        val isSelected = settingsDelegate.value.selectedManualStyleId == style.id
        // Number of enabled app rules that use this style
        val appCount = appRules.count { it.enabled && it.styleId == style.id }
        val onEdit = remember(style) {
            {
                editingStyleDelegate.value = style
                showStyleEditorDelegate.value = true
            }
        }
        val onSelect = remember(settingsDelegate, style, repository) {
            {
                repository.updateSettings { current -> current.copy(selectedManualStyleId = style.id) }
            }
        }
        // Built-in styles get a null delete callback.
        val onDelete: (() -> Unit)? = if (!style.isBuiltIn) {
            remember(style) { { stylePendingDeleteDelegate.value = style } }
        } else {
            null
        }
        ToneStyleCard(style, isSelected, appCount, onEdit, onSelect, onDelete)
    }
}
