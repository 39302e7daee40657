/*
 * Haptic presets, each with a default strength: OFF is 0, and CUSTOM starts at 45, the same as
 * CRISP.
 */
package com.elsalin.ime.data

enum class HapticPreset(val defaultStrength: Int) {
    OFF(0), SYSTEM(38), SOFT(25), CRISP(45), STRONG(75), CUSTOM(45)
}
