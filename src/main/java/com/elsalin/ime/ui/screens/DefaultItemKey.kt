/*
 * A key selector that maps every item, including null, to null.
 */
package com.elsalin.ime.ui.screens

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
