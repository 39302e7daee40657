/*
 * Orders map entries by key length, longest key first; keys of equal length compare as equal.
 */
package com.elsalin.ime.bubble

class KeyLengthDescendingComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int =
        compareValues(o2.key.length, o1.key.length)
}
