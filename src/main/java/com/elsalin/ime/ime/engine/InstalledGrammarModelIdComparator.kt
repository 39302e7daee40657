/*
 * Compares files by last-modified time so sorting puts newest first.
 */
package com.elsalin.ime.ime.engine

import java.io.File

// Newest file first.
class InstalledGrammarModelIdComparator<T> : Comparator<File> {
    override fun compare(o1: File?, o2: File?): Int {
        // Passing o2 before o1 reverses ascending order; null arguments throw.
        return compareValues(o2!!.lastModified(), o1!!.lastModified())
    }
}
