/*
 * Splits inline suggestions into plain suggestions and actions.
 */
package com.elsalin.ime.ime.autofill

/**
 * 内联建议类别。
 */
enum class InlineSuggestionKind {
    SUGGESTION,
    /**
     * Descriptors of this kind count as pinned-or-action.
     */
    ACTION,
}
