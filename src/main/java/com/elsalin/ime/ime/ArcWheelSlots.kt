package com.elsalin.ime.ime

/**
 * Languages shown in the left, centre and right slots of the arc wheel.
 * The side slots may be empty (null); the centre slot is always set.
 */
data class ArcWheelSlots(
    val leftLanguage: String?,
    val centerLanguage: String,
    val rightLanguage: String?,
)
