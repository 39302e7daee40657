/*
 * Orders files ascending by exact name, case-sensitive.
 */
package com.elsalin.ime.ime.engine

import java.io.File

class ResolveCustomSchemaIdComparator<T> : Comparator<File> {
    override fun compare(o1: File?, o2: File?): Int {
        // Nulls throw via !!; e.g. "B" precedes "a".
        return compareValues(o1!!.name, o2!!.name)
    }
}
