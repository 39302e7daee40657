/*
 * A callback that sets the enabled flag of one snippet in the stored settings.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.SnippetEntry

internal class SnippetToggleAction(
    private val repository: AppRepository,
    private val snip: SnippetEntry
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Entries are matched by id, and map keeps the list order and all other entries as they
        // are. A snippet whose id is absent changes nothing.
        repository.updateSettings { curr ->
            curr.copy(snippets = curr.snippets.map { if (it.id == snip.id) it.copy(enabled = enabled) else it })
        }
    }
}
