package com.elsalin.ime.ime.engine

internal suspend fun RimeDataManager.enqueueOnboardingPinyinPacksAsync(
    downloadFullRimeIce: Boolean,
    downloadTencentVec: Boolean,
    grammarModelId: String?
) {
    // Each download is wrapped separately, so a failure is swallowed and the remaining packs still
    // run.
    if (downloadFullRimeIce && !hasFullRimeIceDictionary()) {
        runCatching { downloadFullRimeIceDictionary() }
    }
    if (downloadTencentVec && !hasTencentRimeIceDictionary()) {
        runCatching { downloadTencentRimeIceDictionary() }
    }
    // A null or blank id skips the grammar step; unknown ids are ignored below.
    val wantGrammar = grammarModelId?.trim().orEmpty()
    if (wantGrammar.isNotEmpty() && installedGrammarModelId() != wantGrammar) {
        val preset = RimeDataManager.GRAMMAR_MODEL_PRESETS.firstOrNull { it.id == wantGrammar }
        if (preset != null) {
            runCatching { downloadGrammarModel(preset) }
        }
    }
}
