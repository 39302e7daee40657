/*
 * Scores how far a sent message departs from the draft that was committed, and turns the
 * differences into per-feature style observations. computeLcsRatio first gates the pair: a sent
 * text that keeps too little of the draft is treated as a rewrite and yields null. For each of
 * seven style features, a draft that shows the feature yields a 1.0 or 0.0 observation (a ratio
 * for length). A draft lacking the feature yields a reverse-escape 0.0 only when the caller lists
 * it as active and the sent text added it. The counting helpers and regexes at the bottom feed
 * these checks, and no state is kept between calls.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * 基于 LCS (最长公共子序列) 的草稿 diff 分析器。
 *
 * 本类仅提供无状态纯函数计算，比较草稿 (committed) 与实际发送文本 (sent)，产出 FeatureObservation。
 */
internal object DraftDiffAnalyzer {

    /**
     * Both texts are cut to this many chars before the DP, which caps the work at 300 x 300 =
     * 90,000 cell updates.
     */
    private const val MAX_LCS_CHARS = 300
    /**
     * If the sent text keeps less than this share of the draft, extractFeatureObservations returns
     * null.
     */
    const val MIN_VALID_LCS_RATIO = 0.25

    /**
     * 计算 committed 与 sent 的 LCS 长度占 committed 长度的比例（两者均截取前 300 字）。
     */
    fun computeLcsRatio(committed: String, sent: String): Double {
        val c = committed.trim().take(MAX_LCS_CHARS)
        val s = sent.trim().take(MAX_LCS_CHARS)
        if (c.isEmpty() || s.isEmpty()) return 0.0
        // Identical truncated texts short-circuit to 1.0 without running the DP, even if the full
        // texts differ beyond 300 chars.
        if (c == s) return 1.0

        // 使用双指针交换技术的一维滚动数组 LCS DP，最大 300x300，空间占用 O(N)
        val (short, long) = if (c.length >= s.length) c to s else s to c
        var prev = IntArray(long.length + 1)
        var curr = IntArray(long.length + 1)

        for (i in 1..short.length) {
            val charShort = short[i - 1]
            for (j in 1..long.length) {
                if (charShort == long[j - 1]) {
                    curr[j] = prev[j - 1] + 1
                } else {
                    curr[j] = maxOf(prev[j], curr[j - 1])
                }
            }
            // Swapping rows makes the row just filled become prev; index 0 of each row is never
            // written and stays 0, the empty-prefix base case.
            val temp = prev
            prev = curr
            curr = temp
            curr.fill(0)
        }
        // After the final swap, prev holds the last row. Dividing by the draft length measures how
        // much of the draft survives: draft "abc" and sent "abd" give LCS 2 and 2/3 ≈ 0.67. The
        // result never exceeds 1.0, since the LCS is no longer than the draft.
        return prev[long.length].toDouble() / maxOf(c.length, 1)
    }

