/*
 * Holds per-character swipe-up and long-press bindings as one profile.
 */
package com.elsalin.ime.ui.screens

data class KeyGestureProfileSpec(
    val swipeUp: Map<Char, KeyGestureBindingSpec>,
    val longPress: Map<Char, KeyGestureBindingSpec>
)
