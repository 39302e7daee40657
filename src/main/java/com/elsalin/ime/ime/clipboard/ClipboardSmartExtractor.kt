/*
 * Scans clipboard text for actionable values (pickup codes, one-time codes, tracking numbers,
 * URLs, emails, Chinese mobile numbers and addresses) and wraps each in a SmartClipExtraction with
 * a short chip label. extractAll runs the detectors in a fixed order and keeps only the first
 * occurrence of each trimmed value. That order decides which kind a shared string gets and which
 * result extractPrimary returns. filterItems uses extractPrimary for the smart tab, and two
 * helpers format list previews and relative timestamps.
 */
package com.elsalin.ime.ime.clipboard

import com.elsalin.ime.data.ClipboardEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 剪贴板智能提取：验证码、取件码、快递单号、URL、邮箱、手机号、地址 */
object ClipboardSmartExtractor {

    private val OTP_KEYWORDS_REGEX =
        Regex("(验证码|校验码|动态码|确认码|授权码|安全码|verification|passcode|otp|auth\\s*code|login\\s*code)", RegexOption.IGNORE_CASE)

    private val PICKUP_KEYWORDS_REGEX =
        Regex("(取件码|提货码|取货码|菜鸟驿站|丰巢|妈妈驿站|兔喜|快宝|快递柜|丰巢柜|驿站|凭码|请凭)", RegexOption.IGNORE_CASE)

    /** 带 - 的取件码，优先级高于短数字 */
    private val HYPHENATED_PICKUP_REGEX =
        Regex("""(?<![A-Za-z0-9\-])([A-Za-z0-9]{1,4}(?:-[A-Za-z0-9]{1,6}){1,2})(?![A-Za-z0-9\-])""")

    /**
     * 显式标号后的取件码，允许前导字母
     */
    private val CABINET_PICKUP_REGEX =
        Regex("""(?:取件码|提货码|取货码|凭码|请凭)[:\：\s]*([A-Za-z]?\d{4,8}|\d{4,8})(?!\d)""")

    /** 4–8 位独立数字串 */
    private val OTP_CANDIDATE_REGEX = Regex("""(?<!\d)(\d{4,8})(?!\d)""")

    /** 快递单号（带承运商前缀的显式模式） */
    private val EXPLICIT_CARRIER_TRACKING_REGEX =
        Regex(
            """(?<![A-Za-z0-9])(SF\d{12,15}|JD[A-Z0-9]{11,15}|YT\d{13,15}|JT\d{13,15}|E[A-Z]\d{9}CN)(?![A-Za-z0-9])""",
            RegexOption.IGNORE_CASE,
        )

    private val CONTEXT_TRACKING_REGEX =
        Regex(
            """(?:快递单号|运单号|物流单号|单号|中通|韵达|申通|圆通|顺丰|京东快递|极兔|邮政)[:\：\s]*([A-Za-z0-9]{10,20})""",
        )

    private val URL_REGEX =
        Regex("""https?://[^\s<>"'，。！？；：）】\]]+""", RegexOption.IGNORE_CASE)

