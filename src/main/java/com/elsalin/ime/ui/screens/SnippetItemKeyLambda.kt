/*
 * Maps an index in the snippet list to that entry's key; an index out of range throws.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.SnippetEntry

internal class SnippetItemKeyLambda(
    private val items: List<SnippetEntry>,
    private val key: (SnippetEntry) -> Any
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
