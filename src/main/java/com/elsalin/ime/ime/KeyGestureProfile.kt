/*
 * Looks up a key's swipe-up or long-press binding. Keys are lowercased first, and NONE bindings
 * come back as null.
 */
package com.elsalin.ime.ime

data class KeyGestureProfile(
    val swipeUpMap: Map<Char, KeyGestureBinding>,
    val longPressMap: Map<Char, KeyGestureBinding>
) {
    fun resolveSwipeUp(keyChar: Char): KeyGestureBinding? =
        swipeUpMap[keyChar.lowercaseChar()]?.takeIf { it.isEnabled }

    fun resolveLongPress(keyChar: Char): KeyGestureBinding? =
        longPressMap[keyChar.lowercaseChar()]?.takeIf { it.isEnabled }
}
