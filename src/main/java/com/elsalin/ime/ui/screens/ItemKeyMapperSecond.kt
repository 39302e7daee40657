/*
 * Maps a list position to a key by applying key to items[p]; out-of-range positions throw.
 */
package com.elsalin.ime.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKeyMapperSecond(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(p: Int): Any = key(items[p])
}
