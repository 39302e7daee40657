/*
 * Builds prompt pairs for on-device text tasks: each builder trims its inputs, wraps them in
 * XML-like tagged sections, fills blank tone, app or domain fields with fixed defaults, and
 * returns a LocalPromptPair holding that task's fixed system prompt and its token cap. Dictionary
 * terms go through normalizeTopDictionary first, and long context strings are cut to their last N
 * characters so the prompt size stays bounded. The builders keep no mutable state, so they can be
 * called in any order and any number of times.
 */
package com.elsalin.core.offline

object LocalPromptTemplates {

    const val PROMPT_TEMPLATE_VERSION = 1

    private const val DICTATE_MAX_TOKENS = 256
    private const val SPEAK_TO_EDIT_MAX_TOKENS = 384
    private const val TRANSLATE_MAX_TOKENS = 256
    /**
     * Public and much smaller than the other caps, matching the completion prompt's request for a
     * continuation of at most 20 characters.
     */
    const val COMPLETION_MAX_TOKENS = 12
    private const val HELP_ME_WRITE_MAX_TOKENS = 384
    private const val JEV_COPILOT_MAX_TOKENS = 320

    /**
     * Completion keeps only this many characters before the cursor; a 200-character context
     * contributes its characters 110 through 199.
     */
    const val COMPLETION_CONTEXT_MAX_CHARS = 90
    /**
     * Upper bound on dictionary terms left after trimming, blank removal and de-duplication,
     * shared by every builder that takes terms.
     */
    const val MAX_LOCAL_DICT_TERMS = 12
    /**
     * Tail lengths kept from chat context: the help-me-write builder keeps the last 600 characters
     * and the jev builder the last 1,200.
     */
    private const val MAX_HELP_CHAT_CONTEXT_CHARS = 600
    private const val MAX_JEV_CHAT_CONTEXT_CHARS = 1_200

    /**
     * Each system prompt is a single fixed line; trimIndent drops the blank first and last lines
     * of the raw literal and its indentation.
     */
    private val DICTATE_SYSTEM_PROMPT = """
TypeFree端侧引擎 | 任务:dictate | 仅输出净写正文，禁回答与前缀。
""".trimIndent()

    private val SPEAK_TO_EDIT_SYSTEM_PROMPT = """
TypeFree端侧引擎 | 任务:speak_to_edit | 仅输出替换正文，禁解释前缀。
""".trimIndent()

    private val TRANSLATE_SYSTEM_PROMPT = """
TypeFree端侧引擎 | 任务:translate | 仅输出目标语译文，禁回答与解释。
""".trimIndent()

    private val COMPLETION_SYSTEM_PROMPT = """
TypeFree端侧引擎 | 任务:sentence_completion | 仅输出2-20字续写，禁复读前文与引号。
""".trimIndent()

    private val HELP_ME_WRITE_SYSTEM_PROMPT = """
TypeFree端侧引擎 | 任务:help_me_write | 仅输出可直接发送的成稿正文，禁寒暄。
""".trimIndent()

    private val JEV_COPILOT_SYSTEM_PROMPT = """
TypeFree端侧引擎 | 任务:jev_copilot | 仅输出合规<jev>XML，含3策与求和100权重。
""".trimIndent()

    fun buildDictatePrompt(
        rawTranscript: String,
        dictionaryTerms: List<String> = emptyList(),
        toneHint: String = "",
        appName: String = "通用"
    ): LocalPromptPair {
        val payload = buildString {
            appendLine("<scene_and_tone>")
            // A blank or whitespace-only appName falls back to the same default as the parameter,
            // so "  " and "" give identical prompts.
            appendLine("目标应用：${appName.trim().ifEmpty { "通用" }}")
            appendLine("风格：${toneHint.trim().ifEmpty { "自然口语 — 保持自然通顺、简洁干净，适合日常即时通讯直接发送。" }}")
            appendLine("</scene_and_tone>")
            val terms = normalizeTopDictionary(dictionaryTerms)
            // The dictionary section is left out entirely when no terms survive normalization, so
            // the model never sees an empty tag pair.
            if (terms.isNotEmpty()) {
                appendLine("<personal_dictionary>")
                appendLine(terms.joinToString("\n"))
                appendLine("</personal_dictionary>")
            }
            appendLine("<raw_speech_transcript>")
            appendLine(rawTranscript.trim())
            appendLine("</raw_speech_transcript>")
            // The blank line separates the data sections from the closing instruction, which uses
            // append rather than appendLine so the prompt ends right at the colon.
            appendLine()
            append("请直接输出整理后的最终上屏文本（仅输出正文）：")
        }
        return LocalPromptPair(
            systemPrompt = DICTATE_SYSTEM_PROMPT,
            userPrompt = payload,
            maxTokens = DICTATE_MAX_TOKENS
        )
    }

