package com.elsalin.ime.ime

/**
 * Item key for an indexed lazy list: passes the index and the item at that index to [key].
 */
public class T9MainPadIndexedKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key gets both the index and the item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
