/*
 * Renders the button that commits a key's gesture edits. On click it reads the current values of
 * two parallel sets of caller-owned states, one for swipe and one for long press. It turns each
 * set into a KeyGestureBindingSpec through buildSpec and passes both specs to onSave, swipe first.
 * It never writes the states and holds none of its own.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyGestureSaveButton(
    private val swipeKind: MutableState<KeyGestureActionKind>,
    private val swipeText: MutableState<String>,
    private val swipeRightText: MutableState<String>,
    private val swipeLabel: MutableState<String>,
    private val swipeShortcut: MutableState<String>,
    private val longKind: MutableState<KeyGestureActionKind>,
    private val longText: MutableState<String>,
    private val longRightText: MutableState<String>,
    private val longLabel: MutableState<String>,
    private val longShortcut: MutableState<String>,
    private val onSave: (KeyGestureBindingSpec, KeyGestureBindingSpec) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The values are read inside onClick, not during composition, so the specs reflect the
        // latest edits at the moment of the tap.
        Button(
            onClick = {
                val swipeSpec =
                    buildSpec(
                        kind = swipeKind.value,
                        text = swipeText.value,
                        right = swipeRightText.value,
                        label = swipeLabel.value,
                        shortcut = swipeShortcut.value,
                    )
                val longSpec =
                    buildSpec(
                        kind = longKind.value,
                        text = longText.value,
                        right = longRightText.value,
                        label = longLabel.value,
                        shortcut = longShortcut.value,
                    )
                onSave(swipeSpec, longSpec)
            },
        ) {
            Text(text = "Save")
        }
    }
}
