/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package com.elsalin.ime.ime.panels

class ItemsContentTypeLookup(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
