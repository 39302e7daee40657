/*
 * Turns a short typed code into a list of candidates for the candidate bar, but only while the
 * resolved schema id is "flypy". `evaluate` is the entry point and dispatches on the exact code.
 * Date and time candidates come from `nowMillis` in `zoneId`, unless a custom date provider was
 * injected. Clipboard lookup reads a hanzi-to-codes map built by `loadReverseLookupFromDictLines`
 * and swapped in through `updateReverseLookupMap`. Toggle commands only read the injected state
 * providers and return `CommitAction.Command` values, leaving the actual state change to whoever
 * handles the action.
 */
package com.elsalin.core.ime.enhancer

import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.coordinator.DirectCommandType
import com.elsalin.core.ime.coordinator.EnhancedCandidate
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 指令直出引擎 — 处理以特定 3 字母组合码（如 "orq"）触发的命令，
 * 返回注入候选栏的 Shadow Candidate。
 *
 * 支持的指令：
 *  - `orq` (日期)        → 返回结构化日期列表（中文/ISO/周几/农历，当日视图另附明天/昨天）
 *  - `ouj` (时间)        → 返回结构化时间列表（HH:mm/HH时mm分ss秒/秒级时间戳）
 *  - `ofi` (剪贴板反查)   → 读取剪贴板中的汉字，逐字反查编码，点选复制编码
 *  - `oqm` (全码字开关)   → 读取当前全码字状态，提供切换入口
 *  - `ovy` (中英文标点切换) → 切换中英文标点模式
 *  - `ojf` (简繁切换)      → 切换简繁
 *  - `oai` (Jev 军师润色)  → 打开 Jev 军师润色
 *  - `odz` (单字模式)      → 切换单字模式
 *
 * 关键隔离约束：
 *  - 仅处理 flypy schema；其他 schema 不出候选
 *  - 引擎只读取注入的状态，不写回 UI 状态
 */
