/*
 * Holds three fixed, ordered catalogs of endpoint presets: direct audio-to-text multimodal models,
 * speech-to-text services, and text LLMs. Each entry bundles an id, display strings, a base URL
 * and a default model. The lists differ in which protocol field they fill: multimodal entries set
 * protocol, speech entries set sttProtocol, and text entries set neither, so both stay null there.
 * No id repeats across the three lists; suffixes such as _llm, _asr or _audio keep entries for the
 * same provider apart, so a lookup by id alone cannot match the wrong list.
 */
package com.elsalin.ime.data

object ApiPresets {

    /**
     * All four entries set protocol: the first two use GEMINI_NATIVE and the last two use
     * OPENAI_AUDIO_CHAT. The request style therefore comes from this field rather than from the
     * base URL; for example, the openai_audio entry here and the openai_llm text entry share a
     * base URL but differ in protocol. sttProtocol is left null for every entry in this list.
     */
    val multimodalPresets = listOf(
        ApiPreset(
            id = "gemini",
            name = "Google Gemini",
            subtitle = ".m4a 硬件压缩直传，一步完成识别+排版",
            baseUrl = "https://generativelanguage.googleapis.com/v1beta",
            defaultModel = "gemini-3.5-flash-lite",
            protocol = MultimodalProtocol.GEMINI_NATIVE
        ),
        ApiPreset(
            id = "newapi_gemini",
            name = "NewAPI / Gemini 反代",
            subtitle = "支持自建网关 /v1beta 透传与 GCP Vertex 渠道",
            baseUrl = "https://your-gateway.example.com/v1beta",
            defaultModel = "gemini-3.5-flash-lite",
            protocol = MultimodalProtocol.GEMINI_NATIVE
        ),
        ApiPreset(
            id = "openai_audio",
            name = "OpenAI GPT-4o Audio",
            subtitle = "OpenAI input_audio 多模态直传",
            baseUrl = "https://api.openai.com/v1",
            defaultModel = "gpt-4o-mini-audio-preview",
            protocol = MultimodalProtocol.OPENAI_AUDIO_CHAT
        ),
        ApiPreset(
            id = "openrouter_audio",
            name = "OpenRouter / 兼容多模态",
            subtitle = "支持 input_audio 的聚合网关或 Qwen-Omni",
            baseUrl = "https://openrouter.ai/api/v1",
            defaultModel = "google/gemini-2.5-flash",
            protocol = MultimodalProtocol.OPENAI_AUDIO_CHAT
        )
    )

    /**
     * Five of the eight entries use OPENAI_HTTP and differ only in id, URL and model. The other
     * three each have their own streaming protocol, and two of those have wss base URLs.
     * gemini_live_ws is different: its protocol is GEMINI_LIVE_WS, but its base URL is https. So
     * the URL scheme does not show the transport, and code that builds a connection has to go by
     * sttProtocol. Only volcengine_sauc_ws sets defaultResourceId; all the others keep the empty
     * default. openai and custom_stt have the same base URL, so they can be told apart only by id
     * and default model.
     */
    val sttPresets = listOf(
        ApiPreset(
            id = "gemini_live_ws",
            name = "Google Gemini Live 智能流式",
            subtitle = "实测松手 ~0.5s 直出，原生去口癖+合并改口+热词偏置",
            baseUrl = "https://generativelanguage.googleapis.com/v1beta",
            defaultModel = "gemini-3.5-transcribe-live",
            sttProtocol = SttProtocol.GEMINI_LIVE_WS
        ),
        ApiPreset(
            id = "siliconflow",
            name = "硅基流动 SenseVoice",
            subtitle = "国内直连免费极速，中英混输与流式兜底首选",
            baseUrl = "https://api.siliconflow.cn/v1",
            defaultModel = "FunAudioLLM/SenseVoiceSmall",
            sttProtocol = SttProtocol.OPENAI_HTTP
        ),
        ApiPreset(
            id = "deepseek_asr",
            name = "DeepSeek 官方语音识别",
            subtitle = "与 DeepSeek 文本共用单 Key，自动检测中/粤/英/日/韩",
            baseUrl = "https://api.deepseek.com/v1/tools/asr",
            defaultModel = "deepseek-asr",
            sttProtocol = SttProtocol.OPENAI_HTTP
        ),
        ApiPreset(
            id = "aliyun_asr_ws",
            name = "阿里云百炼实时流式",
            subtitle = "单 sk-Key 边说边识别，松手百毫秒直出",
            baseUrl = "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
            defaultModel = "paraformer-realtime-v2",
            sttProtocol = SttProtocol.ALIYUN_DASHSCOPE_WS
        ),
        ApiPreset(
            id = "volcengine_sauc_ws",
            name = "火山豆包流式 SeedASR 2.0",
            subtitle = "豆包输入法同源，口音/吞音/中英混输旗舰",
            baseUrl = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async",
            defaultModel = "bigmodel",
            sttProtocol = SttProtocol.VOLCENGINE_SAUC_WS,
            defaultResourceId = "volc.seedasr.sauc.duration"
        ),
        ApiPreset(
            id = "groq",
            name = "Groq Whisper Turbo",
            subtitle = "海外延迟极低 (<0.3s)",
            baseUrl = "https://api.groq.com/openai/v1",
            defaultModel = "whisper-large-v3-turbo",
            sttProtocol = SttProtocol.OPENAI_HTTP
        ),
        ApiPreset(
            id = "openai",
            name = "OpenAI Whisper",
            subtitle = "官方标准语音转写接口",
            baseUrl = "https://api.openai.com/v1",
            defaultModel = "gpt-4o-mini-transcribe",
            sttProtocol = SttProtocol.OPENAI_HTTP
        ),
        ApiPreset(
            id = "custom_stt",
            name = "自定义 OpenAI 兼容",
            subtitle = "OneAPI / NewAPI / 本地 whisper.cpp 等",
            baseUrl = "https://api.openai.com/v1",
            defaultModel = "whisper-1",
            sttProtocol = SttProtocol.OPENAI_HTTP
        )
    )

