/*
 * Sets one dictionary entry's enabled flag by rewriting the settings dictionary through the
 * repository.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DictionaryEntry

internal class EntryEnabledToggle(private val repository: AppRepository, private val entry: DictionaryEntry) : (Boolean) -> Unit {
    override fun invoke(isEnabled: Boolean) {
        repository.updateSettings { current: AppSettings ->
            current.copy(dictionary = current.dictionary.map {
                // Only entries whose id matches are changed. With no match, the list is copied
                // unchanged.
                if (it.id == entry.id) it.copy(enabled = isEnabled) else it
            })
        }
    }
}
