/*
 * Kinds of action a key gesture can bind; NONE means disabled.
 */
package com.elsalin.ime.ime

enum class KeyGestureActionType {
    NONE,
    COMMIT_TEXT,
    COMMIT_PAIRED,
    UNDO_LAST,
    REPEAT_LAST,
    EDITOR_SHORTCUT
}
