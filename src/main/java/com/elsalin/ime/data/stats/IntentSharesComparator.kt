/*
 * Sorts map entries by their Int value, largest first; keys are ignored, so equal counts tie.
 */
package com.elsalin.ime.data.stats

import java.util.Comparator

/** 意图占比 — 降序。 */
internal class IntentSharesComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int =
        compareValues(b.value, a.value)
}
