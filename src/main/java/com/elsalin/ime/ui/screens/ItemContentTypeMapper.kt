/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.elsalin.ime.ui.screens

import kotlin.jvm.internal.Lambda

class ItemContentTypeMapper(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(p: Int): Any = contentType(items[p])
}
