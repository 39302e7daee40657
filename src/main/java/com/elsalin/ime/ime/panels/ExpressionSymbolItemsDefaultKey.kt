/*
 * Function1 that ignores its argument and always returns null.
 */
package com.elsalin.ime.ime.panels

object DefaultKey : Function1<Any?, Any?> {
  override fun invoke(it: Any?): Any? = null
}
