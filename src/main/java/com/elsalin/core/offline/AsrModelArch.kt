/*
 * Lists seven ASR model architectures, split into ONLINE_ and OFFLINE_ variants.
 */
package com.elsalin.core.offline

enum class AsrModelArch {
    ONLINE_TRANSDUCER,
    ONLINE_PARAFORMER,
    OFFLINE_SENSE_VOICE,
    OFFLINE_PARAFORMER,
    OFFLINE_FIRE_RED_CTC,
    OFFLINE_FUNASR_NANO,
    OFFLINE_QWEN3_ASR,
}
