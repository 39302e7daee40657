/*
 * Turns raw, possibly partial model output into a JevCopilotResult with a level, tag, subtext and
 * up to three reply options. Both parse and parseStreamingPreview first strip think blocks and
 * code fences. parse then tries the tagged-XML, JSON and line-based readers in turn and always
 * yields a result, while the preview reads only the XML form and returns null until something
 * visible exists. Labels, tags and subtexts are cleaned of leftover tags and capped by length, and
 * reply texts get redaction placeholders restored through the optional RedactionSession.
 * normalizeAndSortOptions rescales probabilities to a total of 100 and marks one top option; the
 * object shares only precompiled patterns and default tables, with no mutable state.
 */
package com.elsalin.ime.ime.jev

import com.google.gson.JsonParser
import com.elsalin.ime.privacy.RedactionSession
import kotlin.math.roundToInt

/**
 * Robust parser for JEV model output.
 *
 * ## Compatibility Strategy (3-tier fallback)
 *
 * **Tier-1 XML** is tried first:
 *   `<jev><lv>…</lv><tag>…</tag><subtext>…</subtext><opt label="…" prob="…">…</opt>×3</jev>`
 *
 * Tier-2 (JSON) and Tier-3 (plain text) are fallbacks when the model emits JSON or plain text.
 */
object JevResponseParser {

    // ── Regex patterns ──────────────────────────────────────────────────

    /** Strip `<think>…</think>` blocks. */
    private val THINK_BLOCK_REGEX = Regex(
        """<think>[\s\S]*?</think>""",
        RegexOption.IGNORE_CASE
    )

    /** Unclosed think block extends to end-of-string. */
    private val UNCLOSED_THINK_SUFFIX_REGEX = Regex(
        """<think>[\s\S]*$""",
        RegexOption.IGNORE_CASE
    )

    /** Strip markdown code fences: ```xml ... ``` or ``` ... ```. */
    private val CODE_FENCE_REGEX = Regex(
        """```(?:xml|json|text)?\s*([\s\S]*?)```""",
        RegexOption.IGNORE_CASE
    )

    /** Strip unclosed code fence start (streaming truncation). */
    private val UNCLOSED_CODE_FENCE_PREFIX_REGEX = Regex(
        """^```(?:xml|json|text)?\s*""",
        RegexOption.IGNORE_CASE
    )

    /** Level tag: `<lv>4</lv>`. */
    private val LV_TAG_REGEX = Regex(
        """<lv>\s*(?:lv\.?\s*)?([1-9])\s*</lv>""",
        RegexOption.IGNORE_CASE
    )

    /** Tag element: `<tag>…</tag>`. */
    private val TAG_ELEM_REGEX = Regex(
        """<tag>([\s\S]*?)</tag>""",
        RegexOption.IGNORE_CASE
    )

    /** Subtext element: `<subtext>…</subtext>`. */
    private val SUBTEXT_ELEM_REGEX = Regex(
        """<subtext>([\s\S]*?)</subtext>""",
        RegexOption.IGNORE_CASE
    )

    /** Post-hoc weights tail after the replies: `<weights>…</weights>`. */
    private val WEIGHTS_ELEM_REGEX = Regex(
        """<weights>([\s\S]*?)</weights>""",
        RegexOption.IGNORE_CASE
    )

