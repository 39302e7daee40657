package com.elsalin.ime.ui.screens

import com.elsalin.core.offline.LocalModelDescriptor

/** Imported SLM that is ready, and whether a LoRA was present. */
internal data class ImportedSlmReadyPrompt(
    val model: LocalModelDescriptor,
    val hadLora: Boolean,
)
