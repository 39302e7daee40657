package com.elsalin.core.theme

/**
 * 单键强调色覆盖。
 * @param bg 键帽背景强调色
 * @param fg 键帽文字颜色
 */
data class KeyAccentOverride(val bg: Long, val fg: Long = 0L)
