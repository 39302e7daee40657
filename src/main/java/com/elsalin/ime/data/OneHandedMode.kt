/*
 * Declares the three one-handed keyboard states: off, left and right.
 */
package com.elsalin.ime.data

enum class OneHandedMode { OFF, LEFT, RIGHT }
