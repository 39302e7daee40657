/*
 * Turns a list index into key's result for the item at that index; an out-of-range index throws
 * from List.get.
 */
package com.elsalin.ime.ui.screens

class AiCopilotItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = key(items[p1])
}
