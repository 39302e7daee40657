/*
 * Groups FeatureCounters so that userOverride true sorts after false or null, since the equality
 * check folds null into false.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.ime.jev.memory.FeatureCounter
import java.util.Comparator

/** 手动/自动分组 — override=true 排在后面。 */
internal class UserOverrideFirstComparator : Comparator<FeatureCounter> {
    override fun compare(a: FeatureCounter, b: FeatureCounter): Int =
        compareValues(a.userOverride == true, b.userOverride == true)
}
