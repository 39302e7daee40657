package com.elsalin.core.offline

/** Identifies specific AI features. */
enum class AiTask {
    DICTATE,                  // Core dictation pipeline
    SPEAK_TO_EDIT,            // Voice to rewrite existing text
    HELP_ME_WRITE,            // AI writing generation
    TRANSLATE,                // Translation
    JEV_COPILOT,
    ASK_AI_CARD,
    TEXT_TRANSFORM,
    NOTE_TRANSCRIBE,          // Note transcription
    SENTENCE_COMPLETION,      // Sentence autocomplete
    /**
     * The trailing comma lets new tasks be appended without editing this line.
     */
    BUBBLE_COPILOT,
}
