package com.elsalin.ime.ime

/** Prompt preset for AI help-write. */
data class HelpWritePromptPreset(
    val id: String,
    val label: String,
    val instruction: String,
)
