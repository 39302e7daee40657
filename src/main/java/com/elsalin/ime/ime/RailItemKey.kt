/*
 * Builds each lazy-list key by passing the index and its item string to the given function.
 */
package com.elsalin.ime.ime

class RailItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
