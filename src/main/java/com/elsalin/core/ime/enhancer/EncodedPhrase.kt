/*
 * Immutable value pairing a word with a code string, compared field by field.
 */
package com.elsalin.core.ime.enhancer

data class EncodedPhrase(
    val word: String,
    val code: String,
)
