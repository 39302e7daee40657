package com.elsalin.ime.data

/** The user's color preference: a canonical theme or [SYSTEM] to follow OS dark mode. */
enum class ThemePreference(val label: String) {
    LIGHT("浅色单色 (TypeFree 经典)"),
    DARK(""),
    SYSTEM(""),
}
