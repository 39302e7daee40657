/*
 * Groups PSS memory figures and a pid; every field defaults to zero.
 */
package com.elsalin.ime.localai

data class MemoryPssSnapshot(
    val totalPssKb: Int = 0,
    val dalvikPssKb: Int = 0,
    val nativePssKb: Int = 0,
    val pid: Int = 0,
)
