/*
 * Splits clipboard text into selectable tokens and rejoins a chosen subset into one string.
 * tokenize keeps each regex match whole as an entity, hands every gap between matches to
 * segmentNonEntitySpan, and collects both into one shared list. Indices are assigned only at the
 * end, so they follow text order, which joinSelectedTokens relies on.
 */
package com.elsalin.ime.ime.clipboard

object ClipboardBigBangTokenizer {

    /** 先识别实体（URL、邮箱、英文/数字/编号等），实体整体不拆，再在非实体区域按词典+窗口分词 */
    private val ENTITY_SPAN_REGEX = Regex(
        "https?://[^\\s<>\"'，。！？；：）】\\]]+|" +
        "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}|" +
        "[A-Za-z0-9]{1,4}(?:-[A-Za-z0-9]{1,6}){1,2}|" +
        "[A-Za-z0-9]+(?:[._\\-][A-Za-z0-9]+)*",
    )

    /**
     * 切词与选词时使用的常用中文词表（先长词优先匹配）。
     */
    private val COMMON_CN_WORDS: Set<String> = setOf(
        // 快递
        "菜鸟驿站", "丰巢柜", "快递柜", "快递员", "取件码", "提货码", "收发室", "验证码",
        "运单号", "快递单号",
        "丰巢", "菜鸟", "驿站", "顺丰", "京东", "中通", "圆通", "韵达", "申通", "极兔", "邮政",
        "凭取件码", "取件", "包裹", "快递", "到了",
        "南门", "北门", "东门", "西门", "正门", "后门", "小区", "大厦", "广场", "中心", "软件园", "单元", "楼层",
        "收件人", "联系电话", "收货地址", "详细地址",
        // 时间、动作与常用词
        "今天", "明天", "后天", "昨天", "上午", "中午", "下午", "晚上", "现在", "稍后", "马上", "尽快",
        "已经", "没有", "可以", "需要", "不用", "没问题", "好的", "收到", "谢谢", "麻烦", "请问", "联系",
        "有疑问", "疑问", "提醒", "发我", "给我", "一下", "什么", "怎么", "为什么", "因为", "所以", "但是",
        "目前", "发现", "各个", "房间", "面板", "程序", "更新", "天气", "中央空调", "强电箱", "管家",
        "升级", "手机", "联网", "一直", "回我", "管理员", "群主", "业主群", "交流群", "会议", "议程",
        "评审", "文档", "账号", "密码", "链接", "地址", "电话", "邮箱", "微信", "支付宝", "银行卡",
        "发票", "报销", "合同",
    )

    /**
     * The regex's last alternative matches any run of ASCII letters or digits, so plain words and
     * numbers also become entities. Only CJK characters, whitespace and other symbols reach
     * segmentation.
     */
    fun tokenize(rawText: String, wordLookup: ((String) -> Boolean)? = null): List<BigBangToken> {
        val text = rawText.trim()
        if (text.isEmpty()) return emptyList()
        // Each triple holds text, punctuation flag and entity flag, in that order.
        val out = mutableListOf<Triple<String, Boolean, Boolean>>()
        var cursor = 0
        for (match in ENTITY_SPAN_REGEX.findAll(text)) {
            if (match.range.first > cursor) {
                segmentNonEntitySpan(text.substring(cursor, match.range.first), wordLookup, out)
            }
            val value = match.value
            out.add(Triple(value, false, true))
            cursor = match.range.last + 1
        }
        if (cursor < text.length) {
            segmentNonEntitySpan(text.substring(cursor), wordLookup, out)
        }
        return out.mapIndexed { idx, (value, punct, entity) ->
            BigBangToken(index = idx, text = value, isPunctuation = punct, isEntity = entity)
        }
    }

    private fun segmentNonEntitySpan(
        span: String,
        wordLookup: ((String) -> Boolean)?,
        out: MutableList<Triple<String, Boolean, Boolean>>,
    ) {
        var i = 0
        while (i < span.length) {
            val ch = span[i]
            // Whitespace yields no token; joinSelectedTokens only re-creates spaces between
            // entities.
            if (ch.isWhitespace()) {
                i++
                continue
            }
            if (isChineseChar(ch)) {
                // Greedy longest match tries lengths 4 down to 2, capped by what remains: "菜鸟驿站到了"
                // gives "菜鸟驿站", then "到了".
                val maxLen = minOf(4, span.length - i)
                var bestLen = 1
                for (len in maxLen downTo 2) {
                    val sub = span.substring(i, i + len)
                    // The all-CJK check stops a word from spanning punctuation. The built-in set
                    // is consulted before the optional wordLookup.
                    if (sub.all { isChineseChar(it) } &&
                        (COMMON_CN_WORDS.contains(sub) || (wordLookup?.invoke(sub) == true))
                    ) {
                        bestLen = len
                        break
                    }
                }
                val word = span.substring(i, i + bestLen)
                out.add(Triple(word, false, false))
                i += bestLen
                continue
            }
            // Any other character, such as a full-width comma, becomes a one-character punctuation
            // token.
            out.add(Triple(ch.toString(), true, false))
            i++
        }
    }

    fun joinSelectedTokens(
        tokens: List<BigBangToken>,
        selectedIndices: Set<Int>,
    ): String {
        if (selectedIndices.isEmpty()) return ""
        // Sorting by index restores text order regardless of selection order. Indices without a
        // token are ignored.
        val selected = tokens
            .filter { selectedIndices.contains(it.index) }
            .sortedBy { it.index }
        val sb = StringBuilder()
        for (i in selected.indices) {
            val current = selected[i]
            if (i > 0) {
                val prev = selected[i - 1]
                val bothEntities = prev.isEntity && current.isEntity
                // A space is added only between consecutive selected entities whose touching
                // characters are letters or digits. So "abc" and "123" give "abc 123", while CJK
                // words join directly.
                val needSpace = bothEntities &&
                    (prev.text.lastOrNull()?.isLetterOrDigit() == true) &&
                    (current.text.firstOrNull()?.isLetterOrDigit() == true)
                if (needSpace) {
                    sb.append(' ')
                }
            }
            sb.append(current.text)
        }
        return sb.toString()
    }

    /**
     * Characters outside this range fall through to the punctuation branch.
     */
    private fun isChineseChar(c: Char): Boolean = c in '\u4E00'..'\u9FFF'
}
