/*
 * Pairs a code string with the character text it maps to.
 */
package com.elsalin.ime.ime.flypy

data class FlypyReverseEntry(
    val code: String,
    val charText: String,
)
