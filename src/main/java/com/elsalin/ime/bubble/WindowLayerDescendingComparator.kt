/*
 * Sorts accessibility windows by layer, highest first, so findTarget searches the topmost window
 * first.
 */
package com.elsalin.ime.bubble

import android.view.accessibility.AccessibilityWindowInfo

class WindowLayerDescendingComparator : Comparator<AccessibilityWindowInfo> {
    override fun compare(a: AccessibilityWindowInfo, b: AccessibilityWindowInfo): Int {
        return b.layer.compareTo(a.layer)
    }
}
