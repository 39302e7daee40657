/*
 * Finds personal data and secrets in text and replaces each hit with a numbered placeholder. It
 * uses regular expressions, checksum validators and, when a Context is given on API 29 or later,
 * the platform text classifier. collectCandidates gathers possibly overlapping spans, each with a
 * priority. resolveNonOverlappingMatches keeps a non-overlapping subset, and redactText splices
 * placeholders into the text and records the placeholder-to-original map in a RedactionSession.
 * redactMessages, redactRelationNote and containsHighRiskCredentials all go through the same
 * candidate-then-resolve pipeline. The object holds only immutable patterns and tables, so calls
 * share no mutable state.
 */
package com.elsalin.ime.privacy

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLinks

import com.elsalin.ime.bubble.RawScreenTextNode

/**
 * 高防护本地脱敏器。
 */
object LocalPiiRedactor {
    /**
     * Weights for the first 17 digits of an 18-digit ID number; isValidCnIdCard18 multiplies digit
     * i by weight i and sums the products.
     */
    private val ID_CARD_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    /**
     * Indexed by the weighted sum modulo 11, giving the expected 18th character. For example, a
     * sum of 11 gives index 0 and so '1'.
     */
    private val ID_CARD_CHECK_CHARS = charArrayOf('1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2')
    /**
     * Two-digit prefixes that isValidCnIdCard18 accepts as the first two characters; any other
     * prefix rejects the number before the checksum is computed.
     */
    private val VALID_PROVINCE_CODES = setOf(
        11, 12, 13, 14, 15,
        21, 22, 23,
        31, 32, 33, 34, 35, 36, 37,
        41, 42, 43, 44, 45, 46,
        50, 51, 52, 53, 54,
        61, 62, 63, 64, 65,
        71, 81, 82, 91
    )

