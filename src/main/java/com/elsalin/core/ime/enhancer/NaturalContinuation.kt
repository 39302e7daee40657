/*
 * Immutable value holding a word plus suffix and full code strings.
 */
package com.elsalin.core.ime.enhancer

data class NaturalContinuation(
    val word: String,
    val suffixCode: String,
    val fullCode: String,
)
