/*
 * Registers two entries with LocalInferenceEngineRegistry: an SLM factory marked available, whose
 * lambda creates a new LlamaCppLocalSlmEngine each time it is invoked, and a download source under
 * the "slm_plus_2b" key. The context is only read for its package name in the log line, so null is
 * accepted.
 */
package com.elsalin.pro.localai

import android.content.Context
import com.elsalin.ime.localai.LocalAiLog
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import com.elsalin.ime.localai.LocalSlmEngine
import com.elsalin.ime.localai.SlmDownloadSource

/**
 * Registers the Pro SLM engine factory and the 2B model download source
 * with [LocalInferenceEngineRegistry].
 */
object ProLocalAiRegistrar {

    @JvmStatic
    fun register(context: Context?) {
        LocalInferenceEngineRegistry.registerSlmFactory(available = true) {
            LlamaCppLocalSlmEngine() as LocalSlmEngine
        }
        // Describes a base GGUF model, with one primary URL and two mirror URLs, and a LoRA
        // adapter. Each is paired with an expected byte size and a SHA-256 hex digest that a
        // downloaded file can be checked against.
        LocalInferenceEngineRegistry.registerSlmDownloadSource(
            "slm_plus_2b",
            SlmDownloadSource(
                baseUrl = "https://modelscope.cn/models/unsloth/Qwen3.5-2B-GGUF/resolve/master/Qwen3.5-2B-Q4_K_M.gguf",
                baseMirrorUrls = listOf(
                    "https://hf-mirror.com/unsloth/Qwen3.5-2B-GGUF/resolve/main/Qwen3.5-2B-Q4_K_M.gguf",
                    "https://huggingface.co/unsloth/Qwen3.5-2B-GGUF/resolve/main/Qwen3.5-2B-Q4_K_M.gguf"
                ),
                baseSizeBytes = 1280835840L,
                baseExpectedSha256 = "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223",
                loraUrl = "https://models.example/downloads/models/typefree_slm_2b_v3-lora.gguf",
                loraSizeBytes = 21837408L,
                loraExpectedSha256 = "707a21203a142a11e1ace0082c3d2f1a39e1481ba8de923317a056e4ad5384b8"
            )
        )
        LocalAiLog.i(
            "ProLocalAiRegistrar registered Pro 2B SLM download source (pkg=${context?.packageName})"
        )
    }
}
