/*
 * Orders map entries by Long value descending by swapping operands; keys play no part in the
 * ordering.
 */
package com.elsalin.ime.data.stats

import java.util.Comparator

/** Token 占比 — 降序。 */
internal class TokenShareComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int =
        compareValues(b.value, a.value)
}