class DirectCommandEngine(
    private var reverseLookupMap: Map<String, List<String>> = emptyMap(),
    private val clipboardReader: () -> String = { "" },
    private val fullCodeEnabledStateProvider: () -> Boolean = { true },
    private val asciiPunctStateProvider: () -> Boolean = { false },
    private val simplificationStateProvider: () -> Boolean = { false },
    private val zoneId: ZoneId = ZoneId.of("Asia/Shanghai"),
    // schemaId / singleCharMode 的默认常量作保底 fallback；
    // 传入其他 provider 时优先于 runtime 绑定源。
    private val activeSchemaIdProvider: () -> String = DEFAULT_SCHEMA_ID_PROVIDER,
    private val singleCharModeStateProvider: () -> Boolean = DEFAULT_SINGLE_CHAR_PROVIDER,
    private val dateProvider: () -> LocalDate = DEFAULT_DATE_PROVIDER
) {
    // runtime 绑定源。为 null 时 provider 走构造时传入的默认常量。
    internal var boundSchemaIdProvider: (() -> String)? = null
    // Runtime sources that can be assigned after construction and are read on every call; null
    // means the constructor default is used instead.
    internal var boundSingleCharModeProvider: (() -> Boolean)? = null

    /**
     * 当前 schemaId —— 每次调用动态查询：显式注入 provider 优先，
     * 否则用 runtime 绑定源，runtime 源缺失或返回 null 时回落保底。
     */
    private fun currentSchemaId(): String =
        if (activeSchemaIdProvider !== DEFAULT_SCHEMA_ID_PROVIDER) {
            // The `!==` identity check against the shared default lambda means any explicitly
            // passed provider wins over the bound source, even one that also returns "flypy".
            activeSchemaIdProvider()
        } else {
            // The elvis only falls back when the bound field itself is null, because the bound
            // lambda's return type is a non-null String.
            boundSchemaIdProvider?.invoke() ?: activeSchemaIdProvider()
        }

    /**
     * 当前单字模式 —— 显式注入 provider 优先，否则用 runtime 绑定源，都没有时回落保底。
     */
    private fun currentSingleCharMode(): Boolean =
        if (singleCharModeStateProvider !== DEFAULT_SINGLE_CHAR_PROVIDER) {
            singleCharModeStateProvider()
        } else {
            // Same precedence as the schema id: explicit provider, then bound source, then the
            // default `false`.
            boundSingleCharModeProvider?.invoke() ?: singleCharModeStateProvider()
        }

    /** 更新反查映射字典（词库加载或迭代后调用） */
    fun updateReverseLookupMap(newMap: Map<String, List<String>>) {
        // Replaces the whole reference, so later `evaluate` calls see the new map; passing an
        // empty map makes `hasReverseLookupLoaded` report false.
        this.reverseLookupMap = newMap
    }

    /** 检查反查映射字典是否已加载 */
    fun hasReverseLookupLoaded(): Boolean = reverseLookupMap.isNotEmpty()

    /** 检查输入的编码是否精确匹配已注册指令（仅 flypy 方案且开关开启时） */
    fun isCommandPrefixOrMatch(code: String, enabled: Boolean = true): Boolean {
        // This is exact set membership, not prefix matching, so a partial code such as "or"
        // returns false.
        if (!enabled || code.isEmpty() || currentSchemaId() != "flypy") return false
        return code in DIRECT_COMMAND_CODES
    }

    /**
     * 评估指令并返回影子候选者。
     *
     * @param code 指令组合码
     * @param enabled 指令引擎总开关
     * @return 指令候选者列表（仅在 [code] 精确匹配注册指令时非空）
     */
    @Suppress("LongMethod")
    @JvmOverloads
    fun evaluate(
        code: String,
        nowMillis: Long = System.currentTimeMillis(),
        enabled: Boolean = true,
        dateOffsetDays: Int = 0
    ): List<EnhancedCandidate> {
        // 单源 schema gate：非 flypy 立即 return，其下所有指令分支天然免疫
        if (!enabled || code.isEmpty() || currentSchemaId() != "flypy") return emptyList()

        // The instant is interpreted in `zoneId`, not the device default, so time labels follow
        // the configured zone.
        val zoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zoneId)
        // `DEFAULT_DATE_PROVIDER` uses the system default zone, so with no custom provider the
        // date is derived from `nowMillis` and `zoneId` instead.
        val fallbackDate = if (dateProvider !== DEFAULT_DATE_PROVIDER) {
            dateProvider()
        } else {
            zoned.toLocalDate()
        }

        // Each branch builds a fresh list, and any code outside the registered set yields an empty
        // list.
        return when (code) {
            "orq" -> formatDateCandidates(fallbackDate, dateOffsetDays)

            "ouj" -> {
                val timeStr = zoned.format(HM_FMT)
                val fullTime = zoned.format(HMS_CN_FMT)
                // Integer division truncates to whole seconds, so 1700000000999 ms becomes
                // "1700000000".
                val timestamp = (nowMillis / 1000L).toString()

                listOf(
                    EnhancedCandidate(timeStr, timeStr),
                    EnhancedCandidate(fullTime, fullTime),
                    EnhancedCandidate(timestamp, timestamp, "时间戳")
                )
            }

            "ofi" -> {
                // The text is trimmed and passed with 12 to `Utf8Safety.extractHanziCodePoints`,
                // which yields the hanzi to look up.
                val clipText = clipboardReader().trim()
                val hanziList = Utf8Safety.extractHanziCodePoints(clipText, 12)
                if (hanziList.isEmpty()) {
                    // With no hanzi found, a single placeholder candidate is returned whose commit
                    // text and action are both empty.
                    listOf(
                        EnhancedCandidate(
                            "[剪贴板无待查汉字]",
                            "",
                            "反查",
                            CommitAction.PlainText("")
                        )
                    )
                } else {
                    hanziList.map { hanzi ->
                        val codes = reverseLookupMap[hanzi] ?: emptyList()
                        // The label lists every code, while only the first is copied; for example,
                        // codes ["ab", "abc"] give "[字: ab/abc]", and tapping copies "ab".
                        val codesLabel = if (codes.isNotEmpty()) codes.joinToString("/") else "未收录"
                        val firstCode = codes.firstOrNull() ?: ""
                        val label = "[$hanzi: $codesLabel]"
                        // 无编码时点选为空操作
                        val action = if (firstCode.isNotEmpty()) {
                            CommitAction.CopyToClipboard(firstCode, "✓ 已复制「$hanzi」编码: $firstCode")
                        } else {
                            CommitAction.PlainText("")
                        }
                        EnhancedCandidate(label, firstCode, "点选复制编码", action)
                    }
                }
            }

            "oqm" -> {
                if (currentSchemaId() != "flypy") return emptyList()
                val fullCodeOn = fullCodeEnabledStateProvider()
                // The hint describes what a tap will do, which is the reverse of the current
                // state.
                val hint = if (fullCodeOn) "已开启 → 点击关闭" else "已关闭 → 点击开启"
                val label = "[全码字: ${if (fullCodeOn) "已开启" else "已关闭"}]"
                val act = DirectCommandType.TOGGLE_FULL_CODE_DICT

                listOf(
                    EnhancedCandidate(label, "", hint, CommitAction.Command(act))
                )
            }

            "ovy" -> {
                val currentAscii = asciiPunctStateProvider()
                // The hint reports the current mode, not the mode after the toggle.
                val nextLabel = if (currentAscii) "当前英文标点" else "当前中文标点"
                val act = DirectCommandType.TOGGLE_ASCII_PUNCT

                listOf(
                    EnhancedCandidate("[中英标点切换]", "", nextLabel, CommitAction.Command(act))
                )
            }

            "ojf" -> {
                val curFan = simplificationStateProvider()
                val modeLbl = if (curFan) "当前繁体" else "当前简体"
                val act = DirectCommandType.TOGGLE_SIMPLIFICATION

                listOf(
                    EnhancedCandidate("[简繁切换]", "", modeLbl, CommitAction.Command(act))
                )
            }

            "oai" -> {
                // Fixed labels; no state is read for this command.
                val retentionLabel = "252dp平滑联动"
                val capsuleName = "Jev 军师润色"
                val act = DirectCommandType.OPEN_JEV_COPILOT

                listOf(
                    EnhancedCandidate("[✦ $capsuleName]", "", retentionLabel, CommitAction.Command(act))
                )
            }

            "odz" -> {
                // 单字模式开关：按当前单字模式真值动态切换文案
                val currentSingle = currentSingleCharMode()
                // The main label names the action a tap triggers, and the hint names the current
                // mode.
                val lbl = if (currentSingle) "关闭单字模式" else "开启单字模式"
                val modeStat = if (currentSingle) "当前仅单字" else "当前字词混排"
                val act = DirectCommandType.TOGGLE_SINGLE_CHAR_MODE

                listOf(
                    EnhancedCandidate(lbl, "", modeStat, CommitAction.Command(act))
                )
            }

            else -> emptyList()
        }
    }

    /**
     * 结构化日期候选栏（4 或 6 个候选）：
     *   1. 中文：yyyy年MM月dd日
     *   2. 英文ISO：yyyy-MM-dd
     *   3. 周几
     *   4. 农历
     *   5. 明天（次日，可复制）
     *   6. 昨天（前日，可复制）
     *
     * 第 5/6 项仅在 offset=0（今天）时显示。
     */
    private fun formatDateCandidates(baseDate: LocalDate, offset: Int = 0): List<EnhancedCandidate> {
        // The offset shifts only the four main candidates; tomorrow and yesterday below are
        // computed from `baseDate`, not from `d`.
        val d = baseDate.plusDays(offset.toLong())
        val cnDate = d.format(CN_DATE_FMT)
        val isoDate = d.format(ISO_DATE_FMT)
        // The `when` is exhaustive over the `DayOfWeek` enum, so no else branch is needed.
        val weekDay = when (d.dayOfWeek) {
            java.time.DayOfWeek.MONDAY -> "一"
            java.time.DayOfWeek.TUESDAY -> "二"
            java.time.DayOfWeek.WEDNESDAY -> "三"
            java.time.DayOfWeek.THURSDAY -> "四"
            java.time.DayOfWeek.FRIDAY -> "五"
            java.time.DayOfWeek.SATURDAY -> "六"
            java.time.DayOfWeek.SUNDAY -> "日"
        }
        val weekLabel = "星期$weekDay"
        val lunarLabel = ChineseLunarCalendar.formatGanZhiLunar(d)

        val candidates = ArrayList<EnhancedCandidate>(6)
        candidates.add(EnhancedCandidate(cnDate, cnDate))
        candidates.add(EnhancedCandidate(isoDate, isoDate))
        candidates.add(EnhancedCandidate(weekLabel, weekLabel))
        candidates.add(EnhancedCandidate(lunarLabel, lunarLabel, "农历"))
        // 仅在当日视图（offset=0）时追加"明天/昨天"
        if (offset == 0) {
            // The display text uses unpadded M月d日, while the committed text uses the padded CN
            // format; for example, the label shows "5月7日" but commits "…05月07日".
            val tomorrow = baseDate.plusDays(1)
            val tomorrowDisp = tomorrow.format(MD_DATE_FMT)
            val tomorrowCn = tomorrow.format(CN_DATE_FMT)
            candidates.add(EnhancedCandidate("明天（$tomorrowDisp）", tomorrowCn, "明天"))
            val yesterday = baseDate.minusDays(1)
            val yesterdayDisp = yesterday.format(MD_DATE_FMT)
            val yesterdayCn = yesterday.format(CN_DATE_FMT)
            candidates.add(EnhancedCandidate("昨天（$yesterdayDisp）", yesterdayCn, "昨天"))
        }
        return candidates
    }

    companion object {
        internal val DEFAULT_SCHEMA_ID_PROVIDER: () -> String = { "flypy" }
        internal val DEFAULT_SINGLE_CHAR_PROVIDER: () -> Boolean = { false }
        internal val DEFAULT_DATE_PROVIDER: () -> LocalDate = { LocalDate.now() }

        /** 已注册的直出指令组合码 */
        val DIRECT_COMMAND_CODES = setOf("orq", "ouj", "ofi", "oqm", "ovy", "ojf", "oai", "odz")

        /** 用于日期格式化的时间格式化器 */
        private val CN_DATE_FMT = DateTimeFormatter.ofPattern("yyyy年MM月dd日", Locale.CHINA)
        private val MD_DATE_FMT = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA) // 例如 5月7日

        // 显式使用 Locale.US，避免数字格式受默认区域设置影响
        private val ISO_DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
        private val HM_FMT = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
        private val HMS_CN_FMT = DateTimeFormatter.ofPattern("HH时mm分ss秒", Locale.CHINA)

        /**
         * 从 RIME 格式词库 (.dict.yaml) 行构建反向查码映射表（纯函数）。
         * 汉字 -> 编码列表
         *
         * 解析契约：跳过 `---`/`...` yaml 头、空行与 `#` 注释；只取前两个 tab 分隔字段。
         * 未出现 yaml 头且首字段全为小写字母/`'` 的行按"编码\t汉字"解析，其余按"汉字\t编码"。
         */
        fun loadReverseLookupFromDictLines(lines: Sequence<String>): Map<String, List<String>> {
            // `LinkedHashMap` keeps hanzi in first-seen order. Each code list keeps line order, so
            // the first code copied by "ofi" is the earliest one in the file.
            val map = LinkedHashMap<String, MutableList<String>>(9600)
            var inHeader = false
            var sawHeader = false
            for (line in lines) {
                val raw = line
                val trimmed = raw.trim()
                // A "---" line sets `sawHeader` for the rest of the input, and lines up to "..."
                // are skipped.
                if (trimmed == "---") {
                    inHeader = true
                    sawHeader = true
                    continue
                }
                if (inHeader) {
                    if (trimmed == "...") inHeader = false
                    continue
                }
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                val tabIndex = raw.indexOf('\t')
                // The tab is searched in the untrimmed line and must be neither its first nor its
                // last character; otherwise the line has no usable pair and is skipped.
                if (tabIndex <= 0 || tabIndex >= raw.length - 1) continue
                val firstField = raw.substring(0, tabIndex).trim()
                val secondField =
                    raw.substring(tabIndex + 1).substringBefore('\t').trim()
                // Orientation is decided per line and only before any header has been seen. For
                // example, "ni\t你" gives hanzi 你 with code ni, but after a header every line is
                // read as hanzi first.
                val codeFirst = !sawHeader && firstField.all { it in 'a'..'z' || it == '\'' }
                val (hanzi, rawCode) = if (codeFirst) {
                    secondField to firstField
                } else {
                    firstField to secondField
                }
                // Trailing apostrophes are stripped, so "ni'" is stored as "ni".
                val code = rawCode.trimEnd('\'')
                // "ok" 开头的元码不参与反查
                if (hanzi.isEmpty() || code.isEmpty() || code.startsWith("ok")) continue
                val codeEntry = map.getOrPut(hanzi) { ArrayList(2) }
                // Duplicate codes for the same hanzi are ignored, using a linear scan of its short
                // list.
                if (code !in codeEntry) codeEntry.add(code)
            }
            return map
        }
    }
}
