/*
 * Key function that ignores its item and always returns null.
 */
package com.elsalin.ime.ime.panels

object NullGridItemKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
