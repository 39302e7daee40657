/*
 * Holds the resolved on-disk locations for one installed speech-recognition model, with one data
 * class per file layout. Because the hierarchy is sealed, callers can branch exhaustively with
 * `when` on the subclass. Each subclass fixes `arch` to a constant, so the architecture always
 * matches the set of paths it carries.
 */
package com.elsalin.ime.localai

import com.elsalin.core.offline.AsrModelArch
import java.io.File

/**
 * Concrete file paths for a resolved ASR model installation. Each subclass
 * corresponds to one [AsrModelArch].
 */
sealed class ResolvedAsrModelFiles {
    /**
     * Declared in each subclass body rather than in its constructor, so data-class `equals`,
     * `hashCode`, `copy` and `toString` ignore it; within a subclass, instances compare by their
     * paths alone.
     */
    abstract val arch: AsrModelArch
    abstract val rootDir: File
    /**
     * Defaults to null in every subclass, so a model resolves without a VAD file unless a caller
     * passes one.
     */
    abstract val sileroVadPath: String?

    data class OfflineSenseVoice(
        override val rootDir: File,
        val modelPath: String,
        val tokensPath: String,
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.OFFLINE_SENSE_VOICE
    }

    /**
     * Has the same fields as OfflineSenseVoice but is a separate type so that `arch` and `when`
     * branches can tell the two apart.
     */
    data class OfflineFireRedCtc(
        override val rootDir: File,
        val modelPath: String,
        val tokensPath: String,
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.OFFLINE_FIRE_RED_CTC
    }

    data class OfflineParaformer(
        override val rootDir: File,
        val modelPath: String,
        val tokensPath: String,
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.OFFLINE_PARAFORMER
    }

    /**
     * Takes a tokenizer directory instead of a single tokens file, as OfflineFunAsrNano also does.
     */
    data class OfflineQwen3Asr(
        override val rootDir: File,
        val convFrontendPath: String,
        val encoderPath: String,
        val decoderPath: String,
        val tokenizerDirPath: String,
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.OFFLINE_QWEN3_ASR
    }

    data class OfflineFunAsrNano(
        override val rootDir: File,
        val encoderAdaptorPath: String,
        val llmPath: String,
        val embeddingPath: String,
        val tokenizerDirPath: String,
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.OFFLINE_FUNASR_NANO
    }

    /**
     * `bpeVocabPath` is optional, and `modelType` falls back to "zipformer" when the caller does
     * not supply one.
     */
    data class OnlineTransducer(
        override val rootDir: File,
        val encoderPath: String,
        val decoderPath: String,
        val joinerPath: String,
        val tokensPath: String,
        val bpeVocabPath: String? = null,
        val modelType: String = "zipformer",
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.ONLINE_TRANSDUCER
    }

    data class OnlineParaformer(
        override val rootDir: File,
        val encoderPath: String,
        val decoderPath: String,
        val tokensPath: String,
        override val sileroVadPath: String? = null,
    ) : ResolvedAsrModelFiles() {
        override val arch: AsrModelArch = AsrModelArch.ONLINE_PARAFORMER
    }
}
