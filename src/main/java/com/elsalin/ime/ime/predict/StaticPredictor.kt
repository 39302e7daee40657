/*
 * Suggests the next words after committed text by merging several lookup tables into one ranked
 * list with no repeats. Candidate tables come from three sources: a custom layer built from
 * constructor data and TSV files in the app's rime/shared directory, a compiled-in map, and a
 * bundled layer read from a TSV asset. One TSV reader parses both file-based layers, and it puts
 * newly read entries ahead of older ones. predictWords queries the exact context first, then
 * short-context completions, then the context's last character, and finally generic follow-ups for
 * Chinese text. Loading may run alongside prediction, so the maps are concurrent and each key's
 * list is replaced as a whole.
 */
package com.elsalin.ime.ime.predict

import android.content.Context
import com.elsalin.ime.ime.flypy.FlypyCandidate
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

/**
 * 内置静态规则联想。
 *
 * 两级查表：
 *   1. 词典查表（极速 O(1)）：优先用精确前文（如“今天”）；未命中时退到最后一字；
 *   2. 规则兜底：若前文含中文，追加一组高频续写候选（含“的/了/是…”等）。
 *
 * 词典覆盖顺序：assets `predict/zh_bigrams_compact.tsv`（分发）→ 内置 Map → 外置 TSV（最高）。
 */