    fun buildSpeakToEditPrompt(
        selectedText: String,
        voiceInstruction: String,
        dictionaryTerms: List<String> = emptyList(),
        toneHint: String = ""
    ): LocalPromptPair {
        val payload = buildString {
            appendLine("<scene_and_tone>")
            // Each task has its own default style text, used whenever toneHint is blank after
            // trimming.
            appendLine("风格：${toneHint.trim().ifEmpty { "清晰精炼 — 直奔主题，无废话。" }}")
            appendLine("</scene_and_tone>")
            val terms = normalizeTopDictionary(dictionaryTerms)
            if (terms.isNotEmpty()) {
                appendLine("<personal_dictionary>")
                appendLine(terms.joinToString("\n"))
                appendLine("</personal_dictionary>")
            }
            appendLine("<selected_text>")
            appendLine(selectedText.trim())
            appendLine("</selected_text>")
            appendLine()
            appendLine("<voice_instruction>")
            appendLine(voiceInstruction.trim())
            appendLine("</voice_instruction>")
            appendLine()
            append("请直接输出替换后的文本结果：")
        }
        return LocalPromptPair(
            systemPrompt = SPEAK_TO_EDIT_SYSTEM_PROMPT,
            userPrompt = payload,
            maxTokens = SPEAK_TO_EDIT_MAX_TOKENS
        )
    }

    fun buildSentenceCompletionPrompt(
        cursorBeforeContext: String,
        toneHint: String = "",
        appName: String = "通用"
    ): LocalPromptPair {
        // Unlike the other inputs, the cursor context is not trimmed, so trailing spaces count
        // against the 90-character window; a shorter string is kept whole.
        val context = cursorBeforeContext.takeLast(COMPLETION_CONTEXT_MAX_CHARS)
        val payload = buildString {
            appendLine("<scene_and_tone>")
            appendLine("目标应用：${appName.trim().ifEmpty { "通用" }}")
            appendLine("风格：${toneHint.trim().ifEmpty { "日常简洁 — 自然流畅，贴合聊天或办公习惯。" }}")
            appendLine("</scene_and_tone>")
            appendLine("<cursor_before_context>")
            appendLine(context)
            appendLine("</cursor_before_context>")
            appendLine()
            append("请直接输出自然续写的后半句（最多 20 字，不重复前文，不加引号）：")
        }
        return LocalPromptPair(
            systemPrompt = COMPLETION_SYSTEM_PROMPT,
            userPrompt = payload,
            maxTokens = COMPLETION_MAX_TOKENS
        )
    }

    fun buildTranslatePrompt(
        rawTranscript: String,
        targetLanguage: String,
        dictionaryTerms: List<String> = emptyList()
    ): LocalPromptPair {
        // The language is trimmed once and reused in the tag and in the final instruction, so both
        // always match; an empty value yields an empty tag.
        val lang = targetLanguage.trim()
        val payload = buildString {
            appendLine("<target_language>$lang</target_language>")
            appendLine("<scene_and_tone>")
            appendLine("风格：自然地道 — 母语级自然表达，符合对话语境。")
            appendLine("</scene_and_tone>")
            val terms = normalizeTopDictionary(dictionaryTerms)
            if (terms.isNotEmpty()) {
                appendLine("<personal_dictionary>")
                appendLine(terms.joinToString("\n"))
                appendLine("</personal_dictionary>")
            }
            appendLine("<raw_speech_transcript>")
            appendLine(rawTranscript.trim())
            appendLine("</raw_speech_transcript>")
            appendLine()
            append("请直接输出【$lang】译文：")
        }
        return LocalPromptPair(
            systemPrompt = TRANSLATE_SYSTEM_PROMPT,
            userPrompt = payload,
            maxTokens = TRANSLATE_MAX_TOKENS
        )
    }

