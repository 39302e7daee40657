/*
 * Names where a suggestion came from; descriptors default to AUTOFILL.
 */
package com.elsalin.ime.ime.autofill

/**
 * 建议来源。
 */
enum class InlineSuggestionSource {
    AUTOFILL,
    PLATFORM,
    UNKNOWN,
}
