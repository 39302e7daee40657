/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.elsalin.ime.ui.screens

import kotlin.jvm.internal.Lambda

object NullItemContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p: Any?): Nothing? = null
}
