/*
 * Dispose hook that sets the hidden picker's EditText state to null when the effect leaves
 * composition, so the state no longer holds the view.
 */
package com.elsalin.ime.ui.screens

import android.widget.EditText
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class HiddenPickerDisposable(
    private val hiddenPickerEditTextState: MutableState<EditText?>
) : DisposableEffectResult {
    override fun dispose() {
        hiddenPickerEditTextState.value = null
    }
}
