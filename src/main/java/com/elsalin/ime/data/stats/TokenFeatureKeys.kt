/*
 * Holds the string keys for the AI features whose token usage is tallied. It turns each key into a
 * readable name and converts voice intent modes into keys, and the display lookup returns unknown
 * keys unchanged.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.data.VoiceIntentMode

object TokenFeatureKeys {
    const val SPEAK_TO_EDIT = "SPEAK_TO_EDIT"
    const val HELP_ME_WRITE = "HELP_ME_WRITE"
    const val TRANSLATE = "TRANSLATE"
    const val VOICE_POLISH = "VOICE_POLISH"
    const val MULTIMODAL_AUDIO = "MULTIMODAL_AUDIO"
    const val SENTENCE_COMPLETION = "SENTENCE_COMPLETION"
    const val JEV_COPILOT = "JEV_COPILOT"
    /** API 连通性实测 */
    const val API_TEST = "API_TEST"
    /** 问 AI / 直问 */
    const val ASK_AI = "ASK_AI"

    /** 功能键 → 可读功能名；未知键原样返回。 */
    fun displayNameForKey(key: String): String = when (key) {
        SENTENCE_COMPLETION -> "AI 整句续写"
        HELP_ME_WRITE -> "帮我写 / 灵感成稿"
        TRANSLATE -> "实时语音翻译"
        SPEAK_TO_EDIT -> "语音/快捷改写"
        VOICE_POLISH -> "语音口述润色"
        MULTIMODAL_AUDIO -> "多模态音频直出"
        JEV_COPILOT -> "✦ Jev 军师"
        API_TEST -> "连通性实测"
        ASK_AI -> "问 AI / == 直问"
        else -> key
    }

    /**
     * The multimodal flag only matters for DICTATE, where it gives MULTIMODAL_AUDIO instead of
     * VOICE_POLISH; every other intent ignores it.
     */
    fun fromVoiceIntent(intent: VoiceIntentMode, isMultimodalAudio: Boolean = false): String {
        if (isMultimodalAudio && intent == VoiceIntentMode.DICTATE) return MULTIMODAL_AUDIO
        // The when has no else branch, so a new VoiceIntentMode value will not compile until it is
        // mapped here.
        return when (intent) {
            VoiceIntentMode.DICTATE -> VOICE_POLISH
            VoiceIntentMode.SPEAK_TO_EDIT -> SPEAK_TO_EDIT
            VoiceIntentMode.HELP_ME_WRITE -> HELP_ME_WRITE
            VoiceIntentMode.TRANSLATE -> TRANSLATE
            VoiceIntentMode.JEV_COPILOT -> JEV_COPILOT
        }
    }
}
