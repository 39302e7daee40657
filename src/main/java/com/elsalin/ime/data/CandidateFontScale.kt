/*
 * Lists the candidate font sizes, each with an increasing integer level.
 */
package com.elsalin.ime.data

enum class CandidateFontScale(val level: Int) {
    STANDARD(0),
    LARGE(1),
    EXTRA_LARGE(2);
}
