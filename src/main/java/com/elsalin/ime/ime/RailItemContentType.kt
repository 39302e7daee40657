/*
 * Gives every index a null content type, but reads items[index] first so out-of-range indices
 * throw.
 */
package com.elsalin.ime.ime

class RailItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
