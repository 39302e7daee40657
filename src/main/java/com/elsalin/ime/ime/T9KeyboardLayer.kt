/*
 * The three layers a T9 keyboard can be in: MAIN, NUMBER and SYMBOL.
 */
package com.elsalin.ime.ime

internal enum class T9KeyboardLayer {
    MAIN,
    NUMBER,
    SYMBOL,
}
