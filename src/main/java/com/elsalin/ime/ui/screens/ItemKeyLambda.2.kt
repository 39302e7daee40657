package com.elsalin.ime.ui.screens

/**
 * Turns an index into the key of the item at that index. The index must be within items.
 */
private class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
