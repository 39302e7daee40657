/*
 * Immutable value holding an id, a label and an instruction, compared by value.
 */
package com.elsalin.ime.ime

data class QuickEditChip(
    val id: String,
    val label: String,
    val instruction: String
)
