package com.elsalin.ime.ime

/** Callout shown above the pressed key. */
internal data class PressedKeyPreview(
    val token: Long,
    val label: String,
    val centerXInRootPx: Float,
    val keyTopInRootPx: Float,
)
