/*
 * Turns a list index into contentType's result for the item stored at that index; an out-of-range
 * index throws.
 */
package com.elsalin.ime.ui.screens

class AiCopilotItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
