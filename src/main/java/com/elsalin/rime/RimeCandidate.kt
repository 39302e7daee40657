/*
 * One conversion candidate: its text plus a comment, empty by default.
 */
package com.elsalin.rime

data class RimeCandidate(
    val text: String,
    val comment: String = "",
)
