/*
 * Holds one piece of screen text with its top, bottom, left and right bounds and flags, defaulting
 * to visible and non-interactive.
 */
package com.elsalin.ime.bubble

/**
 * As a data class, two nodes with identical text, bounds and flags compare equal and share a hash
 * code.
 */
data class RawScreenTextNode(
    val text: String,
    val boundsTop: Int,
    val boundsBottom: Int,
    val boundsLeft: Int,
    val boundsRight: Int,
    val isEditable: Boolean = false,
    val isClickable: Boolean = false,
    val viewIdResourceName: String = "",
    val className: String = "",
    val isPassword: Boolean = false,
    val isVisibleToUser: Boolean = true,
)
