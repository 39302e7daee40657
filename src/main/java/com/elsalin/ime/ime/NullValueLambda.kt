/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.elsalin.ime.ime

private object NullValueLambda : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
