/*
 * Maps onboarding step indices to stages and manages the optional dictionary and grammar pack
 * selection for pinyin-style typing. Only pinyin choices get the extra PINYIN_DICT_PACKS stage, so
 * step counts and indices depend on the choice. A selection is a plain set of pack ids that the
 * caller holds: defaultSelectedIds seeds it, togglePack edits it, totalSelectedMb sizes it, and
 * buildEnqueuePlan turns it into download flags and a grammar model id.
 */
package com.elsalin.ime.ui.screens

internal object OnboardingPinyinDictFlowHelper {
    const val PACK_RIME_ICE_FULL = "rime_ice_full"
    const val PACK_TENCENT_VEC = "tencent_vec"
    const val PACK_GRAM_BGC = "zh-hans-t-essay-bgc-compact"
    const val PACK_GRAM_BGW = "zh-hans-t-essay-bgw-compact"

    data class PackOptionSpec(
        val id: String,
        val isGrammarGroup: Boolean,
        val sizeMb: Double,
        val defaultChecked: Boolean
    )

    data class EnqueuePlan(
        val downloadFullRimeIce: Boolean,
        val downloadTencentVec: Boolean,
        val grammarModelId: String?
    ) {
        /**
         * A blank grammarModelId counts as no grammar task, the same as null.
         */
        val hasAnyTask: Boolean
            get() = downloadFullRimeIce || downloadTencentVec || !grammarModelId.isNullOrBlank()
    }

    val PACK_SPECS = listOf(
        PackOptionSpec(
            id = PACK_RIME_ICE_FULL,
            isGrammarGroup = false,
            sizeMb = 15.7,
            defaultChecked = true
        ),
        PackOptionSpec(
            id = PACK_TENCENT_VEC,
            isGrammarGroup = false,
            sizeMb = 17.3,
            defaultChecked = false
        ),
        PackOptionSpec(
            id = PACK_GRAM_BGC,
            isGrammarGroup = true,
            sizeMb = 10.0,
            defaultChecked = true
        ),
        PackOptionSpec(
            id = PACK_GRAM_BGW,
            isGrammarGroup = true,
            sizeMb = 39.0,
            defaultChecked = false
        )
    )

    /**
     * Derived from PACK_SPECS, so a new grammar spec is automatically mutually exclusive in
     * togglePack; here it holds the BGC and BGW ids. It must stay declared after PACK_SPECS,
     * because object properties initialize in order.
     */
    private val GRAMMAR_PACK_IDS = PACK_SPECS
        .filter { it.isGrammarGroup }
        .map { it.id }
        .toSet()

    fun isPinyinChoice(choice: OnboardingTypingChoice): Boolean =
        choice == OnboardingTypingChoice.PINYIN_26 ||
            choice == OnboardingTypingChoice.PINYIN_T9 ||
            choice == OnboardingTypingChoice.DOUBLE_FLYPY

    /**
     * Pinyin flows use indices 0..4, and all other flows use 0..3.
     */
    fun totalSteps(choice: OnboardingTypingChoice): Int = if (isPinyinChoice(choice)) 5 else 4

    fun resolveStage(step: Int, choice: OnboardingTypingChoice): OnboardingStage {
        val pinyin = isPinyinChoice(choice)
        // Out-of-range steps are clamped rather than rejected: step 7 with ENGLISH_QWERTY becomes
        // 3 (LIVE_TRIAL), and -1 becomes 0 (ENABLE_SWITCH).
        val safeStep = step.coerceIn(0, totalSteps(choice) - 1)
        if (!pinyin) {
            return when (safeStep) {
                0 -> OnboardingStage.ENABLE_SWITCH
                1 -> OnboardingStage.TYPING_SCHEME
                2 -> OnboardingStage.VOICE_AI_ROUTE
                else -> OnboardingStage.LIVE_TRIAL
            }
        }
        return when (safeStep) {
            0 -> OnboardingStage.ENABLE_SWITCH
            1 -> OnboardingStage.TYPING_SCHEME
            2 -> OnboardingStage.PINYIN_DICT_PACKS
            3 -> OnboardingStage.VOICE_AI_ROUTE
            else -> OnboardingStage.LIVE_TRIAL
        }
    }

    fun stepIndexForStage(stage: OnboardingStage, choice: OnboardingTypingChoice): Int {
        val pinyin = isPinyinChoice(choice)
        return when (stage) {
            OnboardingStage.ENABLE_SWITCH -> 0
            OnboardingStage.TYPING_SCHEME -> 1
            // In a non-pinyin flow the dict stage does not exist, so it maps to 1, the
            // TYPING_SCHEME index.
            OnboardingStage.PINYIN_DICT_PACKS -> if (pinyin) 2 else 1
            OnboardingStage.VOICE_AI_ROUTE -> if (pinyin) 3 else 2
            OnboardingStage.LIVE_TRIAL -> if (pinyin) 4 else 3
        }
    }

    fun defaultSelectedIds(
        hasFullRimeIce: Boolean = false,
        hasTencentVec: Boolean = false,
        installedGrammarId: String? = null
    ): Set<String> {
        // The linked set keeps insertion order. With all defaults the result is {rime_ice_full,
        // BGC}, which matches the specs marked defaultChecked.
        val selected = linkedSetOf<String>()
        if (!hasFullRimeIce) selected += PACK_RIME_ICE_FULL
        if (installedGrammarId.isNullOrBlank()) selected += PACK_GRAM_BGC
        if (hasTencentVec) selected -= PACK_TENCENT_VEC
        return selected
    }

    fun togglePack(currentSelected: Set<String>, packId: String): Set<String> {
        // An unknown pack id returns the input set unchanged.
        val spec = PACK_SPECS.firstOrNull { it.id == packId } ?: return currentSelected
        val next = currentSelected.toMutableSet()
        // Deselecting only removes that id and leaves any other grammar pack alone.
        if (next.contains(packId)) {
            next.remove(packId)
            return next
        }
        // Selecting a grammar pack drops the other one, so at most one stays selected:
        // {rime_ice_full, BGC} plus BGW gives {rime_ice_full, BGW}.
        if (spec.isGrammarGroup) {
            next.removeAll(GRAMMAR_PACK_IDS)
        }
        next += packId
        return next
    }

    /**
     * Ids not in PACK_SPECS add nothing; for example, {rime_ice_full, BGC} gives 15.7 + 10.0 =
     * 25.7.
     */
    fun totalSelectedMb(selectedIds: Set<String>): Double {
        return PACK_SPECS
            .filter { selectedIds.contains(it.id) }
            .sumOf { it.sizeMb }
    }

    fun buildEnqueuePlan(selectedIds: Set<String>): EnqueuePlan {
        // If several grammar ids are present, the first in PACK_SPECS order (BGC before BGW) wins.
        // This can happen when the set did not come through togglePack.
        val grammarModel = PACK_SPECS
            .firstOrNull { it.isGrammarGroup && selectedIds.contains(it.id) }
            ?.id
        return EnqueuePlan(
            downloadFullRimeIce = selectedIds.contains(PACK_RIME_ICE_FULL),
            downloadTencentVec = selectedIds.contains(PACK_TENCENT_VEC),
            grammarModelId = grammarModel
        )
    }
}
