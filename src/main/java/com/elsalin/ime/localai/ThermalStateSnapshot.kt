package com.elsalin.ime.localai

/**
 * Snapshot of the current thermal state.
 */
data class ThermalStateSnapshot(
    val isThrottled: Boolean,
    /** Thermal headroom when available; null otherwise. */
    val headroom: Float? = null,
    /** Thermal status integer for diagnostic display. */
    val thermalStatus: Int = 0,
    /** Free-form reason string. */
    val reason: String = "",
)
