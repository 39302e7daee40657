/*
 * Flags its tone style as pending deletion by writing it into shared Compose state when invoked.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.ToneStyle

internal class StyleDeleteAction(
    private val style: ToneStyle,
    private val stylePendingDelete: MutableState<ToneStyle?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the request; observers of this state decide what happens next.
        stylePendingDelete.value = style
    }
}
