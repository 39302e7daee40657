/*
 * Maps a list index to the key of that item.
 */
package com.elsalin.ime.ime.panels

class ItemsKeyLookup(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
