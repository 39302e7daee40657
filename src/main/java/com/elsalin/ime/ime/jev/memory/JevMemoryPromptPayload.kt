/*
 * Holds the relationship and style context for one prompt and renders it as a
 * `<relationship_context>` text block, in Chinese or in English. isEmpty gates rendering, so a
 * payload whose text fields are all blank renders as an empty string. Each non-blank field becomes
 * one labelled line, passed through escapeXml. The English path sends every value through
 * companion helpers that match it against tag enums or a fixed table and fall back to the raw text
 * when nothing matches.
 */
package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.i18n.AppLang

data class JevMemoryPromptPayload(
    val relationLabel: String? = null,
    val guideline: String? = null,
    val externalBoundaryHint: String? = null,
    val redactedCustomNote: String? = null,
    val deterministicStyleRules: List<String> = emptyList(),
    val axisTendencyHint: String? = null,
    val includesLengthCapRule: Boolean = false,
) {

    /**
     * includesLengthCapRule is not checked here, so a payload with only that flag set still counts
     * as empty and renders nothing.
     */
    fun isEmpty(): Boolean {
        return relationLabel.isNullOrBlank() &&
            guideline.isNullOrBlank() &&
            externalBoundaryHint.isNullOrBlank() &&
            redactedCustomNote.isNullOrBlank() &&
            deterministicStyleRules.isEmpty() &&
            axisTendencyHint.isNullOrBlank()
    }
    /**
     * Both branches emit lines in the same order: relation or guideline, badge, note, style rules,
     * tendency. Only the labels, punctuation and translations differ between them.
     */
    fun toCompactXmlBlock(isChineseLocale: Boolean = true): String {
        if (isEmpty()) return ""
        
        if (!isChineseLocale) {
            val parts = mutableListOf<String>()
            // Translation runs before the blank checks below because translateGuidelineEn can
            // return an empty string for an UNSET tag, and that guideline is then dropped.
            val relEn = translateRelationLabelEn(relationLabel)
            val guideEn = translateGuidelineEn(guideline)
            if (!relEn.isNullOrBlank()) {
                // The parentheses are added before escaping; escapeXml leaves them unchanged.
                val guidePart = if (!guideEn.isNullOrBlank()) " (${guideEn})" else ""
                parts += "Relationship: ${escapeXml(relEn)}${escapeXml(guidePart)}"
            } else if (!guideEn.isNullOrBlank()) {
                // A guideline is shown on its own under "Boundary" only when there is no
                // translated relation label.
                parts += "Boundary: ${escapeXml(guideEn)}"
            }
            // Any hint containing the Chinese word checked here is replaced by a fixed English
            // sentence. Other hints pass through untranslated.
            externalBoundaryHint?.takeIf { it.isNotBlank() }?.let { hint ->
                val translatedHint = if (hint.contains("外部")) {
                    "External cross-org badge detected — maintain clear organizational boundaries"
                } else hint
                parts += "Badge: ${escapeXml(translatedHint)}"
            }
            redactedCustomNote?.takeIf { it.isNotBlank() }?.let { note ->
                parts += "Note: ${escapeXml(note)}"
            }
            if (deterministicStyleRules.isNotEmpty()) {
                // Numbering starts at 1, so two rules render as "1. A; 2. B".
                val translatedRules = deterministicStyleRules.mapIndexed { idx, r ->
                    "${idx + 1}. ${escapeXml(translateRuleEn(r))}"
                }
                // The length-cap suffix is appended only when at least one rule exists. The flag
                // alone adds nothing.
                parts += "Style rules: ${translatedRules.joinToString("; ")}" +
                    if (includesLengthCapRule) " (prioritize conveying <user_bottom_line> completely when present)" else ""
            }
            axisTendencyHint?.takeIf { it.isNotBlank() }?.let { tendency ->
                parts += "Style tendency: ${escapeXml(translateTendencyEn(tendency))}"
            }
            return buildString {
                append("<relationship_context>\n")
                append(parts.joinToString("\n"))
                append("\n</relationship_context>\n")
            }
        }
        
        val parts = mutableListOf<String>()
        // `parts += ...` makes this let return Unit, not null, so the elvis branch runs only when
        // relationLabel is null or blank.
        relationLabel?.takeIf { it.isNotBlank() }?.let { label ->
            val guide = guideline?.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()
            parts += "关系：${escapeXml(label)}${escapeXml(guide)}"
        } ?: guideline?.takeIf { it.isNotBlank() }?.let { g ->
            parts += "关系边界：${escapeXml(g)}"
        }
        externalBoundaryHint?.takeIf { it.isNotBlank() }?.let { hint ->
            parts += "标识：${escapeXml(hint)}"
        }
        redactedCustomNote?.takeIf { it.isNotBlank() }?.let { note ->
            parts += "备忘：${escapeXml(note)}"
        }
        if (deterministicStyleRules.isNotEmpty()) {
            // Chinese numbering has no space after the dot, as in "1.A", and the items are joined
            // with a full-width semicolon.
            val rules = deterministicStyleRules.mapIndexed { idx, r ->
                "${idx + 1}.${escapeXml(r)}"
            }
            parts += "语体规则：${rules.joinToString("；")}" +
                if (includesLengthCapRule) "（若存在<user_bottom_line>则优先完整传达底牌）" else ""
        }
        axisTendencyHint?.takeIf { it.isNotBlank() }?.let { tendency ->
            parts += "语感倾向：${escapeXml(tendency)}"
        }
        return buildString {
            append("<relationship_context>\n")
            append(parts.joinToString("\n"))
            append("\n</relationship_context>\n")
        }
    }

    companion object {
        /**
         * The & must be replaced first. Otherwise the &lt; and &gt; produced afterwards would be
         * escaped a second time.
         */
        fun escapeXml(raw: String): String =
            raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * PrivateRelationTag is searched before GroupSceneTag, so a short label shared by both
         * enums resolves to the private tag.
         */
        private fun translateRelationLabelEn(raw: String?): String? {
            if (raw.isNullOrBlank()) return null
            PrivateRelationTag.entries.firstOrNull { it.shortLabel == raw }?.let {
                return it.shortLabelFor(AppLang.EN)
            }
            GroupSceneTag.entries.firstOrNull { it.shortLabel == raw }?.let {
                return it.shortLabelFor(AppLang.EN)
            }
            return raw
        }

        /**
         * Guidelines are matched by exact string equality with the enum's guideline text. A
         * guideline that matches neither enum is returned in its original language.
         */
        private fun translateGuidelineEn(raw: String?): String? {
            if (raw.isNullOrBlank()) return null
            PrivateRelationTag.entries.firstOrNull { it.guideline == raw }?.let { tag ->
                return when (tag) {
                    PrivateRelationTag.SUPERIOR_ELDER -> "High power distance: lead with conclusion, respectful & actionable options, zero lecturing"
                    PrivateRelationTag.CLIENT_EXTERNAL -> "External client boundary: uphold scope & contract terms, do not over-promise timelines"
                    PrivateRelationTag.PEER_COLLEAGUE -> "Equal peer collaboration: skip fluff, align clearly on ownership & next steps"
                    PrivateRelationTag.CLOSE_FRIEND -> "Close friend: relaxed casual phrasing, short natural sentences, zero corporate jargon"
                    PrivateRelationTag.INTIMATE_FAMILY -> "Partner/family: emotional attunement over winning arguments, warm and genuine"
                    PrivateRelationTag.STRANGER_GAME -> "High-defense negotiation: anchor on facts & rules, protect bottom line"
                    // An empty string here makes the caller treat the guideline as blank and skip
                    // it.
                    PrivateRelationTag.UNSET -> ""
                }
            }
            GroupSceneTag.entries.firstOrNull { it.guideline == raw }?.let { tag ->
                return when (tag) {
                    GroupSceneTag.WORK_FORMAL_GROUP -> "Formal work channel: crisp, accountable, clear owners & dates"
                    GroupSceneTag.EXTERNAL_DOCKING_GROUP -> "External partner group: unified professional stance, leave buffer on timeline changes"
                    GroupSceneTag.FRIENDS_CASUAL_GROUP -> "Casual friends group: light, witty, conversational, avoid lecturing"
                    GroupSceneTag.TECH_INTEREST_GROUP -> "Tech/interest community: high signal density, peer-expert footing, zero filler"
                    GroupSceneTag.UNSET -> ""
                }
            }
            return raw
        }

        /**
         * Known rules are found by exact match on defaultRuleText. A rule not in the table is
         * tried against the prefix check below.
         */
        private fun translateRuleEn(raw: String): String {
            StyleFeatureKey.entries.firstOrNull { it.defaultRuleText == raw }?.let { key ->
                return when (key) {
                    StyleFeatureKey.DROP_TRAILING_PERIOD -> "Omit trailing period at end of casual messages"
                    StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE -> "Avoid exclamation marks (!) and tildes (~); keep calm tone"
                    StyleFeatureKey.STRIP_EMOJI -> "Do not output any emojis"
                    StyleFeatureKey.HONORIFIC_NIN_TO_NI -> "Use casual '你' instead of formal '您'"
                    StyleFeatureKey.HONORIFIC_NI_TO_NIN -> "Use respectful honorific '您'"
                    StyleFeatureKey.TRIM_MODAL_PARTICLE -> "Omit trailing softening particles"
                    StyleFeatureKey.TRIM_POLITE_PREFIX -> "Skip apologetic preambles and get straight to the point"
                    StyleFeatureKey.COMPRESS_LENGTH -> "Keep replies ultra-concise (under 25 chars / 15 words)"
                }
            }
            // Digits are concatenated in order, so "…30字…" gives "30". Text with no digits falls
            // back to 25.
            if (raw.startsWith("极简短句：")) {
                val digits = raw.filter { it.isDigit() }
                return "Ultra-concise phrasing: keep each reply within ${if(digits.isEmpty()) "25" else digits} characters"
            }
            return raw
        }

        /**
         * mapOf keeps insertion order, so the order of the pairs below decides which word wins
         * when a hint contains more than one.
         */
        private fun translateTendencyEn(raw: String): String {
            val cnToEn = mapOf(
                "同频升维" to "Mechanism Elevation", "温和勘误" to "Crisp Counterexample",
                "极客外推" to "Dry Geek Wit", "协同破局" to "Collaborative Bridge",
                "温和设限" to "Firm Boundary", "升维重构" to "Reframe & Defuse",
                "场外递梗" to "Playful Riff", "顺题聊事" to "On-Topic Take",
                "幽默转场" to "Smooth Topic Pivot", "周全给面" to "Warm Cushion",
                "松弛直给" to "Crisp Direct", "锚定闭环" to "Action Lock-In"
            )
            // First matching style word wins; unmatched hints pass through unchanged
            for ((cn, en) in cnToEn) {
                // This is a substring test, so a hint only needs to contain the Chinese word
                // somewhere.
                if (raw.contains(cn)) {
                    // The matched English name is wrapped in a fixed sentence. The rest of the raw
                    // hint is discarded.
                    return "User often prefers the \"$en\" angle in similar threads while keeping 3 distinct options"
                }
            }
            return raw
        }
    }
}
