/*
 * Backup record for a word pair with its use count and last-use time in milliseconds.
 */
package com.elsalin.ime.data.stats

data class BigramBackupItem(
    val prevWord: String,
    val nextWord: String,
    val count: Int,
    val lastUsedMs: Long
)
