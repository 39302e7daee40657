/*
 * Builds, queries and saves a fixed-shape index over lowercase codes. It holds candidate word
 * lists for every one- and two-letter code, a bitset marking three-letter prefixes that may lead
 * to longer codes, an open-addressing int table of the first four letters of codes with five or
 * more letters, a set of two-letter guard prefixes, and per-prefix continuation rows. The
 * companion builders fill these either from tab-separated dictionary lines or by probing all 702
 * one- and two-letter codes through RimeCodeProber, and readSnapshot restores them from a binary
 * file. Queries only read state, and writeSnapshot and readSnapshot must keep the same field order
 * and widths.
 */
package com.elsalin.core.ime.enhancer

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.BitSet

/**
 * Rime 简拼前缀索引。
 *
 *   - brief1：26 个一码简拼槽位；
 *   - brief2：676 个二码简拼槽位；
 *   - has4CodeFor3Prefix：17576-bit，三码前缀是否可能存在更长编码；
 *   - gt4PackedTable：>4 码编码前 4 码的开放寻址表，作为精确拦截表；
 *   - gt4GuardTwoPrefixes：前两码保守防线；
 *   - naturalContinuations：2~7 码前缀到自然续码候选。
 *
 * 查询算法：
 *   - 输入 3 码：先查 `gt4GuardTwoPrefixes`，再查 BitSet `has4CodeFor3Prefix`。
 *   - 输入 4 码：先查精确表；若精确表为空，则回退到 `gt4GuardTwoPrefixes` 的前两码粗保。
 */
