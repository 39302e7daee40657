package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.bubble.RawScreenTextNode
import java.text.Normalizer
import java.util.Locale

/**
 * Anchor extraction for chat windows.
 *
 * Uses coordinate priors + status-bar noise rejection, then salted HMAC anchors:
 * - primary      — HMAC over app, topology, title and subtitle.
 * - title-only   — HMAC over app, topology and title; computed only when a subtitle was resolved.
 * - group mother — HMAC over app, group topology and title; computed for private chats.
 */
class ConversationAnchorExtractor(
    private val saltProvider: AnchorSaltProvider,
    private val clock: JevClock = JevSystemClock,
    val volatileCache: VolatileWindowAnchorCache = VolatileWindowAnchorCache(clock),
    val sessionPin: EditorSessionAnchorPin = EditorSessionAnchorPin(),
) {

    /** Clear session pin and volatile cache. */
    fun clearSessionPins() {
        sessionPin.clear()
        volatileCache.clear()
    }

    /**
     * @param inputSessionToken Negative disables pin read/write.
     * @param includeMaskedHint When false omits [AnchorResolution.Resolved.titleMaskedHint].
     */
    fun extractAnchor(
        nodes: List<RawScreenTextNode>,
        screenWidth: Int,
        screenHeight: Int,
        packageName: String,
        includeMaskedHint: Boolean = true,
        hintIsGroup: Boolean = false,
        hintGroupMemberCount: Int = 0,
        inputSessionToken: Int = -1,
    ): AnchorResolution {
        val appCode = CanonicalAppResolver.resolve(packageName)
        volatileCache.clearIfAppChanged(appCode)
        if (inputSessionToken >= 0) {
            sessionPin.getIfPinned(inputSessionToken, appCode)?.let { return it }
        }
        if (screenWidth <= 0 || screenHeight <= 0 || nodes.isEmpty()) {
            return AnchorResolution.EphemeralUnanchored(appCode)
        }

        val topHeaderLimitPx = (screenHeight * HEADER_TOP_RATIO).toInt().coerceAtLeast(260)
        val minHeaderBottomPx = (screenHeight * MIN_HEADER_BOTTOM_RATIO).toInt()
        val statusBarExclusionPx = (screenHeight * STATUS_BAR_ZONE_RATIO).toInt()

        val minHeaderRightPx = (screenWidth * 0.14f).toInt()
        val maxHeaderLeftPx = (screenWidth * 0.80f).toInt()
        val leftBadgeZonePx = (screenWidth * 0.18f).toInt()

        var hasTypingSignal = false
        var hasExternalBadgeSignal = false
        var hasGroupBadgeSignal = false
        var subtitleMemberCount = 0

        val candidates = ArrayList<CandidateLine>(12)

        for (n in nodes) {
            if (!n.isVisibleToUser || n.isPassword || n.isEditable) continue
            if (n.boundsTop > topHeaderLimitPx) continue
            if (n.boundsBottom <= n.boundsTop || n.boundsRight <= n.boundsLeft) continue
            if (n.boundsBottom <= minHeaderBottomPx) continue
            if (n.boundsRight <= minHeaderRightPx) continue
            if (n.boundsLeft >= maxHeaderLeftPx) continue

            val lines = n.text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.isEmpty()) continue

            val totalLines = lines.size
            val totalHeight = (n.boundsBottom - n.boundsTop).coerceAtLeast(1)

            lines.forEachIndexed { index, line ->
                val lineTop = n.boundsTop + (totalHeight * index / totalLines.toFloat()).toInt()
                val lineBottom = (n.boundsTop + (totalHeight * (index + 1) / totalLines.toFloat()).toInt())
                    .coerceAtLeast(lineTop + 1)

                if (lineTop <= statusBarExclusionPx && STATUS_BAR_NOISE_REGEX.matches(line)) return@forEachIndexed
                if (n.boundsLeft <= leftBadgeZonePx && LEFT_UNREAD_BADGE_REGEX.matches(line)) return@forEachIndexed

                val stripped = cleanInlineGlyphs(line)
                if (stripped.isEmpty()) return@forEachIndexed
                if (stripped.startsWith("@") && stripped.length in 2..20) {
                    hasExternalBadgeSignal = true
                }

                if (BADGE_ONLY_REGEX.matches(stripped)) {
                    if (EXTERNAL_BADGE_REGEX.matches(stripped)) hasExternalBadgeSignal = true
                    if (GROUP_BADGE_REGEX.matches(stripped)) hasGroupBadgeSignal = true
                    return@forEachIndexed
                }

                var scrubbed = stripped
                val suffix = INLINE_PLATFORM_BADGE_SUFFIX_REGEX.find(scrubbed)
                if (suffix != null) {
                    scrubbed = scrubbed.removeRange(suffix.range).trim()
                    hasExternalBadgeSignal = true
                }
                if (scrubbed.isEmpty()) return@forEachIndexed

                if (TRANSIENT_TYPING_REGEX.matches(scrubbed)) {
                    hasTypingSignal = true
                    return@forEachIndexed
                }

                if (SUBTITLE_STATUS_REGEX.matches(scrubbed)) {
                    val m = SUBTITLE_MEMBER_COUNT_REGEX.find(scrubbed)
                    if (m != null) {
                        val digits = m.groupValues[1].replace(",", "").toIntOrNull() ?: 0
                        if (digits > subtitleMemberCount) subtitleMemberCount = digits
                    }
                    return@forEachIndexed
                }

                candidates += CandidateLine(
                    text = scrubbed,
                    boundsTop = lineTop,
                    boundsBottom = lineBottom,
                    boundsLeft = n.boundsLeft,
                    boundsRight = n.boundsRight,
                )
            }
        }

        if (candidates.isEmpty()) {
            if (hasTypingSignal) {
                volatileCache.getIfValid(appCode)?.let { cached ->
                    if (inputSessionToken >= 0) sessionPin.pin(inputSessionToken, appCode, cached)
                    return cached.copy(hasExternalBadge = cached.hasExternalBadge || hasExternalBadgeSignal)
                }
            }
            return AnchorResolution.EphemeralUnanchored(appCode, hasExternalBadgeSignal)
        }

        val maxH = candidates.maxOf { it.height }.coerceAtLeast(1)
        val minTop = candidates.minOf { it.boundsTop }
        val yBand = (screenHeight * 0.12).coerceAtLeast(1.0)
        val scored = candidates.map { c ->
            val sizeScore = (c.height / maxH.toDouble()) * 2.0
            val topScore = -((c.boundsTop - minTop) / yBand) * 1.5
            val centerBias = if (c.boundsLeft.toDouble() in (screenWidth * 0.12)..(screenWidth * 0.65)) 0.5 else 0.0
            c to (sizeScore + topScore + centerBias)
        }.maxByOrNull { it.second }!!

        val titleCandidate = scored.first
        var titleText = titleCandidate.text
        var memberCount: Int? = null

        GROUP_COUNT_TAIL_REGEX.matchEntire(titleText)?.let { m ->
            val prefix = m.groupValues[1].trim()
            val count = m.groupValues[2].toIntOrNull() ?: 0
            if (prefix.isNotEmpty() && (count >= 3 || hintIsGroup || hasGroupBadgeSignal || subtitleMemberCount >= 2)) {
                if (count >= 2) {
                    memberCount = count
                    titleText = prefix
                }
            }
        }
        if (memberCount == null && subtitleMemberCount >= 2) memberCount = subtitleMemberCount
        else if (memberCount == null && hintGroupMemberCount >= 2) memberCount = hintGroupMemberCount

        val titleNorm = normalizeTitle(titleText)
            ?: return if (hasTypingSignal) {
                volatileCache.getIfValid(appCode) ?: AnchorResolution.EphemeralUnanchored(appCode, hasExternalBadgeSignal)
            } else {
                AnchorResolution.EphemeralUnanchored(appCode, hasExternalBadgeSignal)
            }

        val subtitleNorm = candidates
            .asSequence()
            .filter { it !== titleCandidate && it.boundsTop >= titleCandidate.boundsBottom - 8 }
            .sortedBy { it.boundsTop }
            .mapNotNull { normalizeTitle(it.text, maxCodePoints = 24) }
            .firstOrNull { sub ->
                sub.length in 2..24 &&
                    !sub.all { ch -> ch.isDigit() } &&
                    !TRANSIENT_TYPING_REGEX.matches(sub) &&
                    !SUBTITLE_STATUS_REGEX.matches(sub)
            }

        val topology = when {
            hintIsGroup || hasGroupBadgeSignal || (memberCount ?: 0) >= 3 || subtitleMemberCount >= 2 ->
                TopologyKind.GRP
            else -> TopologyKind.PRIV
        }

        val ambiguous = isAmbiguousGenericTitle(titleNorm)

        val salt = saltProvider.getOrCreateDeviceSalt()
        val active = SaltedAnchorHasher.buildAnchorInput(appCode, topology, titleNorm, subtitleNorm)
        val primary = SaltedAnchorHasher.hmacSha256Hex(salt, active)
        val titleOnly = if (!subtitleNorm.isNullOrBlank()) {
            val legacy = SaltedAnchorHasher.buildAnchorInput(appCode, topology, titleNorm, null)
            SaltedAnchorHasher.hmacSha256Hex(salt, legacy)
        } else {
            null
        }
        val groupMother = if (topology == TopologyKind.PRIV) {
            val g = SaltedAnchorHasher.buildAnchorInput(appCode, TopologyKind.GRP, titleNorm, null)
            SaltedAnchorHasher.hmacSha256Hex(salt, g)
        } else {
            null
        }
        val masked = if (includeMaskedHint) computeMaskedTitleHint(titleNorm) else null
        val out = AnchorResolution.Resolved(
            anchorHash = primary,
            secondaryGroupFallbackHash = groupMother,
            fallbackUnscopedHash = titleOnly,
            canonicalApp = appCode,
            topologyKind = topology,
            headerMemberCount = memberCount,
            hasExternalBadge = hasExternalBadgeSignal,
            maskedTitleHint = masked,
            isAmbiguousGeneric = ambiguous,
            fromPinOrCache = false,
        )

        // Ambiguous generic titles are never cached or pinned.
        if (!ambiguous) {
            volatileCache.put(appCode, out)
            if (inputSessionToken >= 0) sessionPin.pin(inputSessionToken, appCode, out)
        }
        return out
    }

    private data class CandidateLine(
        val text: String,
        val boundsTop: Int,
        val boundsBottom: Int,
        val boundsLeft: Int,
        val boundsRight: Int,
    ) {
        val height: Int get() = (boundsBottom - boundsTop).coerceAtLeast(1)
    }

    companion object {
        private const val HEADER_TOP_RATIO = 0.16f
        private const val MIN_HEADER_BOTTOM_RATIO = 0.042f
        private const val STATUS_BAR_ZONE_RATIO = 0.055f

        private val ZERO_WIDTH_REGEX = Regex("[\\u200B-\\u200F\\uFEFF]")
        private val PRIVATE_USE_ICON_REGEX = Regex("[\\uE000-\\uF8FF]")
        private val CONTROL_GLYPH_CODEPOINTS = setOf(
            0x1F442, 0x1F507, 0x1F508, 0x1F509, 0x1F50A, 0x1F512, 0x1F514, 0x1F515,
            0x1F4CC,
        )
        private val ACCESSIBILITY_AUDIO_TAG_REGEX = Regex("(?:\\[听筒]|\\[静音]|听筒模式|免打扰)")
        private val MULTI_SPACE_REGEX = Regex("\\s+")
        private val PURE_PUNCT_OR_SPACE_REGEX = Regex("^[\\s\\p{P}\\p{S}]+$")

        private val STATUS_BAR_NOISE_REGEX = Regex(
            "^(?:\\d{1,2}:\\d{2}(?:\\s*[AP]M)?|\\d{1,3}%|(?:5G|4G|3G|LTE|Wi-?Fi|VPN|HD|VoLTE|\\d+(?:\\.\\d+)?\\s*[KMG]B?/s)(?:\\s+\\d{1,3}%)?|中国(?:移动|联通|电信|广电))$",
            RegexOption.IGNORE_CASE,
        )

        private val LEFT_UNREAD_BADGE_REGEX = Regex("^(?:返回|消息|微信|QQ|飞书)?\\s*[(（]?\\d{1,3}\\+?[)）]?$")
        private val BADGE_ONLY_REGEX = Regex("^(@微信|@企业微信|外部|外部群|全员|部门|官方)$")
        private val EXTERNAL_BADGE_REGEX = Regex("^(@微信|@企业微信|外部|外部群)$")
        private val GROUP_BADGE_REGEX = Regex("^(外部群|全员|部门)$")
        private val INLINE_PLATFORM_BADGE_SUFFIX_REGEX = Regex("\\s*@(?:微信|企业微信)$")

        private val TRANSIENT_TYPING_REGEX = Regex(
            "^(?:对方)?正在(?:输入|说话|讲话|录音)中?(?:\\.{0,3}|…)?$|^.+is typing(?:\\.{0,3}|…)?$|^typing(?:\\.{0,3}|…)?$",
            RegexOption.IGNORE_CASE,
        )
        private val SUBTITLE_STATUS_REGEX = Regex(
            "^(?:在线|离线|刚刚在线|手机在线.*|电脑在线.*|WiFi在线|[45]G在线|\\d+\\s*(?:分钟|小时|天)前(?:在线|来过)|online|last seen.*|\\d[\\d,]*\\s*(?:人|位成员|人在线|members).*)$",
            RegexOption.IGNORE_CASE,
        )
        private val SUBTITLE_MEMBER_COUNT_REGEX = Regex("(\\d[\\d,]*)\\s*(?:人|位成员|members)", RegexOption.IGNORE_CASE)

        private val GROUP_COUNT_TAIL_REGEX = Regex("^(.*\\S)\\s*[(（](\\d{1,5})[)）]$")

        /** Low-information titles; anchors resolved for them are flagged ambiguous and not cached. */
        private val GENERIC_AMBIGUOUS_TITLES = setOf(
            "momo", "微信用户", "江湖人", "客服", "官方客服", "在线客服", "客服小助手",
            "人工客服", "文件传输助手", "群聊", "未命名", "未知联系人",
        )

        private val GENERIC_AMBIGUOUS_REGEX = Regex(
            "^(?:用户|手机用户|微信用户|momo|匿名用户)[\\s_-]*\\d{0,6}$",
            RegexOption.IGNORE_CASE,
        )

        fun isAmbiguousGenericTitle(normalizedTitle: String): Boolean {
            val t = normalizedTitle.trim().lowercase(Locale.ROOT)
            if (t in GENERIC_AMBIGUOUS_TITLES) return true
            return GENERIC_AMBIGUOUS_REGEX.matches(t)
        }

        fun cleanInlineGlyphs(raw: String): String {
            val sb = StringBuilder(raw.length)
            var index = 0
            while (index < raw.length) {
                val cp = raw.codePointAt(index)
                val step = Character.charCount(cp)
                val piece = raw.substring(index, index + step)
                if (cp !in CONTROL_GLYPH_CODEPOINTS) sb.append(piece)
                index += step
            }
            val noIcons = PRIVATE_USE_ICON_REGEX.replace(sb.toString(), "")
            val noAudioTags = ACCESSIBILITY_AUDIO_TAG_REGEX.replace(noIcons, "")
            val noInvisible = ZERO_WIDTH_REGEX.replace(noAudioTags, "")
            return MULTI_SPACE_REGEX.replace(noInvisible, " ").trim()
        }

        fun normalizeTitle(raw: String, maxCodePoints: Int = 64): String? {
            if (raw.isBlank()) return null
            val nfkc = Normalizer.normalize(raw, Normalizer.Form.NFKC)
            val compact = MULTI_SPACE_REGEX.replace(ZERO_WIDTH_REGEX.replace(nfkc, ""), " ").trim()
            if (compact.isEmpty()) return null
            if (PURE_PUNCT_OR_SPACE_REGEX.matches(compact)) return null
            if (compact.codePointCount(0, compact.length) <= maxCodePoints) return compact
            return compact.substring(0, compact.offsetByCodePoints(0, maxCodePoints)).trim().takeIf { it.isNotEmpty() }
        }

        fun computeMaskedTitleHint(normalizedTitle: String): String {
            val cpCount = normalizedTitle.codePointCount(0, normalizedTitle.length)
            if (cpCount <= 1) return "*"
            val first = normalizedTitle.substring(0, normalizedTitle.offsetByCodePoints(0, 1))
            if (cpCount == 2) return "$first*"
            val lastStart = normalizedTitle.offsetByCodePoints(normalizedTitle.length, -1)
            val last = normalizedTitle.substring(lastStart)
            return "$first*$last"
        }
    }
}
