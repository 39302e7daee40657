/*
 * Builds each lazy-list key from the key function and that index's pair.
 */
package com.elsalin.ime.ime

internal class T9PairItemKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
