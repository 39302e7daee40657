/*
 * One key of a custom row; the defaults give a plain, unaccented character key of weight 1.
 */
package com.elsalin.core.theme

data class CustomRowKeyDef(
    val role: LayoutKeyRole = LayoutKeyRole.CHAR,
    val text: String = "",
    val label: String = "",
    val swipeUpText: String? = null,
    val longPressText: String? = null,
    val widthWeight: Float = 1f,
    val isAccent: Boolean = false,
)