    /** Routing code element; only the leading E/P/G/B letter is used. */
    private val ROUTE_ELEM_REGEX = Regex(
        """<route>([\s\S]*?)</route>""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Tier-1: `<opt …>body</opt>` (attributes optional on open tag).
     *
     * The body disallows nested `<opt` / `</opt` so streaming chatter AFTER a full `</opt>`
     * (e.g. duplicate `<opt…>` junk without a close) cannot make the matcher swallow
     * everything up to the next `</opt>`.
     */
    private val OPT_ELEM_REGEX = Regex(
        """<opt\b([^>]*)>((?:(?!</?opt\b)[\s\S])*?)</opt>""",
        RegexOption.IGNORE_CASE
    )

    /**
     * If the model opens another `<opt …>` right before this match (no closing tag yet), copy
     * `label` / `prob` from that preceding attribute blob — handles slips like
     * `<opt label="测试">` + `<opt label="S3">` + body instead of two self-closing siblings.
     */
    private val PRECEDING_OPEN_OPT_REGEX = Regex(
        """<opt\b([^>]*)>\s*$""",
        RegexOption.IGNORE_CASE
    )

    /** Parse `label` attribute with optional layered curly/straight quotes. */
    private val LABEL_ATTR_REGEX = Regex(
        """\blabel\s*=\s*(?:"([^"]*)"|'([^']*)'|“([^”]*)”|‘([^’]*)’|「([^」]*)」|([^\s"'“”‘’「」>]+))""",
        RegexOption.IGNORE_CASE
    )

    /** Parse `prob` / `probability` / `weight` attribute (numeric; placeholders p1..p3 / w1..w3 yield 0). */
    private val PROB_ATTR_REGEX =
        Regex(
            """\b(?:prob|probability|weight)\s*=\s*(?:"([^"]*)"|'([^']*)'|“([^”]*)”|‘([^’]*)’|([^\s"'“”‘’>]+))""",
            RegexOption.IGNORE_CASE
        )

    /** Residual JEV XML tags (opt, jev, lv, tag, subtext, weights, route) left in extracted text. */
    private val RESIDUAL_JEV_XML_TAG_REGEX =
        Regex("""</?\s*(?:opt|jev|lv|tag|subtext|weights|route)\b[^>]*>?""", RegexOption.IGNORE_CASE)

    /** Numbered list entry: `1. xxx`, `1、xxx`, `① xxx`, `- xxx` (Tier-3). */
    private val NUMBERED_LINE_REGEX = Regex(
        """^\s*(?:[1-3][.、)）]|①|②|③|[-•*])\s*(?:[\[【]([^\]】]{1,28})[\]】]\s*[:：]?\s*)?(.+)$"""
    )

    /** Bracket label prefix: `[标签] xxx` or `【标签】xxx` (Tier-3). */
    private val BRACKET_PREFIX_REGEX = Regex(
        """^\s*[\[【]([^\]】]{1,28})[\]】]\s*[:：]?\s*(.+)$"""
    )

    /**
     * Slot-indexed default labels; the English list must stay index-aligned with this one because
     * withEnglishDefaults swaps a Chinese label for the English entry at the same position.
     */
    private val DEFAULT_FALLBACK_LABELS = listOf("稳妥顺接", "温和设限", "高维反客")
    private val DEFAULT_FALLBACK_LABELS_EN = listOf("Smooth Bridge", "Firm Boundary", "Graceful Pivot")
    /** Priors used when probabilities are missing or indistinguishable. */
    private val DEFAULT_PROB_3 = listOf(56, 28, 16)
    /**
     * Both prior lists already total 100, so when one is used as the base the scaling step leaves
     * it unchanged, e.g. [64, 36] stays [64, 36].
     */
    private val DEFAULT_PROB_2 = listOf(64, 36)

    /**
     * A character counts as CJK only if it falls in the CJK Unified Ideographs, Extension A or
     * Compatibility Ideographs blocks; kana, Hangul and CJK punctuation do not count, and one
     * ideograph anywhere is enough.
     */
    private fun containsCjk(text: String): Boolean =
        text.any { ch ->
            (ch.code in 0x4E00..0x9FFF) ||
                (ch.code in 0x3400..0x4DBF) ||
                (ch.code in 0xF900..0xFAFF)
        }

    /** True only when the text is non-blank, has no CJK chars and has ASCII Latin letters. */
    private fun isPureLatinInput(text: String): Boolean {
        if (text.isBlank()) return false
        if (containsCjk(text)) return false
        // Text of digits, punctuation or emoji alone gives false, so such output keeps the Chinese
        // defaults.
        val hasLatin = text.any { it in 'a'..'z' || it in 'A'..'Z' }
        return hasLatin
    }

    private fun fallbackLabelsFor(text: String): List<String> =
        if (isPureLatinInput(text)) DEFAULT_FALLBACK_LABELS_EN else DEFAULT_FALLBACK_LABELS

    private fun fallbackSlotLabel(text: String, index: Int): String =
        if (isPureLatinInput(text)) "Option ${index + 1}" else "策略 ${index + 1}"

    /**
     * Labels containing CJK are cut to 8 characters, others to 28; take counts UTF-16 chars, so a
     * 10-ideograph label keeps its first 8.
     */
    private fun capLabelLength(label: String): String {
        val cap = if (containsCjk(label)) 8 else 28
        return label.take(cap)
    }

    /**
     * Same rule as labels with wider limits: 12 characters when any CJK is present, 36 otherwise.
     */
    private fun capTagLength(tag: String): String {
        val cap = if (containsCjk(tag)) 12 else 36
        return tag.take(cap)
    }

    /** Swaps the Chinese defaults filled by Tier-2/Tier-3 for English ones. */
    private fun withEnglishDefaults(result: JevCopilotResult): JevCopilotResult {
        // These are the exact default subtexts that parseJsonTier2 and parsePlainTextTier3 fill
        // in; blanking them, like blanking the default tag below, lets parse substitute its
        // English defaults afterwards.
        val zhSubtexts = setOf("已拆解对方潜台词并生成差异化应对策略", "已根据当前上下文生成可直接点选的回复草稿")
        return result.copy(
            tag = if (result.tag == "局势分析") "" else result.tag,
            subtext = if (result.subtext in zhSubtexts) "" else result.subtext,
            options = result.options.map { opt ->
                val zhIndex = DEFAULT_FALLBACK_LABELS.indexOf(opt.label)
                // Only labels identical to a Chinese default are swapped; a model-supplied label
                // is kept as is.
                if (zhIndex >= 0) opt.copy(label = DEFAULT_FALLBACK_LABELS_EN[zhIndex]) else opt
            }
        )
    }

    /**
     * Subtext limits are 96 characters with CJK and 220 without.
     */
    private fun capSubtextLength(subtext: String): String {
        val cap = if (containsCjk(subtext)) 96 else 220
        return subtext.take(cap)
    }

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Parse raw model output into structured result.
     * Applies 3-tier fallback: XML → JSON → plain text.
     */
    fun parse(
        rawModelOutput: String,
        redactionSession: RedactionSession? = null,
        usedVision: Boolean = false,
        redactionCount: Int = redactionSession?.redactionCount ?: 0,
        priorWeightFuser: ((List<Int>, String) -> List<Int>)? = null,
        /** Preserve XML/model slot order. */
        lockVisualOrder: Boolean = false,
        /** When true, forces English fallback labels and defaults. */
        preferEnglishUi: Boolean = false
    ): JevCopilotResult {
        // Sanitizing first keeps think-block text and fence markers out of both language detection
        // and every parse tier.
        val clean = sanitizeRawOutput(rawModelOutput)
        // Language is judged from the cleaned model output, so an all-Latin reply switches
        // defaults to English even when preferEnglishUi is false.
        val useEnglish = preferEnglishUi || isPureLatinInput(clean)
        val lang = if (useEnglish) DEFAULT_FALLBACK_LABELS_EN else DEFAULT_FALLBACK_LABELS

        // The elvis operator binds looser than the call chain, so the English swap applies only to
        // Tier-2/Tier-3 results; Tier-1 receives useEnglish and picks its own defaults. Tier-3
        // never returns null, so parsed is always set.
        val parsed = parseXmlTier1(clean, useEnglish)
            ?: (parseJsonTier2(clean) ?: parsePlainTextTier3(clean))
                .let { if (useEnglish) withEnglishDefaults(it) else it }

        // Each of at most three options gets its label stripped of tag residue and one layer of
        // quotes; a label that ends up empty takes the default for its slot, and the length cap is
        // applied last.
        val safeOptions = parsed.options.take(3).mapIndexed { slot, opt ->
            val cleanLabel = RESIDUAL_JEV_XML_TAG_REGEX.replace(opt.label, "")
                .trim()
                .removeSurrounding("\"")
                .removeSurrounding("“", "”")
                .removeSurrounding("'")
                .trim()
                .ifEmpty {
                    lang.getOrNull(slot)
                        ?: if (preferEnglishUi || isPureLatinInput(clean)) "Option ${slot + 1}"
                        else "策略 ${slot + 1}"
                }
                .let { capLabelLength(it) }
            // Placeholders are restored only after cleaning, and the restored text is cleaned
            // again so wrapping quotes or JEV tags it contains are stripped too.
            val rawReply = cleanOptionText(opt.replyText)
            val restored = if (redactionSession != null) {
                cleanOptionText(redactionSession.restoreSafePlaceholders(rawReply))
            } else {
                rawReply
            }
            // rawSlotIndex is carried over unchanged so the model's slot position survives the
            // sort.
            JevStrategyOption(
                label = cleanLabel,
                replyText = restored,
                probability = opt.probability,
                rawSlotIndex = opt.rawSlotIndex
            )
        }
        // Only Tier-1 fills routeCode; for Tier-2 and Tier-3 results the fuser receives whatever
        // default the result carries.
        val normalizedOptions = normalizeAndSortOptions(
            options = safeOptions,
            priorWeightFuser = priorWeightFuser,
            routeCode = parsed.routeCode,
            lockVisualOrder = lockVisualOrder
        )
        // These replace only an empty tag or subtext; the tiers' own defaults are non-empty, so
        // these apply when withEnglishDefaults blanked them or the value was nothing but stray
        // markup.
        val defaultTag = when {
            preferEnglishUi || isPureLatinInput(clean) -> "Tactical Read"
            else -> "局势分析"
        }
        val defaultSub = when {
            preferEnglishUi || isPureLatinInput(clean) ->
                "Decoded conversational dynamics and drafted high-leverage replies."
            else -> "已结合当前上下文提炼高筹码回复方案"
        }
        // Level is clamped to 1..9 again, usedVision and redactionCount come from the caller
        // rather than the parse, and routeCode and any other fields keep parsed's values.
        return parsed.copy(
            level = parsed.level.coerceIn(1, 9),
            tag = capTagLength(RESIDUAL_JEV_XML_TAG_REGEX.replace(parsed.tag, "").trim().ifEmpty { defaultTag }),
            subtext = capSubtextLength(RESIDUAL_JEV_XML_TAG_REGEX.replace(parsed.subtext, "").trim().ifEmpty { defaultSub }),
            options = normalizedOptions,
            usedVision = usedVision,
            redactionCount = redactionCount
        )
    }

    /**
     * Streaming mode: progressively extract partial data.
     * Returns null until a subtext element or a complete option is available.
     */
    fun parseStreamingPreview(
        rawPartialOutput: String,
        redactionSession: RedactionSession? = null,
        usedVision: Boolean = false,
        redactionCount: Int = redactionSession?.redactionCount ?: 0,
        /** Post-hoc Prior fusion hook (same as [parse]). */
        priorWeightFuser: ((List<Int>, String) -> List<Int>)? = null,
        lockVisualOrder: Boolean = false,
        /** Forces English fallback labels and defaults. */
        preferEnglishUi: Boolean = false
    ): JevCopilotResult? {
        val clean = sanitizeRawOutput(rawPartialOutput)
        // Null is returned both for blank input and for output that so far has neither a closed
        // subtext element nor a closed opt element.
        if (clean.isBlank()) return null
        val hasVisibleForm = SUBTEXT_ELEM_REGEX.containsMatchIn(clean) ||
            OPT_ELEM_REGEX.findAll(clean).toList().isNotEmpty()
        if (!hasVisibleForm) return null

        val usePlLabels =
            preferEnglishUi || isPureLatinInput(clean)
        val lang = if (usePlLabels) DEFAULT_FALLBACK_LABELS_EN else DEFAULT_FALLBACK_LABELS
        // A missing or malformed lv element gives level 4; the pattern accepts a single digit 1–9,
        // optionally prefixed by lv.
        val levelRaw = LV_TAG_REGEX.find(clean)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val level = (levelRaw ?: 4).coerceIn(1, 9)
        // find needs the closing tag, so a tag or subtext still being streamed gives an empty
        // string and the placeholder defaults below.
        val tagRaw = TAG_ELEM_REGEX.find(clean)?.groupValues?.getOrNull(1)
            ?.replace("\n", " ")
            ?.let { RESIDUAL_JEV_XML_TAG_REGEX.replace(it, "").trim() }
            .orEmpty()
        val tagRich = tagRaw.ifEmpty {
            if (usePlLabels) "Tactical Read" else "局势分析"
        }
        val subRaw = SUBTEXT_ELEM_REGEX.find(clean)?.groupValues?.getOrNull(1)
            ?.replace("\n", " ")
            ?.let { RESIDUAL_JEV_XML_TAG_REGEX.replace(it, "").trim() }
            .orEmpty()
        val subtextRich = subRaw.ifEmpty {
            if (usePlLabels) "Decoding subtext and drafting replies..." else "正在拆解对方潜台词与策略..."
        }

        val optMatches = OPT_ELEM_REGEX.findAll(clean).toList()
        val routeCode = extractRouteCode(clean)
        val parsedOptions = buildList {
            // index is the match position among closed opt elements, so it drives default labels
            // and rawSlotIndex even when an earlier match is skipped for a blank body; matches
            // past the third are ignored.
            optMatches.take(3).forEachIndexed { index, match ->
                val attrs = match.groupValues[1]
                val beforeThis = if (match.range.first > 0) {
                    clean.substring(0, match.range.first)
                } else {
                    ""
                }
                // Because OPT_ELEM_REGEX forbids a nested opt in the body, in <opt label="A"><opt
                // prob="40">hi</opt> the match starts at the second tag, and this finds label="A"
                // in the unclosed tag just before it.
                val precedingNippedAttrs = PRECEDING_OPEN_OPT_REGEX.find(beforeThis)
                    ?.groupValues
                    ?.getOrNull(1)
                    .orEmpty()
                // Label priority: the option's own attribute, then an unclosed opt tag directly
                // before it, then the slot default.
                val labelRaw = extractLabelFromAttrs(attrs)
                    ?: extractLabelFromAttrs(precedingNippedAttrs)
                    ?: lang.getOrNull(index)
                    ?: fallbackSlotLabel(clean, index)
                val labelClean = RESIDUAL_JEV_XML_TAG_REGEX.replace(labelRaw, "")
                    .trim()
                    .removeSurrounding("\"")
                    .removeSurrounding("“", "”")
                    .removeSurrounding("'")
                    .trim()
                    .ifEmpty {
                        lang.getOrNull(index) ?: fallbackSlotLabel(clean, index)
                    }
                val label = capLabelLength(labelClean)
                // A positive prob on the option itself wins; otherwise the preceding open tag's
                // value is used, which may still be 0.
                val probFromAttr =
                    extractProbFromAttrs(attrs).takeIf { it > 0 }
                        ?: extractProbFromAttrs(precedingNippedAttrs)
                val replyRaw = match.groupValues[2]
                val replyClean = cleanOptionText(replyRaw)
                // Blank bodies are dropped, so the preview can list fewer options than there are
                // closed opt elements.
                if (replyClean.isNotBlank()) {
                    val restored = if (redactionSession != null) {
                        cleanOptionText(redactionSession.restoreSafePlaceholders(replyClean))
                    } else {
                        replyClean
                    }
                    add(
                        JevStrategyOption(
                            label = label,
                            replyText = restored,
                            probability = probFromAttr,
                            rawSlotIndex = index
                        )
                    )
                }
            }
        }
        // Without a closed weights element the options keep their attribute probabilities and
        // parse order and never pass through normalizeAndSortOptions; once weights exist they are
        // overlaid and the list is normalized and ranked as in parse.
        var ranked = parsedOptions
        val streamWs = extractPostHocWeights(clean)
        if (WEIGHTS_ELEM_REGEX.containsMatchIn(clean) && ranked.isNotEmpty()) {
            // Weights are applied by position in the kept list, not by rawSlotIndex, and a missing
            // or zero weight leaves the attribute value; weights 29,47,24 over three options give
            // 29, 47 and 24 before normalization.
            val overlaid = ranked.mapIndexed { streamSlot, row ->
                val p = streamWs.getOrNull(streamSlot) ?: 0
                if (p > 0) row.copy(probability = p) else row
            }
            ranked = normalizeAndSortOptions(overlaid, priorWeightFuser, routeCode, lockVisualOrder)
        }

        // Unlike parse, routeCode is set here explicitly because the result is built from scratch.
        return JevCopilotResult(
            level = level,
            tag = capTagLength(tagRich),
            subtext = capSubtextLength(subtextRich),
            options = ranked,
            usedVision = usedVision,
            redactionCount = redactionCount,
            routeCode = routeCode
        )
    }

    /**
     * Sort options by probability descending and assign recommended flag.
     *
     * 1. If some model values are missing, fill them from the default priors; if none are given
     *    or all are equal, use the priors.
     * 2. If large model values are barely separated, stretch them apart.
     * 3. Scale to a total of 100; an optional fuser may replace the three values when it returns
     *    three positive values summing to 100.
     * 4. Rank descending by displayed weight (or preserve slot order when [lockVisualOrder]).
     */
    fun normalizeAndSortOptions(
        options: List<JevStrategyOption>,
        priorWeightFuser: ((List<Int>, String) -> List<Int>)? = null,
        routeCode: String = "",
        lockVisualOrder: Boolean = false
    ): List<JevStrategyOption> {
        // Options beyond three are dropped; an empty list stays empty and a lone option always
        // gets 100 and the top flag.
        val capped = options.take(3)
        if (capped.isEmpty()) return emptyList()
        if (capped.size == 1) {
            return capped.map { it.copy(probability = 100, isTopRecommended = true) }
        }

        val defaults = if (capped.size == 2) DEFAULT_PROB_2 else DEFAULT_PROB_3
        // Negative probabilities count as missing.
        val rawProbs = capped.map { it.probability.coerceAtLeast(0) }
        val base = when {
            rawProbs.all { it > 0 } -> {
                val sum = rawProbs.sum()
                val maxVal = rawProbs.maxOrNull() ?: 0
                val minVal = rawProbs.minOrNull() ?: 0
                // Equal values carry no ranking signal, so for example [33, 33, 33] becomes the
                // priors [56, 28, 16].
                if (maxVal == minVal) {
                    defaults
                } else {
                    val rawSpan = maxVal - minVal
                    // Stretching applies only when the values add up well past 100 and lie within
                    // 15 of each other. Example [50, 55, 60]: sum 165, span 10, so they become [8,
                    // 13, 18], which scaling below turns into [21, 33, 46].
                    val stretched = if (sum > 140 && rawSpan <= 15) {
                        rawProbs.map { (it - minVal + 8).coerceAtLeast(1) }
                    } else {
                        rawProbs
                    }
                    stretched
                }
            }

            // Missing slots share what is left of 100 in proportion to their priors. Example [60,
            // 0, 0]: the remainder 40 is split 28:16, giving [60, 25, 15].
            rawProbs.any { it > 0 } -> {
                val observedTotal = rawProbs.filter { it > 0 }.sum()
                val missingSlots = rawProbs.indices.filter { rawProbs[it] <= 0 }
                val missingPriorSum = missingSlots.sumOf { idx ->
                    defaults.getOrNull(idx) ?: 20
                }.coerceAtLeast(1)
                // When the given values already reach 100, the missing slots still share at least
                // 12 each; [90, 20, 0] becomes [90, 20, 12] and then scales to [74, 16, 10].
                val remainder = (100 - observedTotal).coerceAtLeast(missingSlots.size * 12)
                rawProbs.mapIndexed { idx, value ->
                    if (value > 0) {
                        value
                    } else {
                        val weight = defaults.getOrNull(idx) ?: 20
                        ((remainder * weight.toDouble()) / missingPriorSum).roundToInt().coerceAtLeast(1)
                    }
                }
            }

            else -> defaults
        }

        // Each value is rounded to a percentage of at least 1, so a tiny share never disappears
        // from the display.
        val safeBase = base.sum().coerceAtLeast(1)
        val scaled = base.map { value ->
            (value * 100.0 / safeBase).roundToInt().coerceAtLeast(1)
        }.toMutableList()
        // Rounding drift goes to the slot with the largest base value: base [1, 1, 4] scales to
        // [17, 17, 67] = 101, so the third becomes 66.
        val drift = 100 - scaled.sum()
        if (drift != 0) {
            val anchorIndex = base.indices.maxByOrNull { base[it] } ?: 0
            scaled[anchorIndex] = (scaled[anchorIndex] + drift).coerceAtLeast(1)
        }

        // The fuser runs only with exactly three options and gets a copy of the scaled weights
        // plus the route code; its answer replaces them only if it has three positive values
        // totalling 100, otherwise it is ignored.
        if (priorWeightFuser != null && scaled.size == 3) {
            val snapshot = scaled.toList()
            val fused = priorWeightFuser(snapshot, routeCode)
            if (fused.size == 3 && fused.all { it > 0 } && fused.sum() == 100) {
                scaled.clear()
                scaled.addAll(fused.toList())
            }
        }

        // The top flag is fixed on slot indices before sorting; on a tie maxByOrNull picks the
        // earliest slot.
        val originalOrderHotIndex = scaled.indices.maxByOrNull { scaled[it] } ?: 0
        val withRanking = capped.mapIndexed { index, option ->
            option.copy(
                probability = scaled[index],
                isTopRecommended = index == originalOrderHotIndex
            )
        }
        // sortedByDescending is stable, so equal weights keep their slot order; lockVisualOrder
        // keeps slot order entirely.
        return if (lockVisualOrder) withRanking else withRanking.sortedByDescending { it.probability }
    }

    // ── Internal parse tiers ────────────────────────────────────────────

    private fun extractLabelFromAttrs(attrs: String): String? {
        // Returns null when there is no label attribute or its value cleans to empty, so callers
        // fall through to the next source. The six groups hold double-quoted, single-quoted, curly
        // double, curly single, corner-bracket and unquoted values, and only one is set per match.
        if (attrs.isBlank()) return null
        val m = LABEL_ATTR_REGEX.find(attrs) ?: return null
        val raw = m.groups[1]?.value
            ?: m.groups[2]?.value
            ?: m.groups[3]?.value
            ?: m.groups[4]?.value
            ?: m.groups[5]?.value
            ?: m.groups[6]?.value
            ?: return null
        // A double-quoted value can still wrap curly quotes, e.g. label="“A”" captures “A”, which
        // this reduces to A.
        return RESIDUAL_JEV_XML_TAG_REGEX.replace(raw, "")
            .trim()
            .removeSurrounding("“", "”")
            .removeSurrounding("\"")
            .removeSurrounding("'")
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Returns 0, treated as missing by callers, when there is no attribute, the value is a p1..p3
     * or w1..w3 placeholder, or no number is found; otherwise the first number is rounded, so
     * prob="47.6%" gives 48.
     */
    private fun extractProbFromAttrs(attrs: String): Int {
        if (attrs.isBlank()) return 0
        val m = PROB_ATTR_REGEX.find(attrs) ?: return 0
        val raw = m.groups[1]?.value
            ?: m.groups[2]?.value
            ?: m.groups[3]?.value
            ?: m.groups[4]?.value
            ?: m.groups[5]?.value
            ?: return 0
        val t = raw.trim()
        if (t.matches(Regex("^[pPwW][1-3]$"))) return 0
        val n = Regex("""(\d{1,3}(?:\.\d+)?)""").find(t)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
            ?: return 0
        return n.roundToInt().coerceAtLeast(0)
    }

    /**
     * Only the first route element counts, and only its first letter after upper-casing, so
     * <route>pivot</route> gives P; any other start gives an empty code.
     */
    private fun extractRouteCode(text: String): String {
        val raw = ROUTE_ELEM_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()?.uppercase()
            ?: return ""
        return when {
            raw.startsWith("E") -> "E"
            raw.startsWith("P") -> "P"
            raw.startsWith("G") -> "G"
            raw.startsWith("B") -> "B"
            else -> ""
        }
    }

    /** Weights tail: `<weights>29,47,24</weights>` (optional `%` / spaces). */
    private fun extractPostHocWeights(text: String): List<Int> {
        // An absent, unclosed or empty weights element yields an empty list, which leaves every
        // probability untouched.
        val inner = WEIGHTS_ELEM_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (inner.isEmpty()) return emptyList()
        // Separators are ASCII or full-width commas and semicolons, slashes, whitespace and pipes;
        // placeholder or non-numeric tokens are dropped rather than kept as 0, so "29%, 47 ,24"
        // gives [29, 47, 24].
        val tokens = inner.split(Regex("[,，/\\s|;；]+"))
        return tokens.mapNotNull { raw ->
            val t = raw.trim().removeSuffix("%")
            if (t.isEmpty()) return@mapNotNull null
            if (t.matches(Regex("^[wWpP][1-3]$"))) return@mapNotNull null
            Regex("""(\d{1,3}(?:\.\d+)?)""").find(t)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
                ?.roundToInt()
                ?.coerceAtLeast(0)
        }
    }

    /** Remove think blocks and markdown fences. */
    private fun sanitizeRawOutput(raw: String): String {
        // Closed think blocks must be removed before the unclosed-suffix pattern runs; otherwise
        // that pattern would delete from the first <think> to the end, taking the answer after a
        // finished block with it.
        var text = raw
        // Remove closed think blocks
        text = text.replace(THINK_BLOCK_REGEX, "")
        // Remove unclosed think blocks (extends to end-of-string).
        text = text.replace(UNCLOSED_THINK_SUFFIX_REGEX, "").trim()

        // Extract from code fence if present
        val fenceMatch = CODE_FENCE_REGEX.find(text)
        // Only the first fenced block is considered, and its content replaces the text only when
        // the text starts with a fence or contains <jev or a brace anywhere, so prose with an
        // incidental fence is kept whole.
        if (fenceMatch != null) {
            val inner = fenceMatch.groupValues[1].trim()
            if (inner.isNotEmpty() && (text.startsWith("```") || text.contains("<jev") || text.contains("{"))) {
                text = inner
            }
        } else if (text.startsWith("```")) {
            // Unclosed `fence` prefix while streaming; strip so XML/JSON detection can see through it.
            text = text.replace(UNCLOSED_CODE_FENCE_PREFIX_REGEX, "")
        }

        return text.trim()
    }

    /** Tier-1: XML structured parse (`<jev><opt label prob>...`). */
    internal fun parseXmlTier1(text: String, preferEnglishUi: Boolean = false): JevCopilotResult? {
        // Null when there is no closed opt element or every one has a blank body, letting parse
        // try the JSON tier next.
        val optMatches = OPT_ELEM_REGEX.findAll(text).toList()
        if (optMatches.isEmpty()) return null

        val usePlLabels =
            preferEnglishUi || isPureLatinInput(text)
        val lang = if (usePlLabels) DEFAULT_FALLBACK_LABELS_EN else DEFAULT_FALLBACK_LABELS

        // Level defaults to 4 when absent; tag and subtext fall back to language-specific defaults
        // both when missing and when empty.
        val level = LV_TAG_REGEX.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 9)
            ?: 4
        val tag = TAG_ELEM_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()?.replace("\n", " ")
            ?.ifEmpty {
                if (usePlLabels) "Tactical Read" else "局势分析"
            }
            ?: if (usePlLabels) "Tactical Read" else "局势分析"
        val subtext = SUBTEXT_ELEM_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()?.replace("\n", " ")
            ?.ifEmpty {
                if (usePlLabels) {
                    "Decoded subtext and drafted 3 reply strategies."
                } else {
                    "已拆解对方潜台词并生成差异化应对策略"
                }
            }
            ?: if (usePlLabels) {
                "Decoded subtext and drafted 3 reply strategies."
            } else {
                "已拆解对方潜台词并生成差异化应对策略"
            }

        // Post-hoc weights override attribute probabilities position by position over the kept
        // options, as in the streaming preview.
        val weights = extractPostHocWeights(text)
        val routeCode = extractRouteCode(text)

        val options = mutableListOf<JevStrategyOption>()
        // Every closed opt element is read, but only the first three kept options are returned; an
        // index past 2 has no default label and gets a numbered one.
        for ((index, match) in optMatches.withIndex()) {
            val attrs = match.groupValues[1]
            val beforeThis = if (match.range.first > 0) {
                text.substring(0, match.range.first)
            } else {
                ""
            }
            // Label and probability fall back to an unclosed opt tag directly before this match,
            // as in the streaming preview.
            val precedingNippedAttrs = PRECEDING_OPEN_OPT_REGEX.find(beforeThis)
                ?.groupValues
                ?.getOrNull(1)
                .orEmpty()
            val label = extractLabelFromAttrs(attrs)
                ?: extractLabelFromAttrs(precedingNippedAttrs)
                ?: lang.getOrNull(index)
                ?: (if (usePlLabels) "Option ${index + 1}" else "策略 ${index + 1}")
            val probFromAttr =
                extractProbFromAttrs(attrs).takeIf { it > 0 }
                    ?: extractProbFromAttrs(precedingNippedAttrs)
            val replyText = cleanOptionText(match.groupValues[2])
            if (replyText.isNotBlank()) {
                options.add(JevStrategyOption(label, replyText, probFromAttr, index))
            }
        }

        if (options.isEmpty()) return null
        val ranked = options.mapIndexed { slot, row ->
            val p = weights.getOrNull(slot) ?: 0
            if (p > 0) row.copy(probability = p) else row
        }
        // Tag and subtext are not length-capped or stripped of residual tags here; parse does that
        // afterwards.
        return JevCopilotResult(
            level = level,
            tag = tag,
            subtext = subtext,
            options = ranked.take(3),
            routeCode = routeCode
        )
    }

    /** Tier-2: JSON object with `{ "options": [...] }`. */
    internal fun parseJsonTier2(text: String): JevCopilotResult? {
        // Only the span from the first '{' to the last '}' is parsed, so prose around a single
        // JSON object is ignored, while two separate objects in one text form an invalid span and
        // end in null.
        val jsonStart = text.indexOf('{')
        val jsonEnd = text.lastIndexOf('}')
        if (jsonStart < 0 || jsonEnd <= jsonStart) return null

        val jsonStr = text.substring(jsonStart, jsonEnd + 1)
        return try {
            // Invalid JSON or a non-object root throws, which the catch below turns into null.
            val root = JsonParser.parseString(jsonStr).asJsonObject
            // For lv or level, a number is used as an int, a string yields its first digit 1–9
            // ("Lv.5" gives 5) or 4, and anything else gives 4; the result is clamped to 1..9.
            val level = ((root.get("lv") ?: root.get("level"))?.takeIf { !it.isJsonNull }?.let {
                when {
                    it.isJsonPrimitive && it.asJsonPrimitive.isNumber -> it.asInt
                    it.isJsonPrimitive -> Regex("([1-9])").find(it.asString)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 4
                    else -> 4
                }
            } ?: 4).coerceIn(1, 9)

            // Tag and subtext defaults are Chinese; parse swaps them for English ones when the
            // output is Latin-only or English is preferred.
            val tag = (root.get("tag") ?: root.get("category") ?: root.get("title"))
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.trim()
                .orEmpty()
                .ifEmpty { "局势分析" }

            val subtext = (root.get("subtext") ?: root.get("analysis") ?: root.get("intent"))
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.trim()
                .orEmpty()
                .ifEmpty { "已拆解对方潜台词并生成差异化应对策略" }

            // The first present array among options, strategies and replies is used; none present
            // returns null, and a key holding a non-array throws and ends in null.
            val optionsArray = root.getAsJsonArray("options")
                ?: root.getAsJsonArray("strategies")
                ?: root.getAsJsonArray("replies")
                ?: return null

            val options = mutableListOf<JevStrategyOption>()
            for (i in 0 until optionsArray.size()) {
                val element = optionsArray[i]
                // Default labels follow the raw array position i, while rawSlotIndex below uses
                // the count of options kept so far.
                val fbLabel = DEFAULT_FALLBACK_LABELS.getOrElse(i) { "策略 ${i + 1}" }
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    val label = (obj.get("label") ?: obj.get("tag") ?: obj.get("title"))
                        ?.takeIf { it.isJsonPrimitive }
                        ?.asString
                        ?.trim()
                        .orEmpty()
                        .ifEmpty { fbLabel }
                    val reply = (obj.get("reply") ?: obj.get("text") ?: obj.get("replyText") ?: obj.get("content"))
                        ?.takeIf { it.isJsonPrimitive }
                        ?.asString
                        ?.let { cleanOptionText(it) }
                        .orEmpty()
                    // For prob, probability or weight, numbers are rounded, strings yield their
                    // first number ("35%" gives 35), and null or other shapes give 0.
                    val prob = (obj.get("prob") ?: obj.get("probability") ?: obj.get("weight"))
                        ?.let { v ->
                            when {
                                v.isJsonNull -> 0
                                v.isJsonPrimitive && v.asJsonPrimitive.isNumber ->
                                    v.asDouble.roundToInt().coerceAtLeast(0)
                                v.isJsonPrimitive ->
                                    Regex("""(\d{1,3}(?:\.\d+)?)""").find(v.asString)?.groupValues?.getOrNull(1)
                                        ?.toDoubleOrNull()
                                        ?.roundToInt()
                                        ?.coerceAtLeast(0)
                                        ?: 0
                                else -> 0
                            }
                        } ?: 0
                    // Objects with a blank reply are skipped.
                    if (reply.isNotBlank()) {
                        options.add(JevStrategyOption(label, reply, prob, options.size))
                    }
                } else if (element.isJsonPrimitive) {
                    // A string element may carry a [label] or 【label】 prefix; without one it gets
                    // the slot's default label, and no probability is passed.
                    val text = cleanOptionText(element.asString)
                    if (text.isNotBlank()) {
                        val bracketMatch = BRACKET_PREFIX_REGEX.find(text)
                        val (label, replyText) = if (bracketMatch != null) {
                            val tagLabel = bracketMatch.groupValues[1].trim()
                            val body = cleanOptionText(bracketMatch.groupValues[2])
                            tagLabel to body
                        } else {
                            val slotLabel = DEFAULT_FALLBACK_LABELS.getOrElse(i) { "策略 ${i + 1}" }
                            slotLabel to text
                        }
                        options.add(JevStrategyOption(label, replyText, rawSlotIndex = options.size))
                    }
                }
            }
            if (options.isEmpty()) return null

            JevCopilotResult(
                level = level,
                tag = tag,
                subtext = subtext,
                options = options.take(3)
            )
        } catch (_: Exception) {
            // Any exception while parsing or reading members yields null, so parse falls back to
            // plain text.
            null
        }
    }

    /** Tier-3: plain text lines — markdown-tolerant numbered / bracket format. */
    internal fun parsePlainTextTier3(text: String): JevCopilotResult {
        // Anything shaped like a tag is replaced by a space before splitting, so XML without
        // closed opt elements is still read line by line.
        val lines = text
            .replace(Regex("</?[a-zA-Z][^>]*>"), " ")
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val options = mutableListOf<JevStrategyOption>()
        var subtext = ""

        // Each line adds at most one option, tried as a numbered entry, a bracket entry, a leading
        // subtext line, then a bare reply, in that order.
        for (line in lines) {
            // Try numbered prefix: `1. [label] reply` or plain `1. reply`
            val numberedMatch = NUMBERED_LINE_REGEX.find(line)
            // Only markers 1–3, circled 1–3 and bullets match, so a line like "4. text" falls
            // through and becomes a bare reply with a default label.
            if (numberedMatch != null) {
                val labelPart = numberedMatch.groupValues[1].trim()
                val replyPart = cleanOptionText(numberedMatch.groupValues[2])
                // Without a bracket label the default for the current option count is used, e.g.
                // the second option gets DEFAULT_FALLBACK_LABELS[1].
                val label = labelPart.ifEmpty {
                    DEFAULT_FALLBACK_LABELS.getOrElse(options.size) { "策略 ${options.size + 1}" }
                }
                if (replyPart.isNotBlank()) {
                    options.add(JevStrategyOption(label, replyPart))
                }
                continue
            }

            // Try bracket prefix: `【label】 reply text`
            val bracketMatch = BRACKET_PREFIX_REGEX.find(line)
            if (bracketMatch != null) {
                val label = bracketMatch.groupValues[1].trim()
                val replyText = cleanOptionText(bracketMatch.groupValues[2])
                // A bracket line with an empty body falls through to the checks below instead of
                // being skipped.
                if (replyText.isNotBlank()) {
                    options.add(JevStrategyOption(label, replyText))
                    continue
                }
            }

            // Fallback: treat as potential subtext/analysis only when it looks like metadata
            if (options.isEmpty() && subtext.isEmpty() &&
                (line.startsWith("潜台词") || line.startsWith("局势") || line.startsWith("分析"))) {
                // Only the first matching line seen before any option becomes the subtext, with
                // its keyword prefix and colon removed.
                subtext = line.replace(Regex("^(?:潜台词|局势|分析)\\s*[:：]?\\s*"), "").trim()
                continue
            }

            // Last resort: treat the line as reply text
            val cleanedLine = cleanOptionText(line)
            // Options are not capped while reading; take(3) at the end keeps the first three.
            if (cleanedLine.isNotBlank()) {
                val label = DEFAULT_FALLBACK_LABELS.getOrElse(options.size) { "策略 ${options.size + 1}" }
                options.add(JevStrategyOption(label, cleanedLine))
            }
        }

        // Ensure we always have at least one option
        if (options.isEmpty()) {
            // With no usable line, the whole cleaned text, or a fixed Chinese holding reply if
            // that is blank, becomes the single option.
            val fallbackText = cleanOptionText(text).ifBlank { "收到，我先确认一下细节稍后回复你。" }
            options.add(JevStrategyOption(DEFAULT_FALLBACK_LABELS[0], fallbackText))
        }

        // Level is always 4 here and routeCode is not set.
        return JevCopilotResult(
            level = 4,
            tag = "局势分析",
            subtext = subtext.ifBlank { "已根据当前上下文生成可直接点选的回复草稿" },
            options = options.take(3)
        )
    }

    /** Clean reply text: strip weights tails, wrapping quotes and residual XML tags. */
    internal fun cleanOptionText(raw: String): String =
        raw.replace(WEIGHTS_ELEM_REGEX, "")
            .replace(RESIDUAL_JEV_XML_TAG_REGEX, "")
            .trim()
            .removeSurrounding("\"")
            .removeSurrounding("\u201C", "\u201D")
            .removeSurrounding("「", "」")
            .replace(WEIGHTS_ELEM_REGEX, "")
            .replace(RESIDUAL_JEV_XML_TAG_REGEX, "")
            .trim()
}
