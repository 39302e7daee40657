package com.elsalin.core.theme

/**
 * 标准化归一化坐标键模型。
 */
data class NormalizedKeyBox(
    val id: String,
    val role: LayoutKeyRole,
    val text: String,
    val label: String,
    val swipeUpText: String?,
    val longPressText: String?,
    val isAccent: Boolean,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float
)
