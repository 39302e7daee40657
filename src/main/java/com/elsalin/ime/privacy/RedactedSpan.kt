/*
 * Records one redaction hit: its category, placeholder, original text and index range.
 */
package com.elsalin.ime.privacy

data class RedactedSpan(
    val category: PiiCategory,
    val placeholder: String,
    val originalText: String,
    val startIndex: Int,
    val endIndex: Int,
)
