/*
 * Maps a grid index to its entry's span and passes the span scope through, so the span function
 * can read its line-span values.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.elsalin.ime.data.ClipboardEntry

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, ClipboardEntry) -> GridItemSpan,
    private val items: List<ClipboardEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}