    /**
     * 任一文本为空，或 LCS 保留率低于 [MIN_VALID_LCS_RATIO] 时返回 null，不萃取特征。
     */
    fun extractFeatureObservations(
        committed: String,
        sent: String,
        activeFeatures: Set<StyleFeatureKey> = emptySet()
    ): List<FeatureObservation>? {
        val c = committed.trim()
        val s = sent.trim()
        if (c.isEmpty() || s.isEmpty()) return null

        // computeLcsRatio trims again, which leaves already-trimmed text unchanged; keeping 1 of 5
        // draft chars gives 0.2, below 0.25, so null is returned.
        val lcsRatio = computeLcsRatio(c, s)
        if (lcsRatio < MIN_VALID_LCS_RATIO) {
            // 发送文本与草稿差异过大（近乎重写），不作为观测
            return null
        }

        val outList = ArrayList<FeatureObservation>(6)

        // 1. 去句末单句号
        val hasSingleTrailingPeriod = TRAILING_SINGLE_PERIOD_REGEX.containsMatchIn(c)
        // The end-punctuation regex matches a whole run of end marks, so draft "好的。" sent as "好的！"
        // records 0.0, while sent as "好的" it records 1.0.
        val sentEndedWithAnyPunct = TRAILING_END_PUNCT_REGEX.containsMatchIn(s)
        val sentEndedWithSinglePeriod = TRAILING_SINGLE_PERIOD_REGEX.containsMatchIn(s)

        if (hasSingleTrailingPeriod) {
            // 发送文本不再以句末标点结尾时记 1.0
            outList.add(
                FeatureObservation(
                    key = StyleFeatureKey.DROP_TRAILING_PERIOD,
                    targetValue = if (!sentEndedWithAnyPunct) 1.0 else 0.0
                )
            )
        } else if (activeFeatures.contains(StyleFeatureKey.DROP_TRAILING_PERIOD) && !TRAILING_END_PUNCT_REGEX.containsMatchIn(c)) {
            // 草稿无句末标点，但发送时加了句号：记一次重叠观测
            if (sentEndedWithSinglePeriod) {
                // Only a single trailing period triggers this; a sent text ending in "!" or "..."
                // adds no observation.
                outList.add(FeatureObservation(StyleFeatureKey.DROP_TRAILING_PERIOD, 0.0, isReverseEscape = true))
            }
        }

        // 2. 感叹号与波浪号折叠 (!! / ! / ~ / ～ / ！)
        val cExcl = EXCL_TILDE_REGEX.findAll(c).count()
        val sExcl = EXCL_TILDE_REGEX.findAll(s).count()

        if (cExcl >= 1) {
            // Dampened means none are left, or at most 30% of the draft's count: draft 4 and sent
            // 1 give 1 ≤ 1.2, so 1.0; draft 3 and sent 1 give 1 ≤ 0.9, false, so 0.0.
            val isDampened = sExcl == 0 || (sExcl <= cExcl * 0.3)
            outList.add(
                FeatureObservation(
                    key = StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE,
                    targetValue = if (isDampened) 1.0 else 0.0
                )
            )
        } else if (activeFeatures.contains(StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE)) {
            // 草稿无感叹号/波浪号，但发送时加了：记一次重叠观测
            if (sExcl >= 1) {
                outList.add(FeatureObservation(StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE, 0.0, isReverseEscape = true))
            }
        }

        // 3. 表情剔除
        val cEmoji = countEmojisAndTags(c)
        val sEmoji = countEmojisAndTags(s)

        if (cEmoji >= 1) {
            // 发送文本不含任何表情时记 1.0
            outList.add(
                FeatureObservation(
                    key = StyleFeatureKey.STRIP_EMOJI,
                    targetValue = if (sEmoji == 0) 1.0 else 0.0
                )
            )
        } else if (activeFeatures.contains(StyleFeatureKey.STRIP_EMOJI)) {
            // 草稿无表情，但发送时加了表情：记一次重叠观测
            if (sEmoji >= 1) {
                outList.add(FeatureObservation(StyleFeatureKey.STRIP_EMOJI, 0.0, isReverseEscape = true))
            }
        }

        // 4. 敬称 (您 <-> 你)
        val cNin = c.count { it == '您' } ; val sNin = s.count { it == '您' }
        val cPN = PLAIN_NI_REGEX.findAll(c).count()
        val sPN = PLAIN_NI_REGEX.findAll(s).count()

        if (cNin >= 1) {
            // 发送文本不含“您”，且出现“你”（不含“你们”）或变短，视为去敬称
            val improved = sNin == 0 && (sPN >= 1 || s.length < c.length)
            outList.add(FeatureObservation(StyleFeatureKey.HONORIFIC_NIN_TO_NI, if (improved) 1.0 else 0.0))
            if (activeFeatures.contains(StyleFeatureKey.HONORIFIC_NI_TO_NIN) && improved) {
                // 去敬称与已激活的反向特征冲突：记一次重叠观测
                outList.add(FeatureObservation(StyleFeatureKey.HONORIFIC_NI_TO_NIN, 0.0, isReverseEscape = true))
            }
        } else if (activeFeatures.contains(StyleFeatureKey.HONORIFIC_NIN_TO_NI) && cPN >= 1 && sNin >= 1 && sPN < cPN) {
            // 草稿无“您”，发送时改用“您”，与已激活的去敬称特征冲突：记一次重叠观测
            outList.add(FeatureObservation(StyleFeatureKey.HONORIFIC_NIN_TO_NI, 0.0, isReverseEscape = true))
        }
        // This block runs apart from the chain above, so a draft with "你" but no "您" can emit both
        // the reverse HONORIFIC_NIN_TO_NI observation and this 1.0 under the same condition.
        if (cPN >= 1 && cNin == 0) {
            val excalated = sNin >= 1 && sPN < cPN
            outList.add(FeatureObservation(StyleFeatureKey.HONORIFIC_NI_TO_NIN, if (excalated) 1.0 else 0.0))
        }

        // 5. 语气助词削减
        val cParticles = MODAL_PARTICLE_REGEX.findAll(c).count()
        val sParticles = MODAL_PARTICLE_REGEX.findAll(s).count()

        if (cParticles >= 1) {
            // A cut counts when no particles remain or at least 75% were removed: draft 4 and sent
            // 1 give 3/4 = 0.75, so 1.0. A sent text with more particles than the draft gives a
            // negative share and 0.0.
            val reduced = sParticles == 0 || ((cParticles - sParticles).toDouble() / cParticles >= 0.75)
            outList.add(FeatureObservation(StyleFeatureKey.TRIM_MODAL_PARTICLE, if (reduced) 1.0 else 0.0))
        } else if (activeFeatures.contains(StyleFeatureKey.TRIM_MODAL_PARTICLE) && sParticles >= 1) {
            // 草稿无语气助词，但发送时加了：记一次重叠观测
            outList.add(FeatureObservation(StyleFeatureKey.TRIM_MODAL_PARTICLE, 0.0, isReverseEscape = true))
        }

        // 6. 礼貌前缀削减
        val cPolite = POLITE_PREFIX_REGEX.findAll(c).count()
        val sPolite = POLITE_PREFIX_REGEX.findAll(s).count()

        if (cPolite >= 1) {
            // Same 75% rule as for particles; each match of the prefix regex, together with its
            // trailing separators, counts once.
            val trimmed = sPolite == 0 || ((cPolite - sPolite).toDouble() / cPolite >= 0.75)
            outList.add(FeatureObservation(StyleFeatureKey.TRIM_POLITE_PREFIX, if (trimmed) 1.0 else 0.0))
        } else if (activeFeatures.contains(StyleFeatureKey.TRIM_POLITE_PREFIX) && sPolite >= 1) {
            // 草稿无礼貌前缀，但发送时加了：记一次重叠观测
            outList.add(FeatureObservation(StyleFeatureKey.TRIM_POLITE_PREFIX, 0.0, isReverseEscape = true))
        }

        // 7. 长度压缩；短草稿被明显扩写时记重叠观测
        val cTotal = effectiveCharCount(c)
        val sTotal = effectiveCharCount(s)

        // Drafts under 18 non-whitespace code points are too short for a compression ratio and
        // fall through to the expansion check.
        if (cTotal >= 18) {
            // Draft 20 and sent 10 give 0.5; sent 40 gives 2.0, which is clamped to 1.5. The raw
            // sent length travels along as secondaryValue.
            val compressionRatio = (sTotal.toDouble() / cTotal).coerceIn(0.1, 1.5)
            outList.add(
                FeatureObservation(
                    key = StyleFeatureKey.COMPRESS_LENGTH,
                    targetValue = compressionRatio,
                    secondaryValue = sTotal.toDouble()
                )
            )
        } else if (activeFeatures.contains(StyleFeatureKey.COMPRESS_LENGTH) && cTotal >= 6 && sTotal >= 28) {
            // 短草稿被扩写到至少 1.4 倍长度：记一次重叠观测
            if (sTotal >= cTotal * 1.4) {
                // Draft 10 and sent 30 give 3.0, which is clamped to 1.25, keeping the reverse
                // observation in a narrow band above 1.0.
                val expandRatio = (sTotal.toDouble() / cTotal).coerceIn(1.0, 1.25)
                outList.add(
                    FeatureObservation(
                        key = StyleFeatureKey.COMPRESS_LENGTH,
                        targetValue = expandRatio,
                        secondaryValue = sTotal.toDouble(),
                        isReverseEscape = true
                    )
                )
            }
        }

        return outList
    }

