/*
 * One emoji glyph with its keyword text and variant strings, empty by default.
 */
package com.elsalin.ime.ime.expression

data class EmojiItem(
    val glyph: String,
    val keywords: String,
    val skinVariants: List<String> = emptyList(),
)
