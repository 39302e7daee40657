/*
 * Turns single key presses into Flypy double-pinyin input. It keeps three pieces of state: the
 * code being composed, the candidate list for that code, and the last committed text. Key handlers
 * such as onCharInput, onSpace and onCommaOrPeriod change composingCode and then call
 * resolveCandidates to rebuild the candidates. Each handler returns a FlypyAction that either
 * commits text or only consumes the key. When a key forces the top candidate out, the handler
 * resets, processes the same key again on an empty code, and joins both outputs through
 * mergePushedWithFollowUp. Replacing the dictionary or the snippets while composing rebuilds the
 * candidates at once.
 */
package com.elsalin.ime.ime.flypy

import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.data.SnippetMatcher
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 小鹤双拼核心引擎：连打、含通配 ` 的查询、分号次选、orq/ouj 动态候选。
 * 仅管理内部状态；输出以 [FlypyAction] 返回。
 */
class FlypyEngine(initialDictionary: FlypyDictionary = FlypyDictionary.empty()) {

    /**
     * Replaced only through updateDictionary, which also rebuilds the candidates for any code
     * still being composed.
     */
    var dictionary: FlypyDictionary = initialDictionary
        private set
    /** 用户自定义短语（编码已规范化，参与候选与多码预测） */
    private var customSnippets: List<SnippetEntry> = emptyList()

    /** 当前正在组的码 */
    var composingCode: String = ""
        private set

    /** 当前候选列表 */
    var candidates: List<FlypyCandidate> = emptyList()
        private set

    /** 上一次上屏的文字（用于 ;f 再次上屏） */
    var lastCommittedText: String = ""
        private set

    /** 更换词库；正在组码时刷新候选 */
    fun updateDictionary(newDict: FlypyDictionary, nowMillisForLiveRefresh: Long = System.currentTimeMillis()) {
        dictionary = newDict
        if (composingCode.isNotEmpty()) {
            candidates = resolveCandidates(composingCode, nowMillisForLiveRefresh)
        }
    }

    /** 热更新用户自定义短语；编码会经 [SnippetMatcher.normalizeFlypyCode] 规范化 */
    fun updateSnippets(snippets: List<SnippetEntry>, nowMillisForLiveRefresh: Long = System.currentTimeMillis()) {
        // Disabled entries and entries with blank content are dropped first; an entry whose
        // normalized code comes out empty is also dropped, so every stored snippet has a non-empty
        // code.
        customSnippets = snippets
            .filter { it.enabled && it.content.isNotBlank() }
            .mapNotNull { e ->
                val n = SnippetMatcher.normalizeFlypyCode(e.flypyCode)
                if (n.isEmpty()) null else e.copy(flypyCode = n)
            }
        if (composingCode.isNotEmpty()) {
            candidates = resolveCandidates(composingCode, nowMillisForLiveRefresh)
        }
    }

    /** 是否存在比当前编码更长、且以其为前缀的自定义短语 */
    private fun hasCustomSnippetContinuation(prefix: String): Boolean {
        // An empty prefix returns false, even though every code would start with it.
        if (prefix.isEmpty()) return false
        // The match must be strictly longer, so a snippet whose code equals the prefix exactly
        // does not count as a continuation.
        return customSnippets.any { it.flypyCode.length > prefix.length && it.flypyCode.startsWith(prefix) }
    }

    fun resetComposing() {
        composingCode = ""
        candidates = emptyList()
    }

    /**
     * The Boolean tells the caller whether a composing code was actually discarded.
     */
    fun clearComposing(): Boolean {
        if (!isComposing) return false
        resetComposing()
        return true
    }

    /** 记录外部上屏的文字，让 `;f` 仍能读到最后一段文字 */
    fun recordExternalCommit(text: String) {
        // Blank text is ignored, so a committed space does not replace what `;f` would repeat.
        if (text.isNotBlank()) {
            lastCommittedText = text
        }
    }

    val isComposing: Boolean
        get() = composingCode.isNotEmpty()

    /**
     * 组码非空、不全为 ` 且无可选候选时为 true。
     */
    fun isEmptyCode(): Boolean {
        // Example: "ab" with no candidates gives true; "``" gives false because it holds only
        // wildcards; any code with candidates gives false.
        if (composingCode.isEmpty()) return false
        if (candidates.isNotEmpty()) return false
        return composingCode.any { it != '`' }
    }

    /** 在候选条中点选时，自动顶屏并清空组码 */
    fun selectCandidate(index: Int): FlypyAction {
        // An index out of range consumes the event but leaves the code and the candidates
        // unchanged.
        val item = candidates.getOrNull(index) ?: return FlypyAction.ConsumedComposing
        val out = item.text ?: return FlypyAction.ConsumedComposing
        resetComposing()
        lastCommittedText = out
        return FlypyAction.CommitText(out, false)
    }

    /** 组码中按退格删字码；候选随剩余码刷新 */
    fun onBackspace(nowMillisForDynamic: Long = System.currentTimeMillis()): Boolean {
        if (!isComposing) return false
        composingCode = composingCode.dropLast(1)
        // Example: "abc" becomes "ab" and is looked up again; deleting the last remaining
        // character clears the list without a lookup.
        candidates = if (composingCode.isEmpty()) {
            emptyList()
        } else {
            resolveCandidates(composingCode, nowMillisForDynamic)
        }
        return true
    }

    /** 处理空格：未组码时输出空格；仅有 / 时上屏 /；否则上屏首选 */
    fun onSpace(): FlypyAction {
        if (!isComposing) {
            return FlypyAction.CommitText(" ", false)
        }
        // The "/" branch returns early, so commitBefore only ever holds the first candidate's
        // text. A lone "/" commits itself even though its candidate list shows snippets.
        val commitBefore = if (composingCode == "/") {
            resetComposing()
            lastCommittedText = "/"
            return FlypyAction.CommitText("/", false)
        } else {
            candidates.firstOrNull()?.text
        }
        resetComposing()
        // With no candidates, the code is discarded and nothing is committed.
        if (commitBefore != null) {
            lastCommittedText = commitBefore
            return FlypyAction.CommitText(commitBefore, false)
        }
        return FlypyAction.ConsumedComposing
    }

    /** Enter 键：若正在输入，上屏原始组码。无输入时返回 null。 */
    fun onEnterWhenComposing(): String? {
        // The raw code is committed as typed, including any leading ";", "/" or "`".
        if (!isComposing) return null
        val commitText = composingCode
        resetComposing()
        lastCommittedText = commitText
        return commitText
    }

    /** 逗号/句号：若有候选首选项，上屏首选 + 标点；无候选时丢弃组码，不上屏标点。
     * [commaPeriodQuickSelect] 开启时：`,` 选择第二个候选、`.` 选择第三个候选。候选不足时回退到首选+标点。
     */
    fun onCommaOrPeriod(isComma: Boolean, commaPeriodQuickSelect: Boolean): FlypyAction {
        // Full-width comma U+FF0C or ideographic full stop U+3002.
        val cPunct = if (isComma) "\uFF0C" else "\u3002"
        if (!isComposing) {
            lastCommittedText = cPunct
            return FlypyAction.CommitText(cPunct, false)
        }
        if (candidates.isEmpty()) {
            // 丢弃无效编码，不输入标点
            resetComposing()
            return FlypyAction.ConsumedComposing
        }
        val topText = candidates[0].text
        // 符号快捷输入：逗号选第二候选、句号选第三候选
        if (commaPeriodQuickSelect) {
            // 逗号 -> 第二候选（索引1），仅在至少有2个候选时启用
            if (isComma && candidates.size >= 2) {
                val textToCommit = candidates[1].text
                resetComposing()
                lastCommittedText = textToCommit
                return FlypyAction.CommitText(textToCommit, false)
            }
            // 句号 -> 第三候选（索引2），仅在至少有3个候选时启用
            if (!isComma && candidates.size >= 3) {
                val textToCommit = candidates[2].text
                resetComposing()
                lastCommittedText = textToCommit
                return FlypyAction.CommitText(textToCommit, false)
            }
        }
        // 输出：首选候选词 + 中文标点
        val combined = topText + cPunct
        resetComposing()
        lastCommittedText = combined
        return FlypyAction.CommitText(combined, false)
    }

    /** 顶屏：若有候选取首选上屏，否则直接清空 */
    fun flushTopCandidateOrClear(): String {
        // Returns "" when not composing or when there are no candidates. lastCommittedText changes
        // only if something was committed.
        if (!isComposing) return ""
        val top = candidates.firstOrNull()?.text ?: ""
        resetComposing()
        if (top.isNotEmpty()) {
            lastCommittedText = top
        }
        return top
    }

    /**
     * 处理一个字符键。
     * - 小写字母追加到当前码串；满 4 码后无更长延伸或已到 6 码时，先上屏当前首候选再起新组。
     * - 顶屏与后续输入会合并为一次提交。
     */
    fun onCharInput(ch: Char, nowMillisForDynamic: Long = System.currentTimeMillis()): FlypyAction {
        // 正斜杠 / 入口（用户自定义短语）：用 / + 字母在候选中筛
        if (ch == '/') {
            if (composingCode.isEmpty()) {
                composingCode = "/"
                candidates = resolveCandidates("/", nowMillisForDynamic)
                return FlypyAction.ConsumedComposing
            }
            if (composingCode == "/") {
                resetComposing()
                lastCommittedText = "/"
                return FlypyAction.CommitText("/", false)
            }
            // Any other code is flushed before the slash. Example: composing "ni" with top
            // candidate X commits "X/" and starts no new code.
            val drop = flushTopCandidateOrClear()
            val out = drop + "/"
            lastCommittedText = out
            return FlypyAction.CommitText(out, false)
        }
        if (composingCode.startsWith("/")) {
            // Letters are lowercased, so typing "/", "A", "b" gives the code "/ab".
            if (ch in 'a'..'z' || ch in 'A'..'Z') {
                composingCode += ch.lowercaseChar()
                candidates = resolveCandidates(composingCode, nowMillisForDynamic)
                return FlypyAction.ConsumedComposing
            }
            // Both the ASCII and the full-width semicolon choose the second candidate, then the
            // first. With no candidates, the code is discarded.
            if ((ch == ';' || ch == '\uFF1B') && composingCode.length > 1) {
                val s2 = candidates.getOrNull(1)
                if (s2 != null) return selectCandidate(1)
                val s1 = candidates.firstOrNull()
                if (s1 != null) return selectCandidate(0)
                resetComposing()
                return FlypyAction.ConsumedComposing
            }
            // 空斜杠再打标点等：不吞符号为组词，先顶出 / 再输出标点
            if (composingCode == "/") {
                resetComposing()
                val t = "/" + ch
                lastCommittedText = t
                return FlypyAction.CommitText(t, false)
            }
            val drop2 = flushTopCandidateOrClear()
            val out2 = drop2 + ch
            // Only non-blank output is remembered, so a flushed-empty code followed by a space
            // leaves lastCommittedText unchanged.
            if (out2.isNotBlank()) lastCommittedText = out2
            return FlypyAction.CommitText(out2, false)
        }
        // 分号入口：`;;` 上屏次选（无次选时为全角分号）；`;f` 可再次上屏上一段文字
        if (ch == ';') {
            if (composingCode.isEmpty()) {
                composingCode = ";"
                candidates = resolveCandidates(";", nowMillisForDynamic)
                return FlypyAction.ConsumedComposing
            }
            // For ";;", the second candidate of ";" is committed; without one, the full-width
            // semicolon is committed.
            if (composingCode == ";") {
                val second = candidates.getOrNull(1)?.text
                val out = second ?: "；"
                resetComposing()
                lastCommittedText = out
                return FlypyAction.CommitText(out, false)
            }
            // 已有分号组码时：有次选则上屏次选，否则上屏首选并重新停在 `;` 上
            if (candidates.size >= 2) {
                val second = candidates[1]
                val out = second.text ?: return FlypyAction.ConsumedComposing
                resetComposing()
                lastCommittedText = out
                return FlypyAction.CommitText(out, false)
            }
            // With fewer than two candidates, the top candidate is committed and the code restarts
            // as ";". remainComposing is true, so the caller knows a new code is active.
            val top2 = candidates.firstOrNull()?.text ?: ""
            composingCode = ";"
            candidates = resolveCandidates(";", nowMillisForDynamic)
            return if (top2.isNotEmpty()) {
                lastCommittedText = top2
                FlypyAction.CommitText(top2, true)
            } else {
                FlypyAction.ConsumedComposing
            }
        }
        if (ch == '`') {
            // 反引号通配：组码不足 4 位时追加，否则上屏首选并重新以 ` 起组
            if (composingCode.startsWith(";")) {
                // 分号组码中接 `：上屏首选，再以 ` 起组
                val ttop = candidates.firstOrNull()?.text ?: ""
                composingCode = "`"
                candidates = resolveCandidates("`", nowMillisForDynamic)
                return if (ttop.isNotEmpty()) {
                    lastCommittedText = ttop
                    FlypyAction.CommitText(ttop, true)
                } else {
                    FlypyAction.ConsumedComposing
                }
            }
            // The length counts backticks too. Example: "ab`" becomes "ab``". At 4 characters, the
            // next "`" commits the top candidate and restarts at "`".
            if (composingCode.length < 4) {
                composingCode += ch
                candidates = resolveCandidates(composingCode, nowMillisForDynamic)
                return FlypyAction.ConsumedComposing
            }
            val ttop = candidates.firstOrNull()?.text ?: ""
            composingCode = "`"
            candidates = resolveCandidates("`", nowMillisForDynamic)
            return if (ttop.isNotEmpty()) {
                lastCommittedText = ttop
                FlypyAction.CommitText(ttop, true)
            } else {
                FlypyAction.ConsumedComposing
            }
        }
        // 大写 A–Z：上屏当前首选词并接上本字母（不入组码）
        if (ch in 'A'..'Z') {
            // The uppercase letter never enters the code; it is committed after the flushed top
            // candidate.
            val drop = flushTopCandidateOrClear()
            val out = drop + ch
            lastCommittedText = out
            return FlypyAction.CommitText(out, false)
        }

        // By this point ch is not '/', ';' or '`', which were handled above. Digits, spaces and
        // other symbols commit the top candidate followed by the symbol.
        if (ch !in 'a'..'z') {
            // 非字母键：先提交当前首选候选词（若有），再输出该符号
            val drop = flushTopCandidateOrClear()
            val out = drop + ch
            if (out.isNotBlank()) {
                lastCommittedText = out
            }
            return FlypyAction.CommitText(out, false)
        }

        // 分号组码（如 `;f`）下的连打与顶屏
        if (composingCode.startsWith(";")) {
            // Semicolon codes are capped at 6 characters. After the flush the code is empty, so
            // the recursive call takes the plain-letter path and does not recurse again.
            if (composingCode.length >= 6) {
                val top = flushTopCandidateOrClear()
                val follow = onCharInput(ch, nowMillisForDynamic)
                return mergePushedWithFollowUp(top, follow)
            }
            // 唯一候选且无更长自定义短语时直接上屏；无候选时顶屏后重新处理本键
            val maybeCode = composingCode + ch
            // The candidates for the extended code are computed before anything is accepted, so
            // the decision below can look at them.
            val nextC = resolveCandidates(maybeCode, nowMillisForDynamic)
            val hasMoreInCombo = hasCustomSnippetContinuation(maybeCode)
            // A single candidate with no longer snippet continuation is committed at once, with no
            // space needed.
            val hasExactNext = nextC.size == 1 && nextC[0].text != null
            if (hasExactNext && !hasMoreInCombo) {
                val commitStr = nextC[0].text
                resetComposing()
                lastCommittedText = commitStr
                return FlypyAction.CommitText(commitStr, false)
            }
            // If the lookup is empty but a longer snippet exists, execution falls through: the
            // code is kept and the candidate list is left empty.
            if (nextC.isEmpty()) {
                if (!hasMoreInCombo) {
                    // A bare ";" followed by a letter that matches nothing discards both the ";"
                    // and the letter.
                    if (composingCode == ";") {
                        resetComposing()
                        return FlypyAction.ConsumedComposing
                    }
                    val top = flushTopCandidateOrClear()
                    val follow = onCharInput(ch, nowMillisForDynamic)
                    return mergePushedWithFollowUp(top, follow)
                }
            }
            composingCode = maybeCode
            candidates = nextC
            return FlypyAction.ConsumedComposing
        }

        // 含 ` 的通配组码：不足 4 位时追加字母
        if (composingCode.contains('`')) {
            if (composingCode.length < 4) {
                composingCode += ch
                candidates = resolveCandidates(composingCode, nowMillisForDynamic)
                return FlypyAction.ConsumedComposing
            }
            // 达到 4 位：上屏首选后重新处理本键
            val top = candidates.firstOrNull()?.text ?: ""
            resetComposing()
            if (top.isNotEmpty()) {
                lastCommittedText = top
            }
            return mergePushedWithFollowUp(top, onCharInput(ch, nowMillisForDynamic))
        }

        // 满 4 码后：已到 6 码或无更长延伸时，先上屏首选再重新处理本键
        if (composingCode.length >= 4) {
            // Example: "abcd" with no extended continuation and no longer snippet. Typing "e"
            // commits the top candidate of "abcd", then "e" starts a new code.
            val canContinue = composingCode.length < 6 &&
                (dictionary.hasExtendedOsContinuation(composingCode) || hasCustomSnippetContinuation(composingCode))
            if (!canContinue) {
                val top = candidates.firstOrNull()?.text ?: ""
                resetComposing()
                if (top.isNotEmpty()) {
                    lastCommittedText = top
                }
                return mergePushedWithFollowUp(top, onCharInput(ch, nowMillisForDynamic))
            }
        }

        // 追加本键；满 4 码及以上、唯一候选且无更长延伸时直接上屏
        val next = composingCode + ch
        val candList = resolveCandidates(next, nowMillisForDynamic)
        // The check uses the extended length, so a fourth letter that leaves exactly one candidate
        // commits that candidate on the same key.
        if (next.length >= 4 && candList.size == 1 &&
            !dictionary.hasExtendedOsContinuation(next) &&
            !hasCustomSnippetContinuation(next)
        ) {
            val commitStr = candList[0].text
            resetComposing()
            lastCommittedText = commitStr
            return FlypyAction.CommitText(commitStr, false)
        }

        composingCode = next
        candidates = candList
        return FlypyAction.ConsumedComposing
    }

    /**
     * Joins the text pushed out by a forced commit with the result of handling the same key again
     * on an empty code.
     */
    private fun mergePushedWithFollowUp(pushed: String, follow: FlypyAction): FlypyAction {
        return when (follow) {
            is FlypyAction.CommitText -> {
                // Both texts go out as one commit, and the follow-up decides whether composing
                // continues.
                FlypyAction.CommitText(pushed + follow.committed, follow.remainComposing)
            }
            FlypyAction.ConsumedComposing -> {
                if (pushed.isNotEmpty()) {
                    // remainComposing reflects whether the follow-up started a new code. Example:
                    // pushed text "X" and a follow-up that began the code "h" give CommitText("X",
                    // true).
                    FlypyAction.CommitText(pushed, isComposing)
                } else {
                    FlypyAction.ConsumedComposing
                }
            }
        }
    }

    private fun resolveCandidates(code: String, nowMillisForDynamic: Long): List<FlypyCandidate> {
        // 含 ` 的走通配查询
        if (code.contains('`')) {
            // Wildcard codes use only dictionary.queryWildcard; snippets and dynamic entries are
            // skipped.
            return dictionary.queryWildcard(code)
        }
        // Exact snippet matches always come first. Each is labelled ⚡ plus up to 6 characters of
        // its trimmed title, or ⚡短语 when the title is blank.
        val customExact = customSnippets
            .filter { it.flypyCode == code }
            .map { e ->
                val t = e.title.trim().take(6)
                val labelKey = if (t.isNotEmpty()) "⚡$t" else "⚡短语"
                FlypyCandidate(text = e.content, codeHint = labelKey)
            }
        // 单独 `/`：列出所有以 / 开头的自定义短语；更长的 / 或 ; 前缀码列出可继续敲的短语
        val customExtra: List<FlypyCandidate> = when {
            code == "/" -> {
                customSnippets
                    .filter { it.flypyCode.startsWith("/") }
                    .map { e ->
                        val t = e.title.trim().take(6)
                        val keyPart = if (t.isNotEmpty()) "${e.flypyCode} $t" else e.flypyCode
                        FlypyCandidate(text = e.content, codeHint = keyPart)
                    }
            }
            (code.startsWith("/") || code.startsWith(";")) && code.length >= 2 -> {
                // For "/" or ";" codes of two or more characters, this lists snippets that are
                // strictly longer and start with the code, hinted with their full codes.
                customSnippets.filter { it.flypyCode.length > code.length && it.flypyCode.startsWith(code) }
                    .map { e ->
                        FlypyCandidate(text = e.content, codeHint = e.flypyCode)
                    }
            }
            else -> emptyList()
        }
        // Slash codes never reach the dictionary.
        if (code.startsWith("/")) {
            return customExact + customExtra
        }
        if (code == ";f") {
            // The repeat entry sits between exact snippet matches and longer snippet
            // continuations. It is left out when nothing has been committed yet.
            val lastItem = if (lastCommittedText.isNotEmpty()) {
                listOf(FlypyCandidate(text = lastCommittedText))
            } else {
                emptyList()
            }
            return customExact + lastItem + customExtra
        }

        // 1) orq：当前日期与星期
        if (code == "orq") {
            // Both formats and the weekday use the default time zone, taken from the millis passed
            // in by the caller. Sunday falls to the else branch as 日.
            val d = Date(nowMillisForDynamic)
            val sdfCN = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(d)
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)
            val ca = Calendar.getInstance().apply { timeInMillis = nowMillisForDynamic }
            val wd = when (ca.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "一"
                Calendar.TUESDAY -> "二"
                Calendar.WEDNESDAY -> "三"
                Calendar.THURSDAY -> "四"
                Calendar.FRIDAY -> "五"
                Calendar.SATURDAY -> "六"
                else -> "日"
            }
            val dyn = listOf(
                FlypyCandidate(text = sdfCN),
                FlypyCandidate(text = sdf),
                FlypyCandidate(text = "星期$wd")
            )
            return customExact + dyn + dictionary.lookupExact(code)
        }
        // 2) ouj 时刻
        if (code == "ouj") {
            val d = Date(nowMillisForDynamic)
            // The times use the 24-hour clock, for example "09:05" and "09:05:07".
            val h = SimpleDateFormat("HH:mm", Locale.US).format(d)
            val hs = SimpleDateFormat("HH:mm:ss", Locale.US).format(d)
            val dyn = listOf(
                FlypyCandidate(text = h),
                FlypyCandidate(text = hs)
            )
            return customExact + dyn + dictionary.lookupExact(code)
        }
        if (code.startsWith("os") && code.length >= 3) {
            // Codes starting with "os" and at least three characters long use the extended lookup,
            // and no snippet continuations are appended.
            return customExact + dictionary.lookupWithExtendedOs(code)
        }
        // Any other code, including a bare ";" or a longer semicolon code, ends up here. For
        // these, customExtra lists snippet continuations only when the code starts with ";" and
        // has two or more characters.
        return customExact + dictionary.lookupExact(code) + customExtra
    }
}
