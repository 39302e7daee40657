/*
 * Pairs an Enter key label with an optional editor action id.
 */
package com.elsalin.ime.ime

data class EnterActionInfo(
    val label: String,
    val performEditorActionId: Int?,
)
