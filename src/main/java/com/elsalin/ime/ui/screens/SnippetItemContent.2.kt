package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.AppLang

private class SnippetItemContent(
    private val items: List<SnippetEntry>,
    private val repository: AppRepository,
    private val context: Context,
    private val appLang: AppLang,
    private val editingSnippet: MutableState<SnippetEntry?>,
    private val showSnippetDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be within items, or this throws.
        val entry = items[index]
        // Each callback is remembered against its keys, so the card keeps the same lambdas across
        // recompositions until those keys change.
        val onUpdate = remember(repository, entry) {
            onUpdateSnippet(repository, entry)
        }
        // Only entry is a key here; the two state holders are not.
        val onEdit = remember(entry) {
            onEditSnippet(entry, editingSnippet, showSnippetDialog)
        }
        val onDelete = remember(
            repository, entry, context, appLang
        ) {
            onDeleteSnippet(repository, context, appLang, entry)
        }

        SnippetEntryCard(
            entry = entry,
            onUpdate = onUpdate,
            onEdit = onEdit,
            onDelete = onDelete
        )
    }
}
