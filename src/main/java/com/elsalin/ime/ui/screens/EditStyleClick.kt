/*
 * Click callback that opens the style editor on a given style, setting the edit target before
 * raising the editor flag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.ToneStyle

internal class EditStyleClick(
    private val style: ToneStyle,
    private val editingStyle: MutableState<ToneStyle?>,
    private val showStyleEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingStyle.value = style
        showStyleEditor.value = true
    }
}
