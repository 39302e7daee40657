/*
 * Sorts style DNA items with active ones first by swapping the operands of compareValues.
 */
package com.elsalin.ime.data.stats

import java.util.Comparator

/** Active 降序 — true 排前。 */
internal class ActiveDescendingComparator : Comparator<JevStyleDnaItem> {
    override fun compare(a: JevStyleDnaItem, b: JevStyleDnaItem): Int =
        compareValues(b.isActive, a.isActive)
}
