/*
 * Maps a list index to the content type of the item there.
 */
package com.elsalin.ime.ui.screens

private class ItemContentTypeLambda<T : Any>(
    private val items: List<T>,
    private val contentType: (T) -> Any?
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
