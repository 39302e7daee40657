/*
 * Bundles a preedit string with its VirtualCandidate list as one value with data-class equality
 * and copy.
 */
package com.elsalin.core.ime.enhancer

data class SplitResult(
    val preedit: String,
    val candidates: List<VirtualCandidate>
)
