package com.elsalin.ime.data.stats

import com.elsalin.ime.data.VoiceIntentMode

/** 意图占比：意图名称、次数和百分占比 */
data class IntentShareItem(
    val mode: VoiceIntentMode,
    val label: String,
    val count: Int,
    val percent: Int,
)
