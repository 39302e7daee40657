/*
 * Describes what one key gesture does and derives the short badge text drawn for it. type picks
 * the action. text and rightText carry the committed text, and COMMIT_PAIRED uses both halves.
 * label overrides the shown text, and editorShortcut names the editor action. displayBadge returns
 * up to maxChars characters, falling back from label to the action's own text. compactKeycapBadge
 * swaps common symbols for single glyphs and keeps at most two characters.
 */
package com.elsalin.ime.ime

data class KeyGestureBinding(
    val type: KeyGestureActionType,
    val text: String = "",
    val rightText: String = "",
    val label: String = "",
    val editorShortcut: EditorShortcutAction? = null
) {
    /**
     * NONE is the only disabled type, and KeyGestureProfile hides disabled bindings as null.
     */
    val isEnabled: Boolean get() = type != KeyGestureActionType.NONE

    /** 手势角标文案，超过 [maxChars] 时截断。 */
    fun displayBadge(maxChars: Int = 4): String {
        if (type == KeyGestureActionType.NONE) return ""
        val raw = when {
            // A non-empty label wins over every type-specific text, even for UNDO_LAST or editor
            // shortcuts.
            label.isNotEmpty() -> label
            type == KeyGestureActionType.COMMIT_PAIRED -> "$text$rightText"
            type == KeyGestureActionType.COMMIT_TEXT -> when (text) {
                "\t" -> "Tab"
                "\u3000" -> "全角"
                else -> text
            }
            type == KeyGestureActionType.UNDO_LAST -> "撤回"
            type == KeyGestureActionType.REPEAT_LAST -> "重复"
            type == KeyGestureActionType.EDITOR_SHORTCUT -> when (editorShortcut) {
                EditorShortcutAction.SELECT_ALL -> "全"
                EditorShortcutAction.CUT -> "剪"
                EditorShortcutAction.COPY -> "复"
                EditorShortcutAction.PASTE -> "粘"
                null -> ""
            }
            else -> ""
        }
        // The cut counts UTF-16 chars, so with the default 4 a label "全角空格键" shows "全角空格".
        return if (raw.length > maxChars) raw.take(maxChars) else raw
    }

    /**
     * 键帽上的短角标：常用符号换成单个图形字符，其余文案最多保留两个字符。
     */
    fun compactKeycapBadge(): String {
        if (type == KeyGestureActionType.NONE) return ""
        return when (type) {
            KeyGestureActionType.UNDO_LAST -> "↩"
            KeyGestureActionType.REPEAT_LAST -> "↻"
            KeyGestureActionType.EDITOR_SHORTCUT -> when (editorShortcut) {
                EditorShortcutAction.SELECT_ALL -> "全"
                EditorShortcutAction.CUT -> "剪"
                EditorShortcutAction.COPY -> "复"
                EditorShortcutAction.PASTE -> "粘"
                null -> ""
            }
            // Exact text matches are checked before the label, so a tab or full-width space gets
            // its glyph even when a label is set.
            KeyGestureActionType.COMMIT_TEXT -> when (text) {
                "\t" -> "⇥"
                "\u3000" -> "␣"
                "——" -> "—"
                "……" -> "…"
                "：“" -> ":“"
                else -> {
                    // For other text the label, if any, is matched again, so a label "Tab" or "全角"
                    // also becomes a glyph. Anything else keeps two chars, e.g. "你好吗" shows "你好".
                    val raw = if (label.isNotEmpty()) label else text
                    when (raw) {
                        "Tab" -> "⇥"
                        "——" -> "—"
                        "……" -> "…"
                        "全角空格", "全角" -> "␣"
                        else -> if (raw.length > 2) raw.take(2) else raw
                    }
                }
            }
            KeyGestureActionType.COMMIT_PAIRED -> {
                // Without a label the pair is joined, e.g. text "（" and rightText "）" show "（）".
                val raw = if (label.isNotEmpty()) label else "$text$rightText"
                if (raw.length > 2) raw.take(2) else raw
            }
            else -> ""
        }
    }
}