    /**
     * None of the nine entries sets protocol or sttProtocol, so here the base URL and model are
     * what separate them. Several base URLs repeat ones in the speech list (siliconflow_llm,
     * groq_llm, openai_llm), and gemini_llm repeats the URL of the native multimodal entries.
     * deepseek differs from deepseek_asr in path, not host. The ollama entry is the only one in
     * all three lists with a plain http scheme.
     */
    val llmPresets = listOf(
        ApiPreset(
            id = "gemini_llm",
            name = "Google Gemini 极速文本",
            subtitle = "与 Gemini Live 共用单 Key，帮我写/翻译/改写极速响应",
            baseUrl = "https://generativelanguage.googleapis.com/v1beta",
            defaultModel = "gemini-3.5-flash-lite"
        ),
        ApiPreset(
            id = "doubao",
            name = "火山方舟豆包",
            subtitle = "Seed-2.1-Lite / Flash 极速润色，自动关思考超低延迟",
            baseUrl = "https://ark.cn-beijing.volces.com/api/v3",
            defaultModel = "doubao-seed-2-1-lite-260915"
        ),
        ApiPreset(
            id = "aliyun_bailian",
            name = "阿里云百炼 (可与流式 STT 共用 Key)",
            subtitle = "Qwen-Turbo / Qwen3-8B 国内直连极速",
            baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            defaultModel = "qwen-turbo-latest"
        ),
        ApiPreset(
            id = "siliconflow_llm",
            name = "硅基流动 (可与 STT 共用 Key)",
            subtitle = "Qwen3-8B / Qwen2.5-7B 免费高速推理",
            baseUrl = "https://api.siliconflow.cn/v1",
            defaultModel = "Qwen/Qwen2.5-7B-Instruct"
        ),
        ApiPreset(
            id = "deepseek",
            name = "DeepSeek (可与官方 ASR 共用单 Key)",
            subtitle = "单 Key 跑通语音识别 + 中文去口癖润色 + 军师/帮写",
            baseUrl = "https://api.deepseek.com/v1",
            defaultModel = "deepseek-chat"
        ),
        ApiPreset(
            id = "groq_llm",
            name = "Groq Llama 3.3",
            subtitle = "百毫秒级超快润色输出",
            baseUrl = "https://api.groq.com/openai/v1",
            defaultModel = "llama-3.3-70b-versatile"
        ),
        ApiPreset(
            id = "zhipu",
            name = "智谱 GLM",
            subtitle = "GLM-4-Flash 免费/高速润色",
            baseUrl = "https://open.bigmodel.cn/api/paas/v4",
            defaultModel = "glm-4-flash"
        ),
        ApiPreset(
            id = "openai_llm",
            name = "OpenAI / 兼容中转",
            subtitle = "GPT-4o-mini 或任意兼容接口",
            baseUrl = "https://api.openai.com/v1",
            defaultModel = "gpt-4o-mini"
        ),
        ApiPreset(
            id = "ollama",
            name = "局域网 Ollama",
            subtitle = "本地自托管免云端 API 费用",
            baseUrl = "http://192.168.1.100:11434/v1",
            defaultModel = "qwen2.5:7b"
        )
    )
}
