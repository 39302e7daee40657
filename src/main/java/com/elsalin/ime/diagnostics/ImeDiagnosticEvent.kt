/*
 * Immutable record of one diagnostic entry, stored in the logger's ring buffer.
 */
package com.elsalin.ime.diagnostics

data class ImeDiagnosticEvent(
    val timestampMs: Long,
    val category: String,
    val event: String,
    val detail: String = ""
)
