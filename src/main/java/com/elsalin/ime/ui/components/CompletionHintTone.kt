/*
 * Lists the three tones a completion hint can take: local, cloud or warning.
 */
package com.elsalin.ime.ui.components

enum class CompletionHintTone {
    LOCAL_EMERALD,
    CLOUD_NEUTRAL,
    WARNING_AMBER
}
