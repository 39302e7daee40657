/*
 * Holds one key gesture binding in UI form and converts it to and from the core KeyGestureBinding.
 * It stores the editor shortcut as its enum name rather than as the enum value.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.ime.EditorShortcutAction
import com.elsalin.ime.ime.KeyGestureBinding

data class KeyGestureBindingSpec(
    val type: KeyGestureActionKind,
    val text: String = "",
    val rightText: String = "",
    val label: String = "",
    val editorShortcut: String? = null
) {
    /**
     * editorShortcut is matched case-insensitively against EditorShortcutAction names. A name with
     * no match becomes null instead of throwing.
     */
    fun toCoreBinding(): KeyGestureBinding {
        return KeyGestureBinding(
            type = type.toCoreType(),
            text = text,
            rightText = rightText,
            label = label,
            editorShortcut = editorShortcut?.let { name ->
                EditorShortcutAction.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            }
        )
    }

    /**
     * NONE always shows a dash. Other types show the core badge, or a dash when that badge is
     * empty.
     */
    fun displayBadge(): String =
        if (type == KeyGestureActionKind.NONE) "—" else toCoreBinding().displayBadge().ifEmpty { "—" }

    fun compactKeycapBadge(): String =
        if (type == KeyGestureActionKind.NONE) "—" else toCoreBinding().compactKeycapBadge().ifEmpty { "—" }

    companion object {
        fun fromCoreBinding(binding: KeyGestureBinding): KeyGestureBindingSpec =
            KeyGestureBindingSpec(
                type = KeyGestureActionKind.fromCoreType(binding.type),
                text = binding.text,
                rightText = binding.rightText,
                label = binding.label,
                editorShortcut = binding.editorShortcut?.name
            )
    }
}
