/*
 * Stateless singleton function returning null for every argument, whatever it is given.
 */
package com.elsalin.ime.ui.screens

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p: Any?): Nothing? = null
}
