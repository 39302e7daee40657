/*
 * Holds one row of keys and its height weight.
 */
package com.elsalin.core.theme

data class CustomLayoutRow(
    /**
     * 行权重（用于把总高度分配到各行）。默认 1.0。
     *
     * 非有限值或不大于 0.05 的值按 1 处理。
     */
    val rowWeight: Float = 1f,
    val keys: List<CustomRowKeyDef> = emptyList(),
)
