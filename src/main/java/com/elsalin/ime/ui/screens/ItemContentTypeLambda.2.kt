package com.elsalin.ime.ui.screens

/**
 * Turns an index into that item's content type. A null result is allowed.
 */
private class ItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
