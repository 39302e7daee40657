/*
 * Immutable value holding an expression, its formatted result and an endsWithEquals flag.
 */
package com.elsalin.ime.ime.predict

data class PassiveCalculationResult(
    val expression: String,
    val formattedResult: String,
    val endsWithEquals: Boolean,
)
