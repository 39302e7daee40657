/*
 * Maps an index in the snippet list to that entry's content type; an index out of range throws.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.SnippetEntry

internal class SnippetItemContentTypeLambda(
    private val items: List<SnippetEntry>,
    private val contentType: (SnippetEntry) -> Any?
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
