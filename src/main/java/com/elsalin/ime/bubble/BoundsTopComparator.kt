/*
 * Orders raw screen text nodes by their top edge, smallest top first.
 */
package com.elsalin.ime.bubble

class BoundsTopComparator : Comparator<RawScreenTextNode> {
    override fun compare(o1: RawScreenTextNode, o2: RawScreenTextNode): Int = compareValues(o1.boundsTop, o2.boundsTop)
}