    private val EMAIL_REGEX = Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}""")

    private val CN_MOBILE_REGEX =
        Regex("""(?<!\d)(?:\+?86[-\s]?)?(1[3-9]\d[-\s]?\d{4}[-\s]?\d{4})(?!\d)""")

    private val ADDRESS_HINT_REGEX =
        Regex("(收货地址|收件地址|详细地址|寄件地址|地址[:：]|收件人|联系电话|手机[:：])")

    private val CN_ADDRESS_SEGMENT_REGEX =
        Regex("""((?:北京|上海|天津|重庆|[\u4e00-\u9fa5]{2,5}(?:省|自治区|特别行政区))?[\u4e00-\u9fa5]{2,7}(?:市|州|盟|区|县)[\u4e00-\u9fa50-9A-Za-z\-号弄幢栋单元室楼层路街巷道院村镇乡大厦广场中心苑园城湾]{4,45})""")

    private val WHITESPACE_REGEX = Regex("\\s+")

    /** 从剪贴板全文提取全部可操作字段 */
    fun extractAll(rawText: String): List<SmartClipExtraction> {
        val text = rawText.trim()
        if (text.isEmpty()) return emptyList()

        val out = mutableListOf<SmartClipExtraction>()
        // One set is shared by every kind, so a string first taken as a pickup code is never added
        // again as an OTP or tracking number.
        val seen = mutableSetOf<String>()

        fun addUnique(kind: SmartClipKind, value: String, chip: String) {
            val v = value.trim()
            if (v.isEmpty() || !seen.add(v)) return
            out.add(SmartClipExtraction(kind, v, chip))
        }

        // --- 取件码 ---
        if (PICKUP_KEYWORDS_REGEX.containsMatchIn(text)) {
            HYPHENATED_PICKUP_REGEX.findAll(text).forEach { m ->
                val v = m.groupValues[1]
                // A hyphenated date such as 2024-5-1 also fits the hyphenated pickup pattern, so
                // it is rejected here.
                val looksLikeDate = Regex("""^20\d{2}-\d{1,2}-\d{1,2}$""").matches(v)
                if (v.any { it.isDigit() } && !looksLikeDate) {
                    addUnique(SmartClipKind.PICKUP_CODE, v, "📦 取件码 $v")
                }
            }
            CABINET_PICKUP_REGEX.findAll(text).forEach { m ->
                val v = m.groupValues[1]
                if (v.isNotBlank()) addUnique(SmartClipKind.PICKUP_CODE, v, "📦 取件码 $v")
            }
            // Bare digits are a fallback only when no hyphenated or labelled code was found.
            // Four-digit years 2020–2035 are skipped, so in "2024 驿站 8831" the code is 8831.
            if (out.none { it.kind == SmartClipKind.PICKUP_CODE }) {
                val digitsMatch = OTP_CANDIDATE_REGEX.findAll(text).map { it.groupValues[1] }
                    .firstOrNull { code ->
                        !(code.length == 4 && code.toIntOrNull()?.let { it in 2020..2035 } == true)
                    }
                if (digitsMatch != null) {
                    addUnique(SmartClipKind.PICKUP_CODE, digitsMatch, "📦 取件码 $digitsMatch")
                }
            }
        }

        // --- 验证码（仅命中数字串本身，如 4395）---
        if (OTP_KEYWORDS_REGEX.containsMatchIn(text)) {
            val digitsMatch = OTP_CANDIDATE_REGEX.findAll(text).map { it.groupValues[1] }
                .firstOrNull { code ->
                    when {
                        // The candidate must not be a year and must not already be in seen. If it
                        // were, addUnique would drop it silently, so filtering here lets the
                        // search move on to the next digit run.
                        code.length != 4 -> true
                        else -> {
                            val year = code.toIntOrNull()
                            year == null || year !in 2020..2035
                        }
                    } && code !in seen
                }
            if (digitsMatch != null) {
                addUnique(SmartClipKind.OTP_CODE, digitsMatch, "🔢 仅填 $digitsMatch")
            }
        }

        // --- 快递单号 ---
        EXPLICIT_CARRIER_TRACKING_REGEX.findAll(text).forEach { m ->
            val kind = SmartClipKind.TRACKING_NUMBER
            val v = m.groupValues[1].uppercase(Locale.US)
            // Long numbers are shortened for the chip, e.g. SF123456789012 (14 chars) becomes
            // "SF12345678…".
            val chip = "🚚 单号 ${if (v.length > 12) v.take(10) + "…" else v}"
            addUnique(kind, v, chip)
        }
        CONTEXT_TRACKING_REGEX.findAll(text).forEach { m ->
            val v = m.groupValues[1]
            // An 11-digit run starting with 1 is treated as a mobile number and left to the phone
            // detector.
            if (v.length == 11 && v.startsWith("1") && v.all { it.isDigit() }) return@forEach
            // Requires at least 8 digits, so mostly-letter runs after a carrier word are ignored.
            if (v.count { it.isDigit() } < 8) return@forEach
            val kind = SmartClipKind.TRACKING_NUMBER
            val chip = "🚚 单号 ${if (v.length > 12) v.take(10) + "…" else v}"
            addUnique(kind, v, chip)
        }

        // --- URL / 邮箱 / 手机号 / 地址 ---
        URL_REGEX.findAll(text).forEach { m ->
            val raw = m.value.trimEnd('.', ',', ';', ')', ']', '，', '。', '！', '？', '；', '：', '）', '】')
            if (raw.length < 10) return@forEach
            // The chip shows only the host part; anything over 16 chars becomes the first 15 plus
            // an ellipsis.
            var chip = raw.removePrefix("https://").removePrefix("http://").substringBefore('/')
            if (chip.length > 16) chip = chip.take(15) + "…"
            addUnique(SmartClipKind.URL, raw, "🔗 $chip")
        }

        EMAIL_REGEX.findAll(text).forEach { m ->
            val v = m.value
            val chip = if (v.length > 18) v.take(17) + "…" else v
            addUnique(SmartClipKind.EMAIL, v, "✉️ $chip")
        }

        CN_MOBILE_REGEX.findAll(text).forEach { m ->
            val v = m.groupValues.getOrNull(1)?.filter { it.isDigit() } ?: ""
            if (v.length == 11) {
                addUnique(SmartClipKind.PHONE, v, "📱 $v")
            }
        }

        val hasPhone = out.any { it.kind == SmartClipKind.PHONE }
        // An address is searched only when a phone was found or an address label appears. Only the
        // first segment counts, and it must be at least 8 chars and not the whole text.
        if (hasPhone || ADDRESS_HINT_REGEX.containsMatchIn(text)) {
            CN_ADDRESS_SEGMENT_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()
                ?.takeIf { it.length in 8..text.length && it != text }
                ?.let { addUnique(SmartClipKind.ADDRESS, it, "📍 ${if (it.length > 12) it.take(11) + "…" else it}") }
        }

        return out
    }

    /** 返回首条提取 */
    fun extractPrimary(rawText: String): SmartClipExtraction? = extractAll(rawText).firstOrNull()

    fun filterItems(items: List<ClipboardEntry>, tab: ClipboardFilterTab): List<ClipboardEntry> =
        when (tab) {
            ClipboardFilterTab.ALL -> items
            ClipboardFilterTab.PINNED -> items.filter { it.isPinned }
            // Runs the full extraction for every entry on each call.
            ClipboardFilterTab.SMART -> items.filter { extractPrimary(it.text) != null }
        }

    /** 列表单行预览（约 12 字） */
    fun formatSingleLinePreview(text: String, maxChars: Int = 12): String {
        val clean = text.trim().replace(WHITESPACE_REGEX, " ")
        if (clean.length <= maxChars) return clean
        // maxChars is clamped to 1, so a zero or negative limit still keeps one char.
        return clean.take(maxChars.coerceAtLeast(1)).trimEnd() + "…"
    }

    fun formatRelativeTime(timestampMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        // Future timestamps clamp to zero and read as 刚刚.
        val diffSec = ((nowMs - timestampMs).coerceAtLeast(0L)) / 1000
        return when {
            diffSec < 45 -> "刚刚"
            // From 45 to 59 seconds this still shows 1 minute.
            diffSec < 3600 -> "${(diffSec / 60).coerceAtLeast(1)}分钟前"
            diffSec < 86_400 -> "${diffSec / 3600}小时前"
            // Anything 24–48 hours old reads 昨天, regardless of the calendar day.
            diffSec < 172_800 -> "昨天"
            else -> SimpleDateFormat("MM-dd", Locale.US).format(Date(timestampMs))
        }
    }
}
