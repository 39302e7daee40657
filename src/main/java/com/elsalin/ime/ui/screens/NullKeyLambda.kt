/*
 * A key function that ignores its argument and always returns null.
 */
package com.elsalin.ime.ui.screens

private object NullKeyLambda : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
