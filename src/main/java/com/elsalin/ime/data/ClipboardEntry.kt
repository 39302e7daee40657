/*
 * Holds clipboard text, with the id defaulting to a random UUID and the timestamp to construction
 * time.
 */
package com.elsalin.ime.data

import java.util.UUID

data class ClipboardEntry(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isPinned: Boolean = false,
)
