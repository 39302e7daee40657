/*
 * Functions a layout key can perform, each with a lowercase stored code; CHAR is the fallback for
 * unreadable input and is also the default role in CustomRowKeyDef.
 */
package com.elsalin.core.theme

enum class LayoutKeyRole(val wireCode: String) {
    CHAR("char"),
    SHIFT_OR_CLEAR("shift_or_clear"),
    BACKSPACE("backspace"),
    SPACE_SMART("space_smart"),
    ENTER_SMART("enter_smart"),
    COMMA_SMART("comma_smart"),
    PERIOD_SMART("period_smart"),
    LAYER_SYMBOL_EMOJI("layer_symbol_emoji"),
    LANGUAGE_TOGGLE("language_toggle"),
    TAB("tab"),
    ESCAPE("escape"),
    ARROW_LEFT("arrow_left"),
    ARROW_RIGHT("arrow_right"),
    ARROW_UP("arrow_up"),
    ARROW_DOWN("arrow_down"),
    CLIPBOARD_OPEN("clipboard_open"),
    VOICE_PANEL_OPEN("voice_panel_open"),
    UNDO_ACTION("undo_action"),
    SPACER("spacer"),
    ;

    companion object {
        /**
         * Trims and ignores case against both code and name, so " Space_Smart " gives SPACE_SMART;
         * null, empty or unknown text gives CHAR.
         */
        fun fromCode(raw: String?): LayoutKeyRole {
            val n = raw?.trim().orEmpty()
            return entries.firstOrNull {
                it.wireCode.equals(n, ignoreCase = true) || it.name.equals(n, ignoreCase = true)
            } ?: CHAR
        }
    }
}