class StaticPredictor(
    initialCustomBigrams: Map<String, List<String>> = emptyMap(),
    val lexiconPrefixIndex: LexiconPrefixIndex = LexiconPrefixIndex(),
) {
    /**
     * Custom layer, filled from constructor data and external TSV files, and consulted first for
     * every key. Values are always replaced as whole new lists and never edited in place, so a
     * concurrent reader sees either the old list or the new one.
     */
    private val customBigrams = ConcurrentHashMap<String, List<String>>()

    /**
     * Bundled layer, filled from the asset or from loadBundledFromTsvStream; for the same key it
     * is consulted after BUILTIN_BIGRAMS.
     */
    private val bundledBigrams = ConcurrentHashMap<String, List<String>>()

    /**
     * Set only after a load added at least one key, so a failed or empty asset read is retried on
     * the next call.
     */
    @Volatile
    private var bundledLoaded = false

    init {
        // Normalizes constructor data: for example, "今天" mapped to [" 下午", "今天", "下午", ""] becomes
        // "今天" mapped to ["下午"]. A key left with no candidates is dropped. Unlike the TSV reader,
        // this step applies no isValidWord check.
        initialCustomBigrams.forEach { (prev, nexts) ->
            val key = prev.trim()
            val list = nexts.map { it.trim() }.filter { it.isNotEmpty() && it != key }.distinct()
            if (key.isNotEmpty() && list.isNotEmpty()) {
                customBigrams[key] = list
            }
        }
    }

    /**
     * Counts keys in the bundled layer, not candidate words.
     */
    val bundledBigramCount: Int get() = bundledBigrams.size

    /**
     * Loads the asset first, then the external files under filesDir/rime/shared, then rebuilds the
     * prefix index from the same directory. The returned total counts bigram keys only; the
     * lexicon term count is not added.
     */
    fun loadFromContextIfAvailable(context: Context): Int {
        val assets = loadBundledAssetsIfAvailable(context)
        val shared = File(context.filesDir, "rime/shared")
        val custom = loadFromRimeSharedDir(shared)
        lexiconPrefixIndex.rebuildFromRimeSharedDir(shared)
        return assets + custom
    }

    /** 从 assets 加载紧凑二元词典（不覆盖外置 TSV 的同键词条）。 */
    fun loadBundledAssetsIfAvailable(context: Context): Int {
        // Skips the asset read once it has produced keys; the isNotEmpty check forces a reread if
        // the flag is set but the map is empty.
        if (bundledLoaded && bundledBigrams.isNotEmpty()) {
            return bundledBigrams.size
        }
        // Any failure, such as a missing asset or a read error, yields 0 instead of throwing.
        val loaded = runCatching {
            context.assets.open(BUNDLED_BIGRAMS_ASSET_PATH).use { input ->
                loadIntoMapFromTsvStream(input, bundledBigrams)
            }
        }.getOrDefault(0)
        if (loaded > 0) {
            bundledLoaded = true
        }
        return loaded
    }

    /** 直接从流合并紧凑词典到内置层。 */
    @Throws(IOException::class)
    fun loadBundledFromTsvStream(input: InputStream): Int {
        // This path has no already-loaded guard, so each call merges again and puts this stream's
        // candidates ahead of the existing ones.
        val loaded = loadIntoMapFromTsvStream(input, bundledBigrams)
        if (loaded > 0) bundledLoaded = true
        return loaded
    }

    /**
     * Re-reads the external files into the custom layer without clearing it. Repeated keys are not
     * duplicated because merging removes repeats, but freshly read candidates move to the front.
     * Returns the pair (bigram keys read, lexicon terms indexed).
     */
    fun reloadFromRimeSharedDir(sharedDir: File): Pair<Int, Int> {
        val bigramCount = loadFromRimeSharedDir(sharedDir)
        val lexiconTerms = lexiconPrefixIndex.rebuildFromRimeSharedDir(sharedDir)
        return Pair(bigramCount, lexiconTerms)
    }

    fun loadFromRimeSharedDir(sharedDir: File): Int {
        // A missing path, or one that is not a directory, loads nothing.
        if (!sharedDir.exists() || !sharedDir.isDirectory) return 0
        var loaded = 0
        // Files are merged in this order and each merge prepends. So for a key present in several
        // files, the candidates from predict.txt end up first and those from predict.tsv last.
        for (name in listOf("predict.tsv", "predict_custom.tsv", "predict.txt")) {
            val file = File(sharedDir, name)
            // Empty files are skipped. A file that fails to read counts as 0 and does not stop the
            // others from loading.
            if (!file.exists() || !file.isFile || file.length() <= 0L) continue
            loaded += runCatching {
                file.inputStream().use { input -> loadFromTsvStream(input) }
            }.getOrDefault(0)
        }
        return loaded
    }

    /** 从 TSV 流加载（格式：词\t候选1:权重\t候选2 …）。 */
    @Throws(IOException::class)
    fun loadFromTsvStream(input: InputStream): Int = loadIntoMapFromTsvStream(input, customBigrams)

    @Throws(IOException::class)
    private fun loadIntoMapFromTsvStream(
        input: InputStream,
        target: ConcurrentHashMap<String, List<String>>,
    ): Int {
        // Collects the whole stream before touching target, so a read error partway through leaves
        // target unchanged. A key repeated on several lines accumulates its candidates in line
        // order.
        val parsed = mutableMapOf<String, MutableList<String>>()
        input.bufferedReader(StandardCharsets.UTF_8).useLines { lines ->
            lines.forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                // Empty fields are dropped, so consecutive tabs create no blank candidates. A line
                // needs a key plus at least one more field.
                val parts = line.split('\t').map { it.trim() }.filter { it.isNotEmpty() }
                if (parts.size < 2) return@forEach
                val prev = parts[0]
                if (!PredictionStore.isValidWord(prev)) return@forEach
                // The key's entry is created before its candidates are validated, so a key whose
                // fields all fail still counts toward the return value.
                val nexts = parsed.getOrPut(prev) { mutableListOf() }
                for (i in 1 until parts.size) {
                    // Any :weight suffix is discarded, so rank comes only from field order. For
                    // example, "今天\t下午:5\t今天\t晚上" yields 今天 mapped to [下午, 晚上], with the
                    // self-reference skipped.
                    val token = parts[i].substringBefore(':').trim()
                    if (!PredictionStore.isValidWord(token)) continue
                    if (token == prev) continue
                    if (token !in nexts) nexts.add(token)
                }
            }
        }
        parsed.forEach { (prev, nexts) ->
            if (nexts.isNotEmpty()) {
                val existing = target[prev] ?: emptyList()
                // New candidates go before existing ones, and distinct keeps the first occurrence.
                // For example, existing [晚上, 早上] merged with new [早上, 下午] becomes [早上, 下午, 晚上].
                target[prev] = (nexts + existing).distinct()
            }
        }
        // Counts the distinct valid keys read from this stream, including any that ended with no
        // candidates. It does not count words or lines.
        return parsed.size
    }

    /**
     * 返回下一个词的候选（优先精确前文，其次末字）。
     *
     * @param prevWord 前文上下文（通常为上一个已上屏中文词/短句）。
     */
    fun predictWords(prevWord: String, limit: Int = DEFAULT_LIMIT): List<String> {
        // A non-positive limit returns an empty list before any lookup.
        if (limit <= 0) return emptyList()
        val key = prevWord.trim()
        if (!PredictionStore.isValidWord(key)) return emptyList()

        val out = ArrayList<String>(limit)
        val seen = HashSet<String>(limit * 2)
        // Seeding the set with the key keeps the context from being suggested back. For example,
        // key "看" skips the "看" entry in its own builtin list.
        seen.add(key)

        // 追加未出现过的有效候选；达到上限时返回 true
        fun appendCandidates(
            seenSet: HashSet<String>,
            dest: ArrayList<String>,
            max: Int,
            cands: Iterable<String>,
        ): Boolean {
            // Returns true as soon as dest reaches max, so each caller can return at once. A
            // failed seenSet.add filters out duplicates across all layers and steps.
            for (raw in cands) {
                val word = raw.trim()
                if (word.isNotEmpty() && PredictionStore.isValidWord(word) && seenSet.add(word)) {
                    dest.add(word)
                    if (dest.size >= max) return true
                }
            }
            return false
        }

        // Exact-context lookups run custom, then builtin, then bundled. An earlier layer's order
        // wins, and a later layer only fills the slots that remain. For example, "今天" with empty
        // custom data returns the eight builtin entries and stops there at the default limit.
        customBigrams[key]?.let { cands ->
            if (appendCandidates(seen, out, limit, cands)) return out
        }

        BUILTIN_BIGRAMS[key]?.let { cands ->
            if (appendCandidates(seen, out, limit, cands)) return out
        }

        bundledBigrams[key]?.let { cands ->
            if (appendCandidates(seen, out, limit, cands)) return out
        }

        // 短前文：查词库前缀索引补全后缀
        if (key.length in 1..3) {
            // For contexts of one to three characters, the prefix index is asked for up to limit
            // suffixes. These are appended after all the bigram layers.
            lexiconPrefixIndex.querySuffixes(key, limit).takeIf { it.isNotEmpty() }?.let { cands ->
                if (appendCandidates(seen, out, limit, cands)) return out
            }
        }

        if (key.length in 1..3) {
            // Completes built-in phrases that the context starts: "输入" yields "法" and "好" yields
            // "意思". For "不", the suffix "知道" from 不知道 was already taken from the builtin list, so
            // seen rejects it.
            for (phrase in BUILTIN_COMPOUND_PHRASES) {
                if (phrase.length > key.length && phrase.startsWith(key)) {
                    val suffix = phrase.substring(key.length)
                    if (PredictionStore.isValidWord(suffix) && seen.add(suffix)) {
                        out += suffix
                        if (out.size >= limit) return out
                    }
                }
            }
        }

        // Falls back to the last character only for longer contexts, because for a single
        // character the last character is the key already queried. For example, "我们今天" has no
        // exact entry, skips the short-context steps, and tries 天 in every layer and in the prefix
        // index.
        if (key.length >= 2) {
            val last = key.last().toString()
            customBigrams[last]?.let { cands ->
                if (appendCandidates(seen, out, limit, cands)) return out
            }
            BUILTIN_BIGRAMS[last]?.let { cands ->
                if (appendCandidates(seen, out, limit, cands)) return out
            }
            bundledBigrams[last]?.let { cands ->
                if (appendCandidates(seen, out, limit, cands)) return out
            }
            lexiconPrefixIndex.querySuffixes(last, limit).takeIf { it.isNotEmpty() }?.let { cands ->
                if (appendCandidates(seen, out, limit, cands)) return out
            }
        }

        // Generic follow-ups fill the remaining slots only when the context contains a basic CJK
        // ideograph, so context made only of Latin letters or digits gets none. The return value
        // is ignored because this is the last step.
        if (containsCjk(key)) {
            appendCandidates(seen, out, limit, DEFAULT_CJK_FOLLOWUPS)
        }
        return out
    }

    /**
     * Uses the same ranking as predictWords and wraps each word in a FlypyCandidate.
     */
    fun predict(prevWord: String, limit: Int = DEFAULT_LIMIT): List<FlypyCandidate> =
        predictWords(prevWord, limit).map { FlypyCandidate(it) }

    companion object {
        const val DEFAULT_LIMIT = 8
        const val BUNDLED_BIGRAMS_ASSET_PATH = "predict/zh_bigrams_compact.tsv"

        /**
         * Checks only U+4E00..U+9FFF, so characters from the extension blocks and CJK punctuation
         * do not count.
         */
        private fun containsCjk(text: String): Boolean =
            text.any { it.code in 0x4E00..0x9FFF }

        /**
         * Last-resort list. Entries already suggested by an earlier step are skipped through the
         * seen set.
         */
        private val DEFAULT_CJK_FOLLOWUPS = listOf(
            "的", "了", "是", "在", "可以", "已经", "和", "一下", "我们", "没有",
        )

        /** 常用短语：前文为其开头时补全剩余部分。 */
        private val BUILTIN_COMPOUND_PHRASES = listOf(
            "人工智能", "输入法", "小鹤音形", "小鹤双拼", "雾凇拼音", "语音识别",
            "实时写入", "无痕模式", "自动学习", "剪贴板", "快捷键", "大模型",
            "工作群", "会议室", "说明书", "好意思", "没问题", "不知道",
            "怎么样", "为什么", "看起来", "接下来", "差不多", "来不及", "一方面",
        )

        /** 内置高频二元联想（外置 TSV 优先）。 */
        val BUILTIN_BIGRAMS: Map<String, List<String>> = mapOf(
            "今天" to listOf("下午", "晚上", "早上", "可以", "已经", "有空", "开会", "辛苦"),
            "明天" to listOf("下午", "上午", "早上", "晚上", "见", "开会", "可以", "再聊"),
            "昨天" to listOf("晚上", "下午", "已经", "发的", "说的", "开会"),
            "现在" to listOf("可以", "开始", "马上", "正在", "过去", "方便", "有空", "出发"),
            "目前" to listOf("已经", "还在", "来看", "没有", "可以", "进展", "情况"),
            "我们" to listOf("可以", "一起", "现在", "今天", "已经", "需要", "先", "这边"),
            "你们" to listOf("可以", "那边", "现在", "今天", "什么时候", "先"),
            "他们" to listOf("已经", "可以", "那边", "今天", "正在", "说"),
            "咱们" to listOf("可以", "今天", "一起", "现在", "先", "下午"),
            "可以" to listOf("的", "先", "直接", "看看", "安排", "发我", "试试", "确认"),
            "已经" to listOf("完成", "发你", "收到", "处理", "确认", "搞定", "好了", "更新"),
            "收到" to listOf("了", "谢谢", "马上", "我先", "稍后", "立办"),
            "谢谢" to listOf("大家", "支持", "理解", "配合", "老师", "老板", "你"),
            "感谢" to listOf("大家", "您的", "支持", "配合", "帮助", "理解"),
            "麻烦" to listOf("你", "大家", "帮我", "确认", "看一下", "发一下", "稍等"),
            "请问" to listOf("一下", "现在", "什么时候", "可以", "有空", "方便", "这个"),
            "如果" to listOf("可以", "有", "没有", "需要", "方便", "大家", "没问题"),
            "因为" to listOf("今天", "现在", "这个", "需要", "时间", "临时", "我们"),
            "所以" to listOf("我们", "今天", "需要", "可以", "先", "建议", "暂时"),
            "但是" to listOf("现在", "我们", "可以", "还需要", "目前", "感觉", "其实"),
            "不过" to listOf("可以", "现在", "我们", "还是", "没关系", "需要先"),
            "虽然" to listOf("但是", "现在", "有点", "已经", "可以"),
            "这个" to listOf("问题", "方案", "项目", "可以", "需要", "时候", "功能", "版本"),
            "那个" to listOf("时候", "问题", "方案", "文件", "地方", "人"),
            "什么" to listOf("时候", "意思", "情况", "问题", "地方", "原因"),
            "怎么" to listOf("样", "办", "回事", "处理", "操作", "安排"),
            "没有" to listOf("问题", "关系", "收到", "办法", "时间", "影响"),
            "需要" to listOf("注意", "确认", "修改", "补充", "支持", "进一步", "大家"),
            "觉得" to listOf("可以", "怎么样", "很不错", "没问题", "还需要", "挺好"),
            "希望" to listOf("大家", "能够", "可以", "尽快", "一切", "顺利"),
            "大家" to listOf("好", "辛苦了", "可以", "一起", "看看", "注意", "下午好"),
            "下午" to listOf("好", "三点", "四点", "两点", "开会", "见", "有空"),
            "上午" to listOf("好", "十点", "九点", "开会", "可以", "见"),
            "晚上" to listOf("好", "见", "一起", "有空", "回去", "吃饭", "八点"),
            "早上" to listOf("好", "八点", "九点", "起来", "见"),
            "开会" to listOf("讨论", "确认", "同步", "时间", "地点", "纪要"),
            "发给" to listOf("我", "你", "大家", "他", "客户", "老板"),
            "看一下" to listOf("这个", "文档", "方案", "问题", "群里", "消息"),
            "没问题" to listOf("的", "我先", "马上", "稍后", "可以"),
            "辛苦" to listOf("了", "大家", "你了", "各位", "老师"),
            "你好" to listOf("请问", "我是", "很高兴", "麻烦", "现在"),
            "您好" to listOf("请问", "这边", "麻烦", "收到", "感谢"),
            "准备" to listOf("好了", "开始", "一下", "开会", "出发", "工作"),
            "工作" to listOf("顺利", "汇报", "安排", "计划", "内容", "进度"),
            "项目" to listOf("进度", "管理", "负责人", "方案", "上线", "推进"),
            "方案" to listOf("设计", "评审", "已经", "可以", "调整", "落地"),
            "问题" to listOf("不大", "已经", "解决", "排查", "反馈", "分析"),
            "时间" to listOf("安排", "可以", "定在", "不够", "节点", "确认"),
            "会议" to listOf("纪要", "室", "时间", "链接", "安排", "内容"),
            "版本" to listOf("更新", "发布", "上线", "升级", "测试", "回滚"),
            "测试" to listOf("通过", "环境", "用例", "结果", "一下", "报告"),
            "确认" to listOf("一下", "收到", "无误", "完毕", "时间", "结果"),
            "处理" to listOf("一下", "完成", "结果", "好", "中", "方案"),
            "安排" to listOf("一下", "好", "时间", "妥当", "人手", "进度"),
            "联系" to listOf("我", "你", "方式", "一下", "沟通", "确认"),
            "沟通" to listOf("一下", "确认", "结果", "顺畅", "细节"),
            "支持" to listOf("一下", "中文", "自定义", "格式", "导出", "导入"),
            "更新" to listOf("一下", "完了", "内容", "版本", "进度", "日志"),
            "稍后" to listOf("发你", "回复", "同步", "联系", "确认", "处理"),
            "马上" to listOf("到", "好", "处理", "发你", "开始", "去"),
            "我" to listOf("们", "先", "已经", "现在", "觉得", "可以", "去", "在"),
            "你" to listOf("们", "好", "可以", "现在", "看看", "先", "觉得", "在"),
            "他" to listOf("们", "的", "已经", "现在", "说", "在"),
            "她" to listOf("们", "的", "已经", "现在", "说", "在"),
            "这" to listOf("个", "里", "边", "是", "样", "次", "些", "周"),
            "那" to listOf("个", "里", "边", "么", "是", "样", "些"),
            "好" to listOf("的", "了", "吧", "像", "看", "多", "久"),
            "是" to listOf("的", "不是", "因为", "可以", "什么", "我", "在"),
            "在" to listOf("哪里", "吗", "一起", "这里", "路上", "开会", "忙"),
            "有" to listOf("没有", "空", "时间", "问题", "一点", "什么", "可能"),
            "不" to listOf("好意思", "用", "可以", "知道", "是", "需要", "会"),
            "很" to listOf("好", "高兴", "快", "多", "棒", "重要", "方便"),
            "先" to listOf("看", "去", "这样", "发", "休息", "处理", "确认"),
            "再" to listOf("见", "说", "看看", "确认", "联系", "发", "试试"),
            "请" to listOf("问", "稍等", "查收", "确认", "看", "放心", "大家"),
            "发" to listOf("送", "给我", "给你", "出来", "消息", "邮件", "文件"),
            "看" to listOf("一下", "看", "到", "起来", "完了", "见"),
            "想" to listOf("要", "问一下", "知道", "法", "看看", "起来"),
            "去" to listOf("哪里", "看看", "吃饭", "开会", "公司", "找"),
            "来" to listOf("了", "不及", "看看", "说", "自", "开会"),
            "做" to listOf("完", "好", "什么", "一个", "出来", "得"),
            "说" to listOf("明", "话", "得对", "一下", "清楚", "完"),
            "要" to listOf("不要", "求", "是", "去", "先", "注意"),
            "会" to listOf("议", "不会", "的", "尽快", "在", "有"),
            "能" to listOf("不能", "够", "力", "帮我", "看到", "理解"),
            "对" to listOf("于", "不对", "的", "不起", "接", "比", "方"),
            "把" to listOf("这个", "文件", "问题", "方案", "它", "时间"),
            "给" to listOf("我", "你", "大家", "他", "客户", "出"),
            "从" to listOf("而", "来", "现在", "这里", "头", "前"),
            "向" to listOf("前", "大家", "上", "你", "汇报", "左"),
            "到" to listOf("了", "底", "时候", "位", "处", "现在"),
            "让" to listOf("我", "我们", "人", "大家", "你", "他"),
            "被" to listOf("动", "人", "发现", "取消", "修改"),
        )
    }
}
