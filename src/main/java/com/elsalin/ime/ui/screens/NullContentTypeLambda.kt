/*
 * A content-type function that ignores its argument and returns null.
 */
package com.elsalin.ime.ui.screens

private object NullContentTypeLambda : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
