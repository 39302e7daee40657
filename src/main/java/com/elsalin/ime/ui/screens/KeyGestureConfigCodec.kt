/*
 * Connects the spec maps to the core KeyGestureConfig. It converts whole profiles between the spec
 * and core forms and hands JSON reading and writing to KeyGestureConfig. Defaults, the JSON
 * fallback and the delta baseline all come from the same profile built by coreDefault.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.ime.KeyGestureConfig
import com.elsalin.ime.ime.KeyGestureProfile

object KeyGestureConfigCodec {
    /**
     * Three rows of 10, 9 and 7 letters, 26 in all, in keyboard order.
     */
    val QWERTY_ROWS: List<List<Char>> = listOf(
        listOf('q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'),
        listOf('a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'),
        listOf('z', 'x', 'c', 'v', 'b', 'n', 'm')
    )
    val ALL_KEYS = KeyGestureConfig.ALL_QWERTY_KEYS

    private fun coreDefault(): KeyGestureProfile =
        KeyGestureConfig.defaultProfile(true, false)

    private fun KeyGestureProfile.toSpec(): KeyGestureProfileSpec =
        KeyGestureProfileSpec(
            swipeUp = swipeUpMap.mapValues { (_, binding) -> KeyGestureBindingSpec.fromCoreBinding(binding) },
            longPress = longPressMap.mapValues { (_, binding) -> KeyGestureBindingSpec.fromCoreBinding(binding) }
        )

    private fun KeyGestureProfileSpec.toCore(): KeyGestureProfile =
        KeyGestureProfile(
            swipeUpMap = swipeUp.mapValues { (_, binding) -> binding.toCoreBinding() },
            longPressMap = longPress.mapValues { (_, binding) -> binding.toCoreBinding() }
        )

    fun defaultSwipeUpMap(): Map<Char, KeyGestureBindingSpec> = defaultProfile().swipeUp
    fun defaultLongPressMap(): Map<Char, KeyGestureBindingSpec> = defaultProfile().longPress

    fun defaultProfile(): KeyGestureProfileSpec = coreDefault().toSpec()

    /**
     * coreDefault is passed to fromJson as its fallback profile, and the result is then converted
     * to spec form.
     */
    fun fromJsonOrDefault(rawJson: String): KeyGestureProfileSpec {
        return KeyGestureConfig.fromJson(rawJson, coreDefault()).toSpec()
    }

    fun toJson(profile: KeyGestureProfileSpec): String {
        return KeyGestureConfig.toJson(profile.toCore())
    }

    fun toDeltaJson(profile: KeyGestureProfileSpec): String {
        return KeyGestureConfig.toDeltaJson(profile.toCore(), coreDefault())
    }

    /**
     * Compares both maps by data-class equality, so a change to a binding's type, texts, label or
     * shortcut name all count. The default profile is rebuilt on every call.
     */
    fun isCustomized(profile: KeyGestureProfileSpec): Boolean {
        val default = defaultProfile()
        return profile.swipeUp != default.swipeUp || profile.longPress != default.longPress
    }
}
