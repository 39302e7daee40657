package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.DiscoveredModelItem

/** Maps a picker row index to the `key` of its item. */
class ProviderModelPickerItemsDefault2(private val key: ((DiscoveredModelItem) -> Any), private val items: List<DiscoveredModelItem>) : ((Int) -> Any) {
    /**
     * Throws if index is outside items. Lazy lists need the returned keys to be distinct.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
