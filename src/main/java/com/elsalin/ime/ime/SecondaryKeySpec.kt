/*
 * Resolved entry pairing a lowercase letter with its badge, swipe permission and action.
 */
package com.elsalin.ime.ime

data class SecondaryKeySpec(
    val keyChar: Char,
    val displayBadge: String,
    val allowSwipeUp: Boolean,
    val action: SecondaryKeyAction
)
