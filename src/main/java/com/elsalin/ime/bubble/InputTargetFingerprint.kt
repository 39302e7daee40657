/*
 * Identifies an input field by package, window, view id and bounds, and decides whether two
 * fingerprints name the same field while allowing some on-screen drift.
 */
package com.elsalin.ime.bubble

data class InputTargetFingerprint(
    val packageName: String = "",
    val windowId: Int = -1,
    val viewIdResourceName: String = "",
    val boundsLeft: Int = 0,
    val boundsTop: Int = 0,
    val boundsRight: Int = 0,
    val boundsBottom: Int = 0,
) {
    /**
     * Valid needs a package plus one locator: a non-negative window id, a view id, or a non-empty
     * rectangle.
     */
    val isValid: Boolean
        get() = packageName.isNotBlank() &&
            (windowId >= 0 || viewIdResourceName.isNotBlank() || (boundsRight > boundsLeft && boundsBottom > boundsTop))

    fun matches(other: InputTargetFingerprint?, maxHorizontalDriftPx: Int = 48, maxVerticalDriftPx: Int = 180): Boolean {
        if (other == null || !isValid || !other.isValid) return false
        if (packageName != other.packageName) return false
        // Window and view ids reject a match only when both sides have one; a value missing on
        // either side is skipped.
        if (windowId >= 0 && other.windowId >= 0 && windowId != other.windowId) return false
        if (viewIdResourceName.isNotBlank() && other.viewIdResourceName.isNotBlank() &&
            viewIdResourceName != other.viewIdResourceName
        ) {
            return false
        }
        val boundsValid = boundsRight > boundsLeft && boundsBottom > boundsTop
        val otherBoundsValid = other.boundsRight > other.boundsLeft && other.boundsBottom > other.boundsTop
        // Top is never compared: left 100 against 140 passes the 48px default, and bottom may
        // shift up to 180px.
        if (boundsValid && otherBoundsValid) {
            if (kotlin.math.abs(boundsLeft - other.boundsLeft) > maxHorizontalDriftPx) return false
            if (kotlin.math.abs(boundsRight - other.boundsRight) > maxHorizontalDriftPx) return false
            if (kotlin.math.abs(boundsBottom - other.boundsBottom) > maxVerticalDriftPx) return false
        }
        return true
    }
}
