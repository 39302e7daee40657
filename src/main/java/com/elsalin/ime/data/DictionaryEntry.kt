package com.elsalin.ime.data

import java.util.UUID

/**
 * id and createdAt defaults are evaluated per construction; copy() keeps existing values.
 */
data class DictionaryEntry(
    val id: String = UUID.randomUUID().toString(),
    /** The correct term */
    val term: String,
    /** Wrong input variants that should map to [term] */
    val wrongVariants: String = "",
    val note: String = "",
    val enabled: Boolean = true,
    val source: DictionarySource = DictionarySource.MANUAL,
    val createdAt: Long = System.currentTimeMillis()
)
