/*
 * Ignores its argument and always returns null, whatever value is passed in.
 */
package com.elsalin.ime.ui.screens

object AiCopilotItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
