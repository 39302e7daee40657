/*
 * Sorts continuations by the injected frequency lookup, largest first.
 */
package com.elsalin.core.ime.coordinator

import com.elsalin.core.ime.enhancer.NaturalContinuation
import kotlin.comparisons.compareValues

/** Orders continuations by looked-up frequency, highest first. */
class ContinuationFrequencyComparator(private val freqLookup: (String) -> Int) : Comparator<NaturalContinuation> {
    override fun compare(a: NaturalContinuation, b: NaturalContinuation): Int {
        // With a at 5 and b at 3, compareValues(3, 5) is negative, so a sorts first.
        return compareValues(freqLookup(b.word), freqLookup(a.word))
    }
}
