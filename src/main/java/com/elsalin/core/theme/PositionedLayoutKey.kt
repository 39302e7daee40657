package com.elsalin.core.theme

/**
 * Single key placed on the layout grid. Fractional cols/rows and spans allow keys
 * that cover part of a row or column.
 */
data class PositionedLayoutKey(
    val id: String = "",
    val role: LayoutKeyRole = LayoutKeyRole.CHAR,
    val text: String = "",
    val label: String = "",
    val swipeUpText: String? = null,
    val longPressText: String? = null,
    val colX: Float,
    val rowY: Float,
    val colSpan: Float = 1f,
    val rowSpan: Float = 1f,
    val isAccent: Boolean = false,
)
