package com.elsalin.ime.data

import java.util.UUID

/**
 * Omitting id draws a fresh random UUID, so equal fields never mean equal styles.
 */
data class ToneStyle(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val emoji: String,
    val summary: String,
    val promptInstruction: String,
    val isBuiltIn: Boolean = false
)