    /**
     * 按 Unicode 码点统计非空白字符数。
     */
    fun effectiveCharCount(text: String): Int {
        var count = 0
        var i = 0
        while (i < text.length) {
            // codePointAt and charCount step over surrogate pairs, so "a 😀" counts 2, not 3.
            val cp = text.codePointAt(i)
            if (!Character.isWhitespace(cp)) {
                count++
            }
            i += Character.charCount(cp)
        }
        return count
    }

    /**
     * 统计方括号表情标签（如 [微笑]）与 emoji 码点的总数。
     */
    fun countEmojisAndTags(text: String): Int {
        // Bracket tags are counted first; their CJK or ASCII inner characters fall outside the
        // emoji ranges, so nothing is counted twice.
        var count = BRACKET_EMOJI_REGEX.findAll(text).count()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isEmojiCodePoint(cp)) {
                count++
            }
            i += Character.charCount(cp)
        }
        return count
    }

    /**
     * Each code point is tested on its own, so a joined emoji sequence counts once per member code
     * point that lies in these ranges.
     */
    private fun isEmojiCodePoint(cp: Int): Boolean =
        (cp in 0x1F300..0x1FAFF) || // Miscellaneous symbols & pictographs through extended pictographs
        (cp in 0x2600..0x27BF)      // Misc symbols & dingbats

    /**
     * Matches a final "." or "。" not preceded by "." or "…", so "好的。" matches but "好的..." and
     * "好的…。" do not.
     */
    private val TRAILING_SINGLE_PERIOD_REGEX = Regex("(?<![.…])([.。])$")
    private val TRAILING_END_PUNCT_REGEX = Regex("[。.!！?？~～…]+$")
    private val EXCL_TILDE_REGEX = Regex("[!！~～]")

    /**
     * Matches a bracketed tag of 1 to 6 CJK, Latin, digit or underscore chars, such as "[微笑]";
     * "[]" and longer names are not counted.
     */
    private val BRACKET_EMOJI_REGEX = Regex("\\[[\\u4e00-\\u9fa5A-Za-z0-9_]{1,6}]")
    
    /**
     * The negative lookahead keeps "你们" out, so only singular address is counted.
     */
    private val PLAIN_NI_REGEX = Regex("你(?!们)")

    /**
     * A particle counts only before punctuation, whitespace or end of text, so "哈哈哈" counts 1, for
     * its last char.
     */
    private val MODAL_PARTICLE_REGEX = Regex("[哈呢呀啦喔](?=[，,。.!！?？~～\\s]|$)")

    private val POLITE_PREFIX_REGEX = Regex("(?:不好意思|打扰一下|打扰了|麻烦您|麻烦你|烦请|实在抱歉)[，,、\\s]*")

}
