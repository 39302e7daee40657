package com.elsalin.ime.ui.screens

/** Default content type for picker rows: always null. */
object ProviderModelPickerItemsDefault1 : ((Any?) -> Nothing?) {
    /**
     * Returns null for every item, so all picker rows share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
