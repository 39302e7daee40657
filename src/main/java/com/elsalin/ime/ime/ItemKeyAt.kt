/*
 * Maps a grid index to its entry's key by reading items[index].
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.ClipboardEntry

private class ItemKeyAt(
    private val key: (ClipboardEntry) -> Any,
    private val items: List<ClipboardEntry>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
