/*
 * Holds one feature's token share row: its key, label, token count and integer percent.
 */
package com.elsalin.ime.data.stats

data class TokenShareItem(
    val key: String,
    val label: String,
    val tokens: Long,
    val percent: Int,
)
