/*
 * Immutable value holding an expression, its formatted result text and an endsWithEquals flag.
 */
package com.elsalin.core.ime.enhancer

data class PassiveMathSuggestion(
    val expression: String,
    val formattedResult: String,
    val endsWithEquals: Boolean,
)
