package com.elsalin.ime.ime.autofill

/**
 * Pluggable adapter point for platform request generation and response parsing.
 */
interface InlineAutofillPlatformAdapter<TRequest, TResponse> {
    fun buildPlatformRequest(plan: InlineRequestPlan): TRequest
    /**
     * Descriptor indices act as slot keys, so repeated indices collapse into one chip.
     */
    fun extractDescriptors(response: TResponse): List<InlineSuggestionDescriptor>
}
