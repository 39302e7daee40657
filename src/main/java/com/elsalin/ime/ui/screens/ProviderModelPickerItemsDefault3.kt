package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.DiscoveredModelItem

/** Maps a picker row index to the content type of its item. */
class ProviderModelPickerItemsDefault3(private val contentType: ((DiscoveredModelItem) -> Any?), private val items: List<DiscoveredModelItem>) : ((Int) -> Any?) {
    /**
     * Throws if index is outside items. Returns whatever contentType gives, including null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
