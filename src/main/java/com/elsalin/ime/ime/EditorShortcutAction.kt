/*
 * Declares the four editor shortcut actions as a plain enum with no behavior.
 */
package com.elsalin.ime.ime

/** 編輯器捷徑動作列舉。 */
enum class EditorShortcutAction {
    SELECT_ALL,
    CUT,
    COPY,
    PASTE
}
