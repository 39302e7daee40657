package com.elsalin.core.offline

/**
 * Prompt 模板：系统提示词与用户提示词，以及输出 token 上限和模板版本。
 */
data class LocalPromptPair(
    val systemPrompt: String,
    val userPrompt: String,
    val maxTokens: Int,
    val templateVersion: Int = LocalPromptTemplates.PROMPT_TEMPLATE_VERSION,
)
