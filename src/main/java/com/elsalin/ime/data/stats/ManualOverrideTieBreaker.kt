/*
 * Wraps a base item comparator; when it ties, items whose isManualOverride is true sort before
 * auto-derived ones via swapped operands.
 */
package com.elsalin.ime.data.stats

import java.util.Comparator

/** 次级: manual override 优先于 auto-derived。 */
internal class ManualOverrideTieBreaker(
    private val base: Comparator<JevStyleDnaItem>,
) : Comparator<JevStyleDnaItem> {
    override fun compare(a: JevStyleDnaItem, b: JevStyleDnaItem): Int {
        val r = base.compare(a, b)
        if (r != 0) return r
        return compareValues(b.isManualOverride, a.isManualOverride)
    }
}
