/*
 * Immutable result pairing the chosen ASR and text routes with permission flags and a display
 * badge.
 */
package com.elsalin.core.offline

data class RoutePlan(
    val asr: AsrRoute,
    val text: TextRoute,
    val egressAllowed: Boolean,
    val liveWriteCapable: Boolean,
    val jevVisionAllowed: Boolean,
    val clearLocalStateAfterRun: Boolean,
    val badge: RouteBadge,
)
