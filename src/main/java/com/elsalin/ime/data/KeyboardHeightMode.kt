package com.elsalin.ime.data

/** How a taller keyboard is obtained: stretch the keys, or lift the whole keyboard from the bottom. */
enum class KeyboardHeightMode {
    STRETCH,
    LIFT,
}
