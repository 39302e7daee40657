package com.elsalin.ime.ime

/**
 * Content type for an indexed lazy list; no content type is assigned to any item.
 */
public class T9MainPadIndexedTypeLambda<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Returning null gives every item the same default content type.
        return null
    }
}
