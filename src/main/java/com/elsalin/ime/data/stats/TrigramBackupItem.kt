/*
 * Records a three-word sequence with its count and last-use time in milliseconds.
 */
package com.elsalin.ime.data.stats

data class TrigramBackupItem(
    val prevPrevWord: String,
    val prevWord: String,
    val nextWord: String,
    val count: Int,
    val lastUsedMs: Long
)