    /**
     * Each pattern is a fixed prefix followed by a minimum run of token characters, bounded by \b
     * so the prefix is not matched inside a longer word; every hit becomes an API_KEY candidate
     * with the top priority 100.
     */
    private val API_KEY_PATTERNS = listOf(
        Regex("\\bsk-(?:proj-|ant-)?[A-Za-z0-9_-]{16,}\\b"),
        Regex("\\bAIza[0-9A-Za-z_-]{35}\\b"),
        Regex("\\bAKIA[0-9A-Z]{16}\\b"),
        Regex("\\bLTAI[A-Za-z0-9]{12,24}\\b"),
        Regex("\\bAKID[A-Za-z0-9]{13,32}\\b"),
        Regex("\\bgh[pousr]_[A-Za-z0-9_]{20,}\\b"),
        Regex("\\bxox[baprs]-[0-9A-Za-z-]{10,}\\b"),
        Regex("\\beyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\b"),
        Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]{16,}\\b")
    )

    /**
     * Group 1 captures only the value after a label and a separator (colon, equals, 是 or 为): 4 to
     * 64 characters, stopping at whitespace or common punctuation. The label itself therefore
     * stays in the output.
     */
    private val PASSWORD_CONTEXT_REGEX = Regex(
        "(?i)(?:密码|口令|登录密码|支付密码|交易密码|password|passwd|pwd|secret|api[_-]?key|access[_-]?token|private[_-]?key)\\s*(?:[:：=]|是|为)\\s*([^\\s,，。；;！!？?、\\n\\r]{4,64})"
    )
    /**
     * Used only as a per-line gate: when a line contains one of these words, every standalone 4 to
     * 8 digit run on that line becomes an OTP candidate.
     */
    private val OTP_CONTEXT_KEYWORD_REGEX =
        Regex("(?i)(验证码|校验码|动态码|确认码|安全码|随机码|提货码|verification|verify|otp|passcode|security\\s*code|auth\\s*code)")
    private val OTP_INLINE_REGEX = Regex(
        "(?i)(?:验证码|校验码|动态码|确认码|安全码|随机码|verification\\s*code|otp|passcode)\\s*(?:[:：是为]|为)?\\s*([0-9]{4,8})(?!\\d)"
    )
    /**
     * The digit lookarounds keep a longer number from yielding a 4 to 8 digit slice of itself;
     * 123456789 produces no match.
     */
    private val FOUR_TO_EIGHT_DIGITS_REGEX = Regex("(?<!\\d)([0-9]{4,8})(?!\\d)")
    private val PICKUP_CONTEXT_KEYWORD_REGEX =
        Regex("(取件|取货|提货|驿站|丰巢|快递|包裹|菜鸟|柜|货架)")
    /**
     * Matches codes such as A1-2-3456: up to 4 alphanumerics, then two digit groups joined by
     * ASCII or dash characters, with optional spaces around each dash.
     */
    private val PICKUP_HYPHEN_CODE_REGEX =
        Regex("(?<![A-Za-z0-9])([A-Za-z0-9]{1,4}\\s*[-—–]\\s*\\d{1,4}\\s*[-—–]\\s*\\d{2,6})(?!\\d)")
    private val PICKUP_LABELED_REGEX = Regex(
        "(?:取件码|提货码|取货码)\\s*(?:[:：是为])?\\s*([A-Za-z0-9-]{4,14})"
    )
    private val CN_ID_CARD_18_REGEX = Regex("(?<!\\d)([1-9]\\d{5}(?:19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx])(?!\\d)")
    /**
     * Accepts 13 to 19 digits with at most one space or hyphen between digits; isValidLuhnBankCard
     * strips the separators before checking.
     */
    private val BANK_CARD_CANDIDATE_REGEX = Regex("(?<!\\d)(\\d(?:[ -]?\\d){12,18})(?!\\d)")
    /**
     * Optional +86 prefix, then an 11-digit mobile number starting 13 to 19, optionally split
     * 3-4-4 by spaces or hyphens.
     */
    private val CN_MOBILE_PHONE_REGEX = Regex("(?<!\\d)((?:\\+?86[- ]?)?1[3-9]\\d[- ]?\\d{4}[- ]?\\d{4})(?!\\d)")
    private val CN_LANDLINE_PHONE_REGEX = Regex("(?<!\\d)(0\\d{2,3}-\\d{7,8})(?!\\d)")
    private val EMAIL_REGEX = Regex("(?<![A-Za-z0-9._%+-])([A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,})(?![A-Za-z0-9._%+-])")
    /**
     * Province and city parts are optional, but a district, county or banner suffix is required,
     * followed by 4 to 42 detail characters.
     */
    private val CN_STRUCTURED_ADDRESS_REGEX = Regex(
        "(?:[\\u4e00-\\u9fa5]{2,7}(?:省|自治区|特别行政区))?" +
            "(?:[\\u4e00-\\u9fa5]{2,7}(?:市|自治州|地区|盟))?" +
            "(?:[\\u4e00-\\u9fa5]{2,7}(?:区|县|旗))" +
            "(?:[\\u4e00-\\u9fa5A-Za-z0-9\\-—#号楼栋单元室层座弄巷路街大道胡同院小区大厦广场中心园]{4,42})"
    )
    /**
     * Needs a road, street or lane name, a 1 to 5 digit number and 号; building detail after that
     * is optional.
     */
    private val CN_STREET_BUILDING_ADDRESS_REGEX = Regex(
        "[\\u4e00-\\u9fa5]{2,12}(?:路|街|大道|胡同|弄|巷)\\s*\\d{1,5}\\s*号" +
            "(?:[\\u4e00-\\u9fa5A-Za-z0-9\\-—#号楼栋单元室层座小区大厦广场中心园]{2,32})?"
    )

    /**
     * Builds the session from rawText, with placeholders per distinct category and trimmed value.
     * sourceNodes are scanned only to flag high-risk content and collect the screen bounds of
     * visible nodes that hold any match; their text is not rewritten.
     */
    fun redactText(
        rawText: String,
        context: Context? = null,
        sourceNodes: List<RawScreenTextNode> = emptyList()
    ): RedactionSession {
        // Blank text still goes through the pipeline when nodes are present, so node bounds and
        // the high-risk flag can still be produced.
        if (rawText.isBlank() && sourceNodes.isEmpty()) {
            return RedactionSession.EMPTY.copy(redactedText = rawText)
        }

        // Matches come back sorted by start and non-overlapping, which the cursor-based splice
        // below relies on.
        val direct = resolveNonOverlappingMatches(collectCandidates(rawText, context))
        val counters = mutableMapOf<PiiCategory, Int>()
        val tokenMap = mutableMapOf<String, Pair<PiiCategory, String>>()
        val tokenByEntity = mutableMapOf<Pair<PiiCategory, String>, String>()
        // cursor is the end (exclusive) of the last copied or replaced span in rawText.
        val redacted = StringBuilder(rawText.length)
        var cursor = 0
        var hasSensitive = false
        var redactionCount = 0

        direct.forEach { match ->
            if (match.startIndex > cursor) {
                redacted.append(rawText, cursor, match.startIndex)
            }
            // Keying on the trimmed value gives repeated occurrences one shared token: the same
            // phone twice becomes [prefix_1] both times, and a second distinct phone becomes
            // [prefix_2].
            val entityKey = match.category to match.originalText.trim()
            val token = tokenByEntity.getOrPut(entityKey) {
                // Numbering is per category and starts at 1.
                val nextIndex = (counters[match.category] ?: 0) + 1
                counters[match.category] = nextIndex
                "[${match.category.placeholderPrefix}_$nextIndex]"
            }
            // The map keeps the untrimmed text of the latest occurrence for a shared token.
            tokenMap[token] = match.category to match.originalText
            // Any non-restorable category marks the session as holding high-risk credentials.
            if (!match.category.restorable) {
                hasSensitive = true
            }
            redacted.append(token)
            cursor = match.endIndex
            redactionCount += 1
        }
        // Copies the tail after the last match, or the whole text when nothing matched.
        if (cursor < rawText.length) {
            redacted.append(rawText, cursor, rawText.length)
        }

        val redactedBounds = mutableListOf<IntArray>()
        sourceNodes.forEach { node ->
            if (!node.isVisibleToUser || node.text.isBlank()) return@forEach
            // Node text is scanned without a Context, so the classifier never runs for nodes.
            val nodeMatches = resolveNonOverlappingMatches(collectCandidates(node.text, context = null))
            if (nodeMatches.isEmpty()) return@forEach
            // Sensitivity is flagged even when the node's bounds are later skipped as empty.
            if (nodeMatches.any { !it.category.restorable }) hasSensitive = true
            // Only boxes with positive width and height are recorded, as left, top, right, bottom.
            if (node.boundsRight > node.boundsLeft && node.boundsBottom > node.boundsTop) {
                redactedBounds.add(
                    intArrayOf(
                        node.boundsLeft,
                        node.boundsTop,
                        node.boundsRight,
                        node.boundsBottom
                    )
                )
            }
        }

        return RedactionSession(
            redactedText = redacted.toString(),
            placeholderToOriginal = tokenMap,
            hasHighRiskCredentials = hasSensitive,
            redactionCount = redactionCount,
            redactedNodeBounds = redactedBounds
        )
    }

    /**
     * 多条消息统一脱敏：把多条消息拼接送入 redactText（NER 推理仅调用 1 次），
     * 然后按分隔符把脱敏文本拆回每条消息。
     */
    fun redactMessages(
        messages: List<String>,
        context: Context? = null,
        sourceNodes: List<RawScreenTextNode> = emptyList()
    ): Pair<List<String>, RedactionSession> {
        if (messages.isEmpty()) {
            return emptyList<String>() to redactText("", context, sourceNodes)
        }
        // The NUL-bearing separator is joined in and split on afterwards. The per-message results
        // line up only while no placeholder replaces text that spans a separator.
        val separator = "\n\u0000\n"
        val joined = messages.joinToString(separator)
        var session = redactText(joined, context, sourceNodes)
        // A mismatched piece count means a match crossed a separator; rerunning without a Context
        // drops classifier spans and keeps only regex candidates.
        if (session.redactedText.split(separator).size != messages.size) {
            session = redactText(joined, null, sourceNodes)
        }
        // 命中 PII 时才拆分脱敏文本；未命中则直接复用原文
        val perMessage = if (session.redactionCount <= 0) {
            messages
        } else {
            // If pieces are still missing, messages past the last piece keep their original text.
            val rejoined = session.redactedText.split(separator)
            messages.mapIndexed { i, orig ->
                if (i < rejoined.size) rejoined[i] else orig
            }
        }
        return perMessage to session
    }

    /**
     * 资料备注脱敏：控制字符/尖括号清理并空白归一后跑 [redactText] 高防护管线
     * （命中的证件号/账号/联系方式替换为占位符），再按码点安全截断至 maxCodePoints。
     */
    fun redactRelationNote(rawNote: String, maxCodePoints: Int = 40): String {
        // Tabs and line breaks become spaces, angle brackets are removed, and whitespace runs
        // collapse before redaction.
        val cleaned = rawNote
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("[<>]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (cleaned.isEmpty()) return ""
        // Runs without a Context or nodes, so only regex and checksum candidates apply.
        val session = redactText(cleaned)
        val redacted = session.redactedText.trim()
        // A zero or negative limit is raised to 1.
        val max = maxCodePoints.coerceAtLeast(1)
        // Counting and cutting by code points keeps surrogate pairs whole. With the default of 40,
        // a 45-code-point result is cut after its 40th code point and then trimmed.
        return if (redacted.codePointCount(0, redacted.length) <= max) redacted
        else redacted.substring(0, redacted.offsetByCodePoints(0, max)).trim()
    }

    fun containsHighRiskCredentials(text: String, context: Context? = null): Boolean {
        if (text.isBlank()) return false
        // Uses the same pipeline as redactText. The result is true only if a surviving match,
        // after overlap resolution, is in a non-restorable category.
        val matches = resolveNonOverlappingMatches(collectCandidates(text, context))
        if (matches.isEmpty()) return false
        return matches.any { !it.category.restorable }
    }

    /**
     * Checks length, the prefix table, date ranges and the weighted checksum. A lowercase x as the
     * check character is accepted through uppercaseChar.
     */
    fun isValidCnIdCard18(raw: String): Boolean {
        val id = raw.trim()
        if (id.length != 18) return false
        val provinceHeader = id.substring(0, 2).toIntOrNull() ?: return false
        if (provinceHeader !in VALID_PROVINCE_CODES) return false
        val year = id.substring(6, 10).toIntOrNull() ?: return false
        val month = id.substring(10, 12).toIntOrNull() ?: return false
        val day = id.substring(12, 14).toIntOrNull() ?: return false
        // Day is checked only against 1 to 31 regardless of month.
        if (year !in 1900..2099 || month !in 1..12 || day !in 1..31) return false

        var sum = 0
        for (i in 0 until 17) {
            val ch = id[i]
            // Any non-digit among the first 17 characters rejects the number.
            if (!ch.isDigit()) return false
            sum += (ch.code - '0'.code) * ID_CARD_WEIGHTS[i]
        }
        val expected = ID_CARD_CHECK_CHARS[sum % 11]
        return id[17].uppercaseChar() == expected
    }

    /**
     * Strips separators, then applies range and pattern filters before the Luhn sum.
     */
    fun isValidLuhnBankCard(raw: String): Boolean {
        val digits = raw.filter { it.isDigit() }
        if (digits.length !in 13..19) return false
        // Only numbers whose first digit is 3 to 6 are considered.
        if (digits.first() !in '3'..'6') return false
        // Runs of one repeated digit are rejected even if they pass Luhn.
        if (digits.all { it == digits.first() }) return false
        // 排除 13 位 16/17/18 开头的序列，以及本身是合法 18 位身份证号的序列
        if (digits.length == 13 && (digits.startsWith("16") || digits.startsWith("17") || digits.startsWith("18"))) return false
        if (digits.length == 18 && isValidCnIdCard18(digits)) return false

        var sum = 0
        var doubleDigit = false
        // Walks from the rightmost digit and doubles every second one. A doubled 7 is 14, which
        // counts as 14 - 9 = 5.
        for (i in digits.length - 1 downTo 0) {
            var value = digits[i].code - '0'.code
            if (doubleDigit) {
                value *= 2
                if (value > 9) value -= 9
            }
            sum += value
            doubleDigit = !doubleDigit
        }
        // Passes when the total is a non-zero multiple of 10.
        return sum > 0 && sum % 10 == 0
    }

    /**
     * Returns raw, possibly overlapping spans with exclusive end indices and a priority each;
     * overlaps are settled in resolveNonOverlappingMatches.
     */
    private fun collectCandidates(text: String, context: Context?): List<CandidateMatch> {
        if (text.isEmpty()) return emptyList()
        val candidates = mutableListOf<CandidateMatch>()

        API_KEY_PATTERNS.forEach { pattern ->
            pattern.findAll(text).forEach { m ->
                candidates.add(
                    CandidateMatch(
                        category = PiiCategory.API_KEY,
                        startIndex = m.range.first,
                        endIndex = m.range.last + 1,
                        originalText = m.value,
                        priority = 100
                    )
                )
            }
        }

        PASSWORD_CONTEXT_REGEX.findAll(text).forEach { m ->
            val g = m.groups[1] ?: return@forEach
            // A value starting with [ is skipped so that placeholders already in the text are not
            // replaced again.
            if (g.value.isBlank() || g.value.startsWith("[")) return@forEach
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.PASSWORD_SECRET,
                    startIndex = g.range.first,
                    endIndex = g.range.last + 1,
                    originalText = g.value,
                    priority = 95
                )
            )
        }

        // The regex pre-filters date shape; isValidCnIdCard18 adds the prefix table and checksum.
        CN_ID_CARD_18_REGEX.findAll(text).forEach { m ->
            val v = m.value
            if (!isValidCnIdCard18(v)) return@forEach
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.ID_CARD,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = v,
                    priority = 90
                )
            )
        }

        BANK_CARD_CANDIDATE_REGEX.findAll(text).forEach { m ->
            val v = m.value
            if (!isValidLuhnBankCard(v)) return@forEach
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.BANK_CARD,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = v,
                    priority = 85
                )
            )
        }

        // Only the digit group is replaced, so the label stays readable.
        OTP_INLINE_REGEX.findAll(text).forEach { m ->
            val code = m.groups[1] ?: return@forEach
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.OTP_CODE,
                    startIndex = code.range.first,
                    endIndex = code.range.last + 1,
                    originalText = code.value,
                    priority = 80
                )
            )
        }

        // Lines are scanned separately so the keyword gates apply to one line at a time. lineStart
        // converts line offsets back to text offsets; in "ab\n验证码 1234" the second line starts at
        // 3.
        var lineStart = 0
        text.split('\n').forEach { line ->
            val lineEndExclusive = lineStart + line.length
            if (OTP_CONTEXT_KEYWORD_REGEX.containsMatchIn(line)) {
                FOUR_TO_EIGHT_DIGITS_REGEX.findAll(line).forEach { m ->
                    val value = m.value
                    val parsed = value.toIntOrNull()
                    // A 4-digit value in 1990..2035 on an OTP line is treated as a year and left
                    // alone.
                    val likelyYear = value.length == 4 && parsed != null && parsed in 1990..2035
                    if (!likelyYear) {
                        candidates.add(
                            CandidateMatch(
                                category = PiiCategory.OTP_CODE,
                                startIndex = lineStart + m.range.first,
                                endIndex = lineStart + m.range.last + 1,
                                originalText = value,
                                priority = 78
                            )
                        )
                    }
                }
            }
            if (PICKUP_CONTEXT_KEYWORD_REGEX.containsMatchIn(line)) {
                PICKUP_HYPHEN_CODE_REGEX.findAll(line).forEach { m ->
                    val code = m.groups[1]
                    val range = code?.range ?: m.range
                    val value = code?.value ?: m.value
                    candidates.add(
                        CandidateMatch(
                            category = PiiCategory.PICKUP_CODE,
                            startIndex = lineStart + range.first,
                            endIndex = lineStart + range.last + 1,
                            originalText = value,
                            priority = 75
                        )
                    )
                }
            }
            // Adds 1 for the newline removed by split.
            lineStart = lineEndExclusive + 1
        }

        // Priority 76 lets a labeled pickup code win over a hyphen-style match (75) on the same
        // span.
        PICKUP_LABELED_REGEX.findAll(text).forEach { m ->
            val code = m.groups[1] ?: return@forEach
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.PICKUP_CODE,
                    startIndex = code.range.first,
                    endIndex = code.range.last + 1,
                    originalText = code.value,
                    priority = 76
                )
            )
        }

        // Phone, email and address patterns carry descending priorities 70 to 58, so
        // higher-priority candidates win any overlap with them.
        CN_MOBILE_PHONE_REGEX.findAll(text).forEach { m ->
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.PHONE,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = m.value,
                    priority = 70
                )
            )
        }
        CN_LANDLINE_PHONE_REGEX.findAll(text).forEach { m ->
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.PHONE,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = m.value,
                    priority = 68
                )
            )
        }

        EMAIL_REGEX.findAll(text).forEach { m ->
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.EMAIL,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = m.value,
                    priority = 65
                )
            )
        }

        CN_STRUCTURED_ADDRESS_REGEX.findAll(text).forEach { m ->
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.ADDRESS,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = m.value,
                    priority = 60
                )
            )
        }
        CN_STREET_BUILDING_ADDRESS_REGEX.findAll(text).forEach { m ->
            candidates.add(
                CandidateMatch(
                    category = PiiCategory.ADDRESS,
                    startIndex = m.range.first,
                    endIndex = m.range.last + 1,
                    originalText = m.value,
                    priority = 58
                )
            )
        }

        // 仅在有 Context 且文本不超长时走端侧分类器补召回（API < 29 跳过）。
        if (context != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            text.length <= 4000
        ) {
            // Any classifier error is swallowed; the regex candidates gathered so far are still
            // returned.
            runCatching {
                val tcm = context.getSystemService(TextClassificationManager::class.java)
                val classifier = tcm?.textClassifier
                if (classifier != null && !classifier.isDestroyed) {
                    val entityConfig = TextClassifier.EntityConfig.Builder()
                        .setIncludedTypes(listOf("address", "phone", "email"))
                        .build()
                    val request = TextLinks.Request.Builder(text)
                        .setEntityConfig(entityConfig)
                        .build()
                    val result = classifier.generateLinks(request)
                    result.links.forEach { link ->
                        val start = link.start.coerceIn(0, text.length)
                        val end = link.end.coerceIn(start, text.length)
                        if (end <= start) return@forEach
                        val value = text.substring(start, end)
                        // Thresholds are tested in the order address, phone, email, and the first
                        // one met wins. A link scoring 0.72 for address and 0.9 for phone becomes
                        // ADDRESS.
                        val category = when {
                            link.getConfidenceScore("address") >= 0.70f -> PiiCategory.ADDRESS
                            link.getConfidenceScore("phone") >= 0.75f -> PiiCategory.PHONE
                            link.getConfidenceScore("email") >= 0.75f -> PiiCategory.EMAIL
                            else -> null
                        } ?: return@forEach
                        // Priority 50 is the lowest, so classifier spans survive only where no
                        // regex candidate overlaps them.
                        candidates.add(
                            CandidateMatch(
                                category = category,
                                startIndex = start,
                                endIndex = end,
                                originalText = value,
                                priority = 50
                            )
                        )
                    }
                }
            }.onFailure { /* 本地 NER 兜底，不视作致命错误 */ }
        }

        return candidates
    }

    /**
     * Greedy selection: the highest priority first, then the longest span, then the earliest
     * start. Each candidate is kept unless it is empty or overlaps a kept one. For example, a
     * phone (70) overlapping an OTP span (78) is dropped.
     */
    private fun resolveNonOverlappingMatches(candidates: List<CandidateMatch>): List<CandidateMatch> {
        if (candidates.isEmpty()) return emptyList()
        val sorted = candidates.sortedWith(
            compareByDescending<CandidateMatch> { it.priority }
                .thenByDescending { (it.endIndex - it.startIndex) }
                .thenBy { it.startIndex }
        )
        val selected = mutableListOf<CandidateMatch>()
        for (candidate in sorted) {
            if (candidate.startIndex >= candidate.endIndex) continue
            // Half-open interval test: spans that only touch at a boundary do not overlap.
            if (selected.any { it.startIndex < candidate.endIndex && it.endIndex > candidate.startIndex }) {
                continue
            }
            selected.add(candidate)
        }
        // Re-sorted by start so callers can splice left to right.
        return selected.sortedBy { it.startIndex }
    }

    /**
     * endIndex is exclusive, taken from range.last + 1; priority only matters for overlap
     * resolution.
     */
    private data class CandidateMatch(
        val category: PiiCategory,
        val startIndex: Int,
        val endIndex: Int,
        val originalText: String,
        val priority: Int
    )
}
