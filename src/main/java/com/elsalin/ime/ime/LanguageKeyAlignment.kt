/*
 * Two alignments for the language key, left or right.
 */
package com.elsalin.ime.ime

enum class LanguageKeyAlignment {
    LEFT_ALIGNED,
    RIGHT_ALIGNED,
}
