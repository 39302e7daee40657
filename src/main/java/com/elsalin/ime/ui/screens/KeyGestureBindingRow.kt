/*
 * Draws the header row of a per-key gesture editor, with a localized title naming the key and a
 * Reset button. The class is itself a composable lambda, so callers invoke the instance to emit
 * it. It keeps no state of its own: the caller owns the ten MutableState holders, and the button
 * only writes to them.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elsalin.ime.i18n.tr

/**
 * Swipe and long-press fields come in parallel sets of kind, text, right text, label and shortcut,
 * and each set has its own default spec to reset from.
 */
internal class KeyGestureBindingRow(
    private val keyChar: Char,
    private val swipeKind: MutableState<KeyGestureActionKind>,
    private val defaultSwipe: KeyGestureBindingSpec,
    private val swipeText: MutableState<String>,
    private val swipeRightText: MutableState<String>,
    private val swipeLabel: MutableState<String>,
    private val swipeShortcut: MutableState<String>,
    private val longKind: MutableState<KeyGestureActionKind>,
    private val defaultLong: KeyGestureBindingSpec,
    private val longText: MutableState<String>,
    private val longRightText: MutableState<String>,
    private val longLabel: MutableState<String>,
    private val longShortcut: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The key is uppercased for display, so 'q' reads "Key Q Gestures". Weight with fill =
            // false gives the title only the width left after the button is measured, so a long
            // translation shrinks instead of pushing Reset off the row.
            Text(
                text = tr(
                    zhCn = "自定义 ${keyChar.uppercaseChar()} 键手势",
                    en = "Key ${keyChar.uppercaseChar()} Gestures",
                    zhHant = "自訂 ${keyChar.uppercaseChar()} 鍵手勢",
                ),
                modifier = Modifier.weight(1f, fill = false),
            )
            // All ten writes run in one click handler, so the next recomposition sees both
            // gestures reset together rather than one at a time.
            TextButton(
                // Restores both gestures to their defaults; a missing shortcut falls back to select-all
                onClick = {
                    swipeKind.value = defaultSwipe.type
                    swipeText.value = defaultSwipe.text
                    swipeRightText.value = defaultSwipe.rightText
                    swipeLabel.value = defaultSwipe.label
                    swipeShortcut.value = defaultSwipe.editorShortcut ?: EditorShortcutOption.SELECT_ALL.wireName
                    longKind.value = defaultLong.type
                    longText.value = defaultLong.text
                    longRightText.value = defaultLong.rightText
                    longLabel.value = defaultLong.label
                    longShortcut.value = defaultLong.editorShortcut ?: EditorShortcutOption.SELECT_ALL.wireName
                },
            ) {
                Text(text = tr(zhCn = "恢复默认", en = "Reset", zhHant = "恢復預設"))
            }
        }
    }
}
