/*
 * Maps a list index to the key of the item there.
 */
package com.elsalin.ime.ui.screens

private class ItemKeyLambda<T : Any>(
    private val items: List<T>,
    private val key: (T) -> Any
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