    fun buildHelpMeWritePrompt(
        writingRequest: String,
        editorDraft: String = "",
        chatContext: String = "",
        dictionaryTerms: List<String> = emptyList(),
        toneHint: String = "",
        appName: String = "通用"
    ): LocalPromptPair {
        val payload = buildString {
            appendLine("<scene_and_tone>")
            appendLine("目标应用：${appName.trim().ifEmpty { "通用" }}")
            appendLine("风格：${toneHint.trim().ifEmpty { "得体职场 — 礼貌平视、不卑微、简洁有条理。" }}")
            appendLine("</scene_and_tone>")
            val terms = normalizeTopDictionary(dictionaryTerms)
            if (terms.isNotEmpty()) {
                appendLine("<personal_dictionary>")
                appendLine(terms.joinToString("\n"))
                appendLine("</personal_dictionary>")
            }
            // Draft and chat context are optional sections, emitted only when they are non-blank
            // after trimming.
            if (editorDraft.trim().isNotEmpty()) {
                appendLine("<editor_draft>")
                appendLine(editorDraft.trim())
                appendLine("</editor_draft>")
            }
            if (chatContext.trim().isNotEmpty()) {
                appendLine("<chat_context>")
                // Trimming happens before takeLast, so the 600-character limit counts trimmed
                // text; a 1,000-character context keeps its characters 400 through 999.
                appendLine(chatContext.trim().takeLast(MAX_HELP_CHAT_CONTEXT_CHARS))
                appendLine("</chat_context>")
            }
            appendLine("<writing_request>")
            appendLine(writingRequest.trim())
            appendLine("</writing_request>")
            appendLine()
            append("请直接输出可直接发送的成稿正文：")
        }
        return LocalPromptPair(
            systemPrompt = HELP_ME_WRITE_SYSTEM_PROMPT,
            userPrompt = payload,
            maxTokens = HELP_ME_WRITE_MAX_TOKENS
        )
    }

    fun buildJevCopilotPrompt(
        chatContext: String,
        userBottomLine: String = "",
        domainHint: String = ""
    ): LocalPromptPair {
        val payload = buildString {
            appendLine("<domain_profile>")
            appendLine("战术域：${domainHint.trim().ifEmpty { "日常沟通" }}")
            appendLine("</domain_profile>")
            appendLine("<chat_context>")
            // Unlike in help-me-write, chat context is always emitted here, giving an empty tag
            // pair when the input is blank.
            appendLine(chatContext.trim().takeLast(MAX_JEV_CHAT_CONTEXT_CHARS))
            appendLine("</chat_context>")
            if (userBottomLine.trim().isNotEmpty()) {
                appendLine("<user_bottom_line>")
                appendLine(userBottomLine.trim())
                appendLine("</user_bottom_line>")
            }
            appendLine()
            // The expected output skeleton is appended literally; raw strings keep the quoted
            // label attributes free of escapes, and the W1,W2,W3 placeholders pair with the system
            // prompt's rule that the three weights sum to 100.
            appendLine("请严格按以下 <jev> XML 结构输出：")
            appendLine("""<jev>""")
            appendLine("""<lv>1-9</lv>""")
            appendLine("""<tag>4-8字定性</tag>""")
            appendLine("""<subtext>38字内潜台词</subtext>""")
            appendLine("""<opt label="4字鲜活战术词1">策略1纯文本回复正文</opt>""")
            appendLine("""<opt label="4字鲜活战术词2">策略2纯文本回复正文</opt>""")
            appendLine("""<opt label="4字鲜活战术词3">策略3纯文本回复正文</opt>""")
            appendLine("""<weights>W1,W2,W3</weights>""")
            append("""</jev>""")
        }
        return LocalPromptPair(
            systemPrompt = JEV_COPILOT_SYSTEM_PROMPT,
            userPrompt = payload,
            maxTokens = JEV_COPILOT_MAX_TOKENS
        )
    }

    /**
     * Trims each term, drops blanks, removes duplicates keeping the first occurrence, then keeps
     * at most 12 in input order; [" a", "a", "", "b"] becomes ["a", "b"].
     */
    private fun normalizeTopDictionary(terms: List<String>): List<String> {
        // Short-circuits the common empty case without building a sequence.
        if (terms.isEmpty()) return emptyList()
        return terms
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_LOCAL_DICT_TERMS)
            .toList()
    }
}
