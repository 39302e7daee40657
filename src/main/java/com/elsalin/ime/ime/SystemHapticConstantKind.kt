/*
 * Three named kinds of system haptic constant. No behaviour is defined here.
 */
package com.elsalin.ime.ime

enum class SystemHapticConstantKind {
    KEYBOARD_PRESS,
    CLOCK_TICK,
    CONFIRM_LONG_PRESS,
}
