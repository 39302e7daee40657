/*
 * Draws one filter chip for a lazy list from the mode/label pair at the given index, marking it
 * selected when that mode matches the language mode in settings. A click passes that mode and the
 * repository to ChipSelectAction, and a selected chip shows a check icon.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings

internal class AiCopilotChipItem(
    val items: List<Pair<String, String>>,
    val settings: AppSettings,
    val repository: AppRepository
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scopeItem: LazyItemScope, index: Int) {
        // The index must be within items, so the lazy list's item count has to match items.size or
        // this lookup throws.
        val (mode, label) = items[index]
        // The "system" chip also stands for every mode other than "chat" and "strict_system".
        val selected = settings.jevLanguageMode == mode || (mode == "system" && settings.jevLanguageMode !in setOf("chat", "strict_system"))
        FilterChip(
            selected = selected,
            onClick = ChipSelectAction(repository, mode),
            label = ChipLabel(label),
            leadingIcon = if (selected) {
                { Icon(Icons.Default.Check, contentDescription = null) }
            } else null
        )
    }
}
