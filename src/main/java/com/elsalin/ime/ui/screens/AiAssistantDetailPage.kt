/*
 * Names the AI assistant's detail pages, with NONE meaning no page is selected.
 */
package com.elsalin.ime.ui.screens

internal enum class AiAssistantDetailPage {
    NONE,
    TONE_LIBRARY,
    APP_RULES
}
