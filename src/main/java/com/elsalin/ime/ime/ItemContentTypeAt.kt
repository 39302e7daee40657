/*
 * Turns a per-entry content-type function into an index-based one by reading items[index].
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.ClipboardEntry

private class ItemContentTypeAt(
    private val contentType: (ClipboardEntry) -> Any?,
    private val items: List<ClipboardEntry>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