class BriefPrefixIndex(
    private val brief1: Array<List<String>>,  // 26
    private val brief2: Array<List<String>>,  // 26*26 = 676
    /** bit (c0*26+c1)*26+c2 置位表示该三码前缀可能存在 ≥4 码编码。 */
    private val has4CodeFor3Prefix: BitSet,
    private val gt4PackedTable: IntArray,
    /** 前两码保守防线：hasLongerFrom3 命中即放行；精确表为空时 hasGt4Prefix 回退到它。 */
    private val gt4GuardTwoPrefixes: Set<String> = emptySet(),
    /**
     * 稀有词补全候选：key 为 2~7 码前缀，value 是"用户继续输入后自然会匹配出来"的候选词。
     * 这里存的是 Rime 查询键形状：输入前 prefix 后，右侧候选补全其后续码。
     */
    private val naturalContinuations: Map<String, List<NaturalContinuation>> = emptyMap(),
) {

    /** 精确表中是否至少有一个有效槽位。 */
    private val hasExactGt4Table: Boolean = gt4PackedTable.any { it != EMPTY_SLOT }

    /**
     * Slots are found by arithmetic, c0 for brief1 and c0*26+c1 for brief2, so the array sizes are
     * fixed; for example "ba" maps to brief2[26]. The bitset length is not checked here.
     */
    init {
        require(brief1.size == 26) { "brief1 must have length 26" }
        require(brief2.size == 676) { "brief2 must have length 676" }
    }

    /** 只读统计。 */
    val totalBrief1Entries: Int get() = brief1.sumOf { it.size }
    /**
     * Sums list sizes over all 676 slots on each access; nothing is cached.
     */
    val totalBrief2Entries: Int get() = brief2.sumOf { it.size }
    /**
     * Number of two-letter codes with at least one candidate, out of 676.
     */
    val populatedBrief2Slots: Int get() = brief2.count { it.isNotEmpty() }

    /** 二码槽位中首选为多字词的比例。 */
    val twoBriefMultiCharTop1Ratio: Double
        get() = brief2.count { list -> list.firstOrNull()?.codePointCount(0, list.firstOrNull()?.length ?: 0)?.let { it >= 2 } == true }.toDouble() /
                brief2.size.toDouble()

    /**
     * 一码简拼查询。非小写字母返回空列表。
     */
    fun lookup1(c0: Char): List<String> =
        if (c0 in 'a'..'z') brief1[c0 - 'a'] else emptyList()

    /** 二码简拼查询。非小写字母返回空列表。 */
    fun lookup2(c0: Char, c1: Char): List<String> =
        if (c0 in 'a'..'z' && c1 in 'a'..'z') brief2[(c0 - 'a') * 26 + (c1 - 'a')] else emptyList()

    /**
     * 返回 true 代表 `code3` **可能是更长编码的前缀**（前两码命中保守防线或三码位被置位）。
     * 返回 false 时调用者可直接短路。
     */
    fun hasLongerFrom3(code3: String): Boolean {
        // Any other length, including the empty string, is reported as having no longer code.
        if (code3.length != 3) return false
        val c0 = code3[0]; val c1 = code3[1]; val c2 = code3[2]
        if (c0 !in 'a'..'z' || c1 !in 'a'..'z' || c2 !in 'a'..'z') return false
        val prefix = code3.substring(0, 2)
        // A guard hit returns true whatever the third letter is, so it overrides a cleared bit.
        if (prefix in gt4GuardTwoPrefixes) return true
        // Row-major index over 26^3 = 17576 bits; for example "abc" gives (0*26+1)*26+2 = 28.
        val idx = ((c0 - 'a') * 26 + (c1 - 'a')) * 26 + (c2 - 'a')
        return has4CodeFor3Prefix[idx]
    }

    /**
     * >= 4 码前 4 码是否有任何词可匹配。
     * 精确表存在时优先用精确表；精确表为空时回退到前两码保守防线。
     */
    fun hasGt4Prefix(code4: String): Boolean {
        if (code4.length != 4) return false
        val c0 = code4[0]; val c1 = code4[1]; val c2 = code4[2]; val c3 = code4[3]
        if (c0 !in 'a'..'z' || c1 !in 'a'..'z' || c2 !in 'a'..'z' || c3 !in 'a'..'z') return false
        // Each letter takes 5 bits, since 0..25 fits in 0..31; "abcd" packs to (1 shl 10) or (2
        // shl 5) or 3 = 1091.
        val packed = pack4(c0, c1, c2, c3)
        if (containsPacked(gt4PackedTable, packed)) return true
        // If the exact table holds any entry, a miss there is final. Only an all-empty table, such
        // as the one from empty(), falls back to the two-letter guard, and that can answer true
        // for prefixes that no word has.
        return if (hasExactGt4Table) false
        else gt4GuardTwoPrefixes.contains(code4.substring(0, 2))
    }

    /**
     * 查询“稀有但自然可续输”的连续候选。输入 prefix 后，引擎可继续用同一方案输入
     * suffixCode 得到 word。最多返回 limit 条。
     */
    fun lookupNaturalContinuations(
        prefix: String,
        limit: Int = MAX_NATURAL_CONTINUATIONS,
    ): List<NaturalContinuation> {
        // Keys are only built for prefixes of 2 to 7 letters, so other lengths skip the map
        // lookup.
        if (limit <= 0 || prefix.length !in 2 until 8) return emptyList()
        val rows = naturalContinuations[prefix] ?: return emptyList()
        // subList returns a view of the stored list, not a copy.
        return if (rows.size <= limit) rows else rows.subList(0, limit)
    }

    /** 第一条自然续码。 */
    fun lookupNaturalFirstContinuation(prefix: String): NaturalContinuation? =
        lookupNaturalContinuations(prefix, 1).firstOrNull()

    /** 把快照序列化到 targetFile。 */
    fun writeSnapshot(targetFile: File) {
        // Missing parent directories are created before opening, and an existing file is
        // overwritten.
        targetFile.parentFile?.mkdirs()
        // Fields go out in the exact order readSnapshot reads them: header, 26 then 676
        // length-prefixed word lists, bitset bytes, packed keys, guard prefixes, then continuation
        // rows.
        DataOutputStream(BufferedOutputStream(targetFile.outputStream(), 16 * 1024)).use { out ->
            out.writeInt(SNAPSHOT_MAGIC)
            out.writeInt(SNAPSHOT_VERSION)
            for (i in 0 until 26) {
                val l = brief1[i]
                // List lengths are written as 16-bit values and read back with readUnsignedShort.
                out.writeShort(l.size)
                for (s in l) out.writeUTF(s)
            }
            for (i in 0 until 676) {
                val l = brief2[i]
                out.writeShort(l.size)
                for (s in l) out.writeUTF(s)
            }
            // toByteArray drops trailing zero bytes, so the byte count varies; BitSet.valueOf on
            // read restores the same set bits.
            val bits = has4CodeFor3Prefix.toByteArray()
            out.writeInt(bits.size)
            out.write(bits)
            // Only occupied slots are stored. readSnapshot rebuilds the hash table, so its
            // capacity is recomputed from the key count rather than copied.
            val packedSnapshot = gt4PackedTable.filter { it != EMPTY_SLOT }
            out.writeInt(packedSnapshot.size)
            for (packed in packedSnapshot) out.writeInt(packed)
            out.writeShort(gt4GuardTwoPrefixes.size)
            for (s in gt4GuardTwoPrefixes) out.writeUTF(s)
            // Entry count, followed for each prefix by the key and its rows.
            out.writeInt(naturalContinuations.size)
            for ((prefix, rows) in naturalContinuations) {
                out.writeUTF(prefix)
                // Rows beyond MAX_NATURAL_CONTINUATIONS are dropped, which matches the cap the
                // builders apply.
                val stored = if (rows.size > MAX_NATURAL_CONTINUATIONS) rows.subList(0, MAX_NATURAL_CONTINUATIONS) else rows
                out.writeShort(stored.size)
                for (row in stored) {
                    // The suffix is not stored; readSnapshot derives it from fullCode and the
                    // prefix.
                    out.writeUTF(row.word)
                    out.writeUTF(row.fullCode)
                }
            }
        }
    }

    companion object {

        /**
         * readSnapshot accepts only this exact value, so any change to the layout written by
         * writeSnapshot needs a new number.
         */
        const val SNAPSHOT_VERSION = 3

        /**
         * Caps rows per prefix at build time and on write, and is the default query limit.
         */
        const val MAX_NATURAL_CONTINUATIONS = 8

        /**
         * First int of every snapshot; readSnapshot rejects files that start with anything else.
         */
        private const val SNAPSHOT_MAGIC = 0x54464249   // "TFBI"

        /**
         * For letters a-z the result is below 2^20 and never negative, so it cannot equal
         * EMPTY_SLOT. Every caller checks the four letters before packing.
         */
        internal fun pack4(c0: Char, c1: Char, c2: Char, c3: Char): Int {
            return ((c0 - 'a') shl 15) or ((c1 - 'a') shl 10) or ((c2 - 'a') shl 5) or (c3 - 'a')
        }

        /**
         * Marks a free slot in the open-addressing tables. It works as a sentinel because pack4
         * output is never negative.
         */
        private const val EMPTY_SLOT = -1

        /** 空索引。 */
        fun empty(): BriefPrefixIndex = BriefPrefixIndex(
            brief1 = Array(26) { emptyList() },
            brief2 = Array(676) { emptyList() },
            has4CodeFor3Prefix = BitSet(17576),
            gt4PackedTable = IntArray(16) { EMPTY_SLOT },
            gt4GuardTwoPrefixes = emptySet(),
            naturalContinuations = emptyMap(),
        )

        /** 读快照；header 或 version 不匹则抛 IAE。 */
        @Throws(IOException::class)
        fun readSnapshot(file: File): BriefPrefixIndex {
            // use closes the stream on return and on exception. A truncated file surfaces as
            // EOFException from the reads.
            DataInputStream(BufferedInputStream(file.inputStream(), 16 * 1024)).use { inp ->
                val magic = inp.readInt()
                val version = inp.readInt()
                // require throws IllegalArgumentException, which is separate from the declared
                // IOException.
                require(magic == SNAPSHOT_MAGIC && version == SNAPSHOT_VERSION) {
                    "Unsupported BriefPrefixIndex snapshot header (version=$version) in ${file.name}"
                }
                val brief1 = Array<List<String>>(26) {
                    val n = inp.readUnsignedShort()
                    // Empty slots reuse emptyList() instead of allocating a list.
                    if (n == 0) emptyList() else ArrayList<String>(n).also { l -> repeat(n) { l.add(inp.readUTF()) } }
                }
                val brief2 = Array<List<String>>(676) {
                    val n = inp.readUnsignedShort()
                    if (n == 0) emptyList() else ArrayList<String>(n).also { l -> repeat(n) { l.add(inp.readUTF()) } }
                }
                val nBytes = inp.readInt()
                val bytes = ByteArray(nBytes)
                inp.readFully(bytes)
                val bits = BitSet.valueOf(bytes)
                val nPacked = inp.readInt()
                val packedList = IntArray(nPacked) { inp.readInt() }
                // Keys are reinserted into a fresh table sized from their count.
                val packed = buildOpenHashSet(packedList.toList())
                val nGuard = inp.readUnsignedShort()
                // LinkedHashSet keeps the guard prefixes in the order they were written.
                val guard = LinkedHashSet<String>(nGuard)
                repeat(nGuard) { guard.add(inp.readUTF()) }
                val nNatural = inp.readInt()
                // key 是“输入前缀”，rows 存放“继续输入 suffix 之后能拿到的完整词”。
                val natural = LinkedHashMap<String, MutableList<NaturalContinuation>>(nNatural.coerceAtLeast(0))
                repeat(nNatural) {
                    val prefix = inp.readUTF()
                    val count = inp.readUnsignedShort()
                    val rows = ArrayList<NaturalContinuation>(count)
                    repeat(count) {
                        val word = inp.readUTF()
                        val fullCode = inp.readUTF()
                        // The suffix is what follows the prefix: prefix "ab" with fullCode "abcde"
                        // gives "cde". A fullCode no longer than the prefix yields an empty
                        // suffix.
                        val suffix = if (fullCode.length > prefix.length) fullCode.substring(prefix.length) else ""
                        rows.add(NaturalContinuation(word, suffix, fullCode))
                    }
                    // Prefixes with zero rows are left out of the map.
                    if (rows.isNotEmpty()) natural[prefix] = rows
                }
                return BriefPrefixIndex(brief1 = brief1, brief2 = brief2, has4CodeFor3Prefix = bits,
                    gt4PackedTable = packed, gt4GuardTwoPrefixes = guard, naturalContinuations = natural)
            }
        }

        /**
         * 把置顶词典、主词库与用户词典合并生成索引。
         *
         * 只用小写字母 a-z。
         *
         * @param mainDictLines 主词库行（词\t码），`---` 与 `...` 之间的头部被跳过。
         * @param topDictLines 置顶词典 —— 插入到简拼槽位最前。
         * @param userDictLines 用户词典 —— 追加到简拼槽位末尾。
         * @param blockedWords  屏蔽词：不进入简拼，也不进入主词库的自然续码表。
         */
        fun buildFromDictLines(
            mainDictLines: Sequence<String>,
            topDictLines: Sequence<String> = emptySequence(),
            userDictLines: Sequence<String> = emptySequence(),
            blockedWords: Set<String> = emptySet(),
            gt4GuardTwoPrefixes: Set<String> = emptySet(),
        ): BriefPrefixIndex {
            // Per-slot builders stay mutable during parsing and are copied into lists at the end.
            val brief1Builder = Array(26) { ArrayList<String>(3) }
            val brief2Builder = Array(676) { ArrayList<String>(2) }
            val has4Bits = BitSet(17576)
            // Holds packed four-letter prefixes; as a set, a prefix shared by many codes counts
            // once.
            val gt4Exact = LinkedHashSet<Int>(1536)
            val naturalBuilder = LinkedHashMap<String, MutableList<NaturalContinuation>>()

            // 置顶词典只按编码塞 brief1/brief2。
            parseCustomPhraseLines(topDictLines) { word, code ->
                // Top entries are parsed first, so appending keeps their line order ahead of main
                // and user words.
                addBriefCandidate(blockedWords, brief1Builder, brief2Builder, code, word)
            }

            // 主词库：跳过 --- 与 ... 之间的头部，逐行解析 词\t码。
            var skipping = false
            // A line of "---" starts a header section that lasts until a line of "...". Lines
            // before the first "---" are still parsed.
            mainDictLines.forEach { line ->
                val trimmed = line.trim()
                if (trimmed == "---") { skipping = true; return@forEach }
                if (skipping) {
                    if (trimmed == "...") skipping = false
                    return@forEach
                }
                // Blank and # lines are tested on the trimmed text, but the tab positions below
                // come from the raw line.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                val tab1 = line.indexOf('\t')
                // Rejects lines with no tab, a leading tab (empty word field) or a tab as the last
                // character (no code).
                if (tab1 <= 0 || tab1 >= line.length - 1) return@forEach
                val word = line.substring(0, tab1).trim()
                val rest = line.substring(tab1 + 1)
                val tab2 = rest.indexOf('\t')
                // Only the second column is the code; a third column and any after it are ignored.
                val code = (if (tab2 >= 0) rest.substring(0, tab2) else rest).trim()
                if (code.isEmpty()) return@forEach

                // 1~2 码：进 brief1/brief2（带屏蔽词隔离）。
                if (code.length <= 2) {
                    // Codes of one or two characters that are not all lowercase letters are
                    // dropped inside addBriefCandidate.
                    addBriefCandidate(blockedWords, brief1Builder, brief2Builder, code, word)
                }

                // ≥4 码编码的前 3 码置位。
                if (code.length >= 4 && code[0] in 'a'..'z' && code[1] in 'a'..'z' && code[2] in 'a'..'z') {
                    // Same row-major index as hasLongerFrom3, so every code of 4 or more letters
                    // marks its first three.
                    val idx = ((code[0] - 'a') * 26 + (code[1] - 'a')) * 26 + (code[2] - 'a')
                    has4Bits.set(idx)
                }
                // ≥5 码编码的前 4 码进入精确表。
                if (code.length >= 5 && code[0] in 'a'..'z' && code[1] in 'a'..'z' && code[2] in 'a'..'z' && code[3] in 'a'..'z') {
                    // Only codes of 5 or more letters enter the exact table, so a 4-letter code by
                    // itself does not make hasGt4Prefix true.
                    gt4Exact.add(pack4(code[0], code[1], code[2], code[3]))
                }

                // 自然续码表：2~7 码前缀，每个前缀最多 MAX_NATURAL_CONTINUATIONS 条。
                if (word.isEmpty() || word in blockedWords || '$' in word || '{' in word) return@forEach
                // A prefix must be at least 2 letters and strictly shorter than the code, so codes
                // under 3 letters give none.
                if (code.length < 3) return@forEach
                if (!code.all { it in 'a'..'z' }) return@forEach
                // For example, code "abcde" yields prefixes "ab", "abc" and "abcd" with suffixes
                // "cde", "de" and "e". Codes longer than 8 letters stop at 7-letter prefixes.
                val maxPrefix = minOf(7, code.length - 1)
                for (prefixLen in 2..maxPrefix) {
                    val prefix = code.substring(0, prefixLen)
                    val rows = naturalBuilder.getOrPut(prefix) { ArrayList(MAX_NATURAL_CONTINUATIONS) }
                    // The first MAX_NATURAL_CONTINUATIONS distinct words per prefix are kept in
                    // line order; later lines and repeated words are skipped.
                    if (rows.size < MAX_NATURAL_CONTINUATIONS && rows.none { it.word == word }) {
                        rows.add(NaturalContinuation(
                            word,
                            code.substring(prefixLen),
                            code,
                        ))
                    }
                }
            }

            // 用户词典同样只写入 brief 表。
            parseCustomPhraseLines(userDictLines) { word, code ->
                addBriefCandidate(blockedWords, brief1Builder, brief2Builder, code, word)
            }

            // toList copies each mutable builder, so later changes to the builders cannot reach
            // the index.
            val brief1 = Array(26) { brief1Builder[it].toList() }
            val brief2 = Array(676) { brief2Builder[it].toList() }
            // Values in gt4Exact are already distinct; the table gets a power-of-two capacity of
            // at least twice their number.
            val packed = buildOpenHashSet(gt4Exact)
            // 只保留两位小写字母的前缀。
            val sanitizedGuard = gt4GuardTwoPrefixes
                .filter { it.length == 2 && it[0] in 'a'..'z' && it[1] in 'a'..'z' }
                .toSet()
            return BriefPrefixIndex(
                brief1 = brief1,
                brief2 = brief2,
                has4CodeFor3Prefix = has4Bits,
                gt4PackedTable = packed,
                gt4GuardTwoPrefixes = sanitizedGuard,
                naturalContinuations = naturalBuilder,
            )
        }

        /**
         * 用 [RimeCodeProber] 一次性探测 702 个一/二码槽位生成索引：
         *   - brief1/brief2：置顶词典 → 探测结果 → 用户词典，依次去重追加；
         *   - has4CodeFor3Prefix 默认全部放行，仅清除 threeCodeDeadEnds 中的三码死角；
         *   - gt4GuardTwoPrefixes 取 affixGuardPrefixes 中合法的两码前缀；
         *   - gt4PackedTable 与自然续码表来自 extraContinuationLines。
         */
        fun buildFrom702SlotProbing(
            prober: RimeCodeProber,
            topDictLines: Sequence<String> = emptySequence(),
            userDictLines: Sequence<String> = emptySequence(),
            affixGuardPrefixes: Set<String> = setOf("ok", "os"),
            threeCodeDeadEnds: Set<String>? = null,
            extraContinuationLines: Sequence<String> = emptySequence(),
        ): BriefPrefixIndex {
            val brief1Builder = Array(26) { ArrayList<String>(3) }
            val brief2Builder = Array(676) { ArrayList<String>(3) }
            // 置顶词典优先填入 brief 表
            parseCustomPhraseLines(topDictLines) { word, code ->
                when {
                    // Top entries are appended in line order, and because they are added first
                    // they lead each slot ahead of probed and user words.
                    code.length == 1 && code[0] in 'a'..'z' -> {
                        val list = brief1Builder[code[0] - 'a']
                        if (!list.contains(word)) list.add(word)
                    }
                    code.length == 2 && code[0] in 'a'..'z' && code[1] in 'a'..'z' -> {
                        val idx = (code[0] - 'a') * 26 + (code[1] - 'a')
                        val list = brief2Builder[idx]
                        if (!list.contains(word)) list.add(word)
                    }
                }
            }
            // Build 1-char + 2-char probe list in one batch; 702 codes, up to 6 candidates each
            val probeList = ArrayList<String>(702)
            // Probe positions 0..25 are the letters a..z, and positions 26..701 are the pairs
            // aa..zz in row-major order, so pair slot i sits at position i+26.
            for (i in 0 until 26) probeList.add(('a' + i).toString())
            for (i in 0 until 26) {
                val c0 = ('a' + i)
                for (j in 0 until 26) probeList.add("$c0${'a' + j}")
            }
            // Results are matched back by position; getOrElse treats a missing position as having
            // no candidates.
            val probed = prober.probeBatch(probeList, 6)
            for (i in 0 until 26) {
                val list = probed.getOrElse(i) { emptyList() }
                for (w in list) {
                    // Probed words are skipped when empty, when they contain '$' or '{', or when
                    // the top dictionary already placed them.
                    if (w.isNotEmpty() && '$' !in w && '{' !in w && w !in brief1Builder[i]) {
                        brief1Builder[i].add(w)
                    }
                }
            }
            for (i in 0 until 676) {
                val list = probed.getOrElse(i + 26) { emptyList() }
                for (w in list) {
                    if (w.isNotEmpty() && '$' !in w && '{' !in w && w !in brief2Builder[i]) {
                        brief2Builder[i].add(w)
                    }
                }
            }
            // 用户词典最后追加
            parseCustomPhraseLines(userDictLines) { word, code ->
                when {
                    code.length == 1 && code[0] in 'a'..'z' -> {
                        val list = brief1Builder[code[0] - 'a']
                        if (!list.contains(word)) list.add(word)
                    }
                    code.length == 2 && code[0] in 'a'..'z' && code[1] in 'a'..'z' -> {
                        val idx = (code[0] - 'a') * 26 + (code[1] - 'a')
                        val list = brief2Builder[idx]
                        if (!list.contains(word)) list.add(word)
                    }
                }
            }
            // 三码前缀默认全部放行。
            val has4Bits = BitSet(17576).apply { set(0, 17576) }
            // 已知死角三码组合对应的位清零
            (threeCodeDeadEnds ?: emptySet()).forEach { prefix ->
                if (prefix.length == 3 && prefix.all { it in 'a'..'z' }) {
                    // Each dead end clears its bit; "abc" clears bit 28, so hasLongerFrom3 returns
                    // false for it unless "ab" is a guard prefix. Entries that are not three
                    // lowercase letters are ignored.
                    val idx = ((prefix[0] - 'a') * 26 + (prefix[1] - 'a')) * 26 + (prefix[2] - 'a')
                    has4Bits.clear(idx)
                }
            }
            // The default guard is "ok" and "os"; the filter keeps only entries of two lowercase
            // letters.
            val sanitizedGuard = affixGuardPrefixes
                .filter { it.length == 2 && it[0] in 'a'..'z' && it[1] in 'a'..'z' }
                .toSet()
            // Packed prefixes of extra codes with 5 or more letters become the exact table. When
            // there are none, the table stays empty and hasGt4Prefix falls back to the guard.
            val guardPacked = HashSet<Int>(256)
            val naturalBuilder = HashMap<String, MutableList<NaturalContinuation>>(4096)
            // Header skipping and column parsing work as in buildFromDictLines, but these lines
            // touch no brief slot and no three-letter bit.
            var skipping = false
            extraContinuationLines.forEach { line ->
                val trimmed = line.trim()
                if (trimmed == "---") { skipping = true; return@forEach }
                if (skipping) {
                    if (trimmed == "...") skipping = false
                    return@forEach
                }
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                val tab1 = line.indexOf('\t')
                if (tab1 <= 0 || tab1 >= line.length - 1) return@forEach
                val word = line.substring(0, tab1).trim()
                val rest = line.substring(tab1 + 1)
                val tab2 = rest.indexOf('\t')
                val code = (if (tab2 >= 0) rest.substring(0, tab2) else rest).trim()
                if (code.length < 3) return@forEach
                if (word.isEmpty() || '$' in word || '{' in word) return@forEach
                if (!code.all { it in 'a'..'z' }) return@forEach
                if (code.length >= 5) {
                    guardPacked.add(pack4(code[0], code[1], code[2], code[3]))
                }
                val maxPrefix = minOf(7, code.length - 1)
                for (prefixLen in 2..maxPrefix) {
                    val prefix = code.substring(0, prefixLen)
                    val rows = naturalBuilder.getOrPut(prefix) { ArrayList(MAX_NATURAL_CONTINUATIONS) }
                    if (rows.size < MAX_NATURAL_CONTINUATIONS && rows.none { it.word == word }) {
                        rows.add(NaturalContinuation(
                            word,
                            code.substring(prefixLen),
                            code,
                        ))
                    }
                }
            }

            val brief1 = Array(26) { brief1Builder[it].toList() }
            val brief2 = Array(676) { brief2Builder[it].toList() }
            val guardPackedTable = buildOpenHashSet(guardPacked)
            return BriefPrefixIndex(
                brief1 = brief1, brief2 = brief2,
                has4CodeFor3Prefix = has4Bits,
                gt4PackedTable = guardPackedTable,
                gt4GuardTwoPrefixes = sanitizedGuard,
                naturalContinuations = naturalBuilder.mapValues { (_, rows) -> rows.toList() },
            )
        }

        /**
         * Parses word-tab-code lines with no header skipping; the consumer runs only when both
         * fields are non-empty after trimming.
         */
        private fun parseCustomPhraseLines(
            lines: Sequence<String>,
            consumer: (word: String, code: String) -> Unit,
        ) {
            lines.forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                val tab1 = line.indexOf('\t')
                if (tab1 <= 0 || tab1 >= line.length - 1) return@forEach
                val word = line.substring(0, tab1).trim()
                val rest = line.substring(tab1 + 1)
                val tab2 = rest.indexOf('\t')
                val code = (if (tab2 >= 0) rest.substring(0, tab2) else rest).trim()
                if (word.isEmpty() || code.isEmpty()) return@forEach
                consumer(word, code)
            }
        }

        private fun addBriefCandidate(
            blockedWords: Set<String>,
            brief1Builder: Array<ArrayList<String>>,
            brief2Builder: Array<ArrayList<String>>,
            code: String,
            word: String,
            toFront: Boolean = false,
        ) {
            // Blocked words and words containing '$' or '{' never enter a slot. Codes that are not
            // one or two lowercase letters are dropped without notice.
            if (word.isEmpty() || word in blockedWords || '$' in word || '{' in word) return
            when {
                code.length == 1 && code[0] in 'a'..'z' -> {
                    val list = brief1Builder[code[0] - 'a']
                    if (!list.contains(word)) {
                        // With toFront each new word goes to index 0, ahead of any word already in
                        // the slot.
                        if (toFront) list.add(0, word) else list.add(word)
                    }
                }
                code.length == 2 && code[0] in 'a'..'z' && code[1] in 'a'..'z' -> {
                    val idx = (code[0] - 'a') * 26 + (code[1] - 'a')
                    val list = brief2Builder[idx]
                    if (!list.contains(word)) {
                        if (toFront) list.add(0, word) else list.add(word)
                    }
                }
            }
        }

        /**
         * Capacity starts at 16 and doubles until it is at least twice the value count; 1000
         * values give 2048 slots. At most half the slots are filled, so every probe reaches a free
         * slot.
         */
        private fun buildOpenHashSet(values: Collection<Int>): IntArray {
            var capacity = 16
            while (capacity < values.size * 2) capacity = capacity shl 1
            val table = IntArray(capacity) { EMPTY_SLOT }
            val mask = capacity - 1
            for (value in values) {
                // EMPTY_SLOT cannot be stored because it marks free slots.
                if (value == EMPTY_SLOT) continue
                var i = mixHash(value) and mask
                while (true) {
                    val existing = table[i]
                    if (existing == EMPTY_SLOT) {
                        table[i] = value
                        break
                    }
                    // A duplicate value is stored only once.
                    if (existing == value) break
                    // Linear probing wraps around to slot 0 through the mask.
                    i = (i + 1) and mask
                }
            }
            return table
        }

        private fun containsPacked(table: IntArray, value: Int): Boolean {
            // A zero-length table has no slots to probe, so the lookup returns false at once.
            if (table.isEmpty() || value == EMPTY_SLOT) return false
            val mask = table.size - 1
            var i = mixHash(value) and mask
            while (true) {
                val existing = table[i]
                // A free slot ends the search. This relies on the table never being full, which
                // buildOpenHashSet ensures.
                if (existing == EMPTY_SLOT) return false
                if (existing == value) return true
                i = (i + 1) and mask
            }
        }

        private fun mixHash(x: Int): Int {
            // Multiplies by a fixed constant, then XORs the upper 16 bits down, so the low bits
            // kept by the mask depend on every bit of the packed key.
            val h = x * -0x61c88647
            return h xor (h ushr 16)
        }
    }
}
