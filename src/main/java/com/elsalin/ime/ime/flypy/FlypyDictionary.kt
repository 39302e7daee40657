/*
 * Loads a Flypy code table (code to one or more texts) and a four-letter reverse table (code to
 * character), then answers lookups against them. load prefers custom files in filesDir, falls back
 * to bundled assets, and passes both streams to loadFromStreams. loadFromStreams fills the code
 * map, a list of long "os" codes and the reverse entries. lookupExact and lookupWithExtendedOs
 * read the code map, while queryWildcard scans the reverse entries. importCustomDictionary stages
 * uploads in cacheDir and parses them before moving them into filesDir, and
 * restoreDefaultDictionary deletes them again.
 */
package com.elsalin.ime.ime.flypy

import android.content.Context
import android.content.res.AssetManager
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

/**
 * 正向码表 + 拆分释义（dz）用于「汉字 → 四码」反查候选。
 */
class FlypyDictionary(
    private val codeMap: Map<String, List<String>>,
    private val osExtendedEntries: List<Pair<String, List<String>>>,
    private val reverseEntries: List<FlypyReverseEntry>
) {

    /**
     * Depends only on the code map, so a dictionary whose reverse table is empty still counts as
     * loaded.
     */
    val isLoaded: Boolean get() = codeMap.isNotEmpty()
    val codeCount: Int get() = codeMap.size
    val reverseCharCount: Int get() = reverseEntries.size

    /** 仅主码表精确匹配 */
    fun lookupExact(code: String): List<FlypyCandidate> =
        codeMap[code]?.map { FlypyCandidate(text = it) } ?: emptyList()

    /**
     * 前缀续打：`os`+前缀时，把「os+…+本码多出字母」的词条并在列表后（去重、限条数）。
     */
    fun lookupWithExtendedOs(code: String, maxPrefixHints: Int = 24): List<FlypyCandidate> {
        // Exact matches always lead the list, and any "os" continuations are appended after them.
        val exact = lookupExact(code)
        // Needs "os" plus at least one more letter; for example "o" and "os" return only exact
        // matches.
        if (!code.startsWith("os") || code.length < 3) return exact
        val out = ArrayList<FlypyCandidate>(exact.size + 16)
        // Deduplicates by text, so a word already among the exact matches is never repeated as a
        // continuation hint.
        val seen = HashSet<String>(exact.size + 16)
        for (c in exact) {
            if (seen.add(c.text)) out.add(c)
        }
        var added = 0
        for ((key, texts) in osExtendedEntries) {
            // Keeps only keys strictly longer than the input that start with it; for example, with
            // input "osa" and key "osab" the suffix "b" becomes the codeHint.
            if (key.length <= code.length || !key.startsWith(code)) continue
            val suffix = key.substring(code.length)
            for (t in texts) {
                if (seen.add(t)) {
                    out.add(FlypyCandidate(text = t, codeHint = suffix))
                    // The added counter covers continuations only, so the result can hold
                    // exact.size plus maxPrefixHints items, ordered as the keys appeared in the
                    // file.
                    added++
                    if (added >= maxPrefixHints) return out
                }
            }
        }
        return out
    }

    /** 是否存在以本码为前缀的更长 os 词条 */
    fun hasExtendedOsContinuation(code: String): Boolean =
        code.startsWith("os") &&
            code.length >= 3 &&
            osExtendedEntries.any { (k, _) -> k.length > code.length && k.startsWith(code) }

    /**
     * 通配反查：反引号代表任意字母，模式中至少要有一个字母。
     * 4 位：逐位匹配，如 f`h`。
     * 以反引号开头：``x 按第三码匹配；`x 按第三码匹配，第四码匹配的排在后面；
     * `xy 按第三、四码匹配，第二、三码匹配的排在后面。
     * 以反引号结尾：按前缀匹配，如 f`。
     * 3 位 x`y：首码与第三码匹配，首码与第四码匹配的排在后面。
     * 回退到正则：处理任意字母和通配符连写复杂情况。
     */
    fun queryWildcard(pattern: String, maxResults: Int = 300): List<FlypyCandidate> {
        // Returns nothing for an empty pattern, a pattern without a backtick, or a dictionary
        // without reverse data.
        if (pattern.isEmpty() || !pattern.contains('`') || reverseEntries.isEmpty()) return emptyList()
        // A pattern made only of backticks would match every entry, so at least one letter is
        // required.
        if (pattern.none { it in 'a'..'z' }) return emptyList()

        val out = ArrayList<FlypyCandidate>(minOf(maxResults, 64))
        val seen = HashSet<String>(maxResults)
        // Marks three-character patterns whose middle is a backtick, such as "f`h".
        val isLenTwo = pattern.length == 3 && pattern[1] == '`'
        
        // The regex is built once up front and used only by the branches that fall back to general
        // matching.
        val exactReg = buildWildcardRegex(pattern)
        
        // Reverse codes are always four letters (see loadFromStreams), so indexing 0..3 is in
        // range; for example "f`h`" matches "fxhy".
        if (pattern.length == 4) {
            for (rev in reverseEntries) {
                val c = rev.code
                if ((pattern[0] == '`' || pattern[0] == c[0]) &&
                    (pattern[1] == '`' || pattern[1] == c[1]) &&
                    (pattern[2] == '`' || pattern[2] == c[2]) &&
                    (pattern[3] == '`' || pattern[3] == c[3])) {
                    appendTarget(seen, out, rev)
                    if (out.size >= maxResults) break
                }
            }
        } else if (pattern.startsWith("`")) {
            val tail = pattern.trimStart('`')
            // len counts the leading backticks; for example "``x" gives tail "x" and len 2.
            val len = pattern.length - tail.length
            // "``x" selects codes whose third letter is x, in file order.
            if (len == 2 && tail.length == 1 && tail[0] in 'a'..'z') {
                val b = tail[0]
                for (rev in reverseEntries) {
                    if (rev.code[2] == b) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    }
                }
            } else if (tail.length == 2 && tail.all { it in 'a'..'z' }) {
                val b1 = tail[0]
                val b2 = tail[1]
                val fallbacks = ArrayList<FlypyCandidate>(32)
                for (rev in reverseEntries) {
                    val rc = rev.code
                    if (rc[2] == b1 && rc[3] == b2) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    } else if (rc[1] == b1 && rc[2] == b2) {
                        // Fallbacks share the seen set with primary hits and are capped at
                        // maxResults on their own.
                        if (fallbacks.size < maxResults) appendTarget(seen, fallbacks, rev)
                    }
                }
                // Fallbacks follow all primary hits and are trimmed to fill the total up to
                // maxResults; if the primary hits already reach the cap, the fallbacks are
                // dropped.
                if (out.size < maxResults && fallbacks.isNotEmpty()) {
                    val combined = ArrayList<FlypyCandidate>(minOf(maxResults, out.size + fallbacks.size))
                    combined.addAll(out)
                    for (f in fallbacks) {
                        if (combined.size >= maxResults) break
                        combined.add(f)
                    }
                    return combined
                }
                return out.take(maxResults)
            } else if (tail.length == 1 && tail[0] in 'a'..'z') {
                val b = tail[0]
                val fallbacks = ArrayList<FlypyCandidate>(32)
                for (rev in reverseEntries) {
                    val rc = rev.code
                    if (rc[2] == b) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    } else if (rc[3] == b) {
                        if (fallbacks.size < maxResults) appendTarget(seen, fallbacks, rev)
                    }
                }
                if (out.size < maxResults && fallbacks.isNotEmpty()) {
                    val combined = ArrayList<FlypyCandidate>(minOf(maxResults, out.size + fallbacks.size))
                    combined.addAll(out)
                    for (f in fallbacks) {
                        if (combined.size >= maxResults) break
                        combined.add(f)
                    }
                    return combined
                }
                return out.take(maxResults)
            } else {
                // Other leading-backtick shapes, such as "`x`", are matched with the regex, which
                // here gives "^[a-z]+x[a-z]+$".
                for (rev in reverseEntries) {
                    if (exactReg.matches(rev.code)) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    }
                }
            }
        } else if (pattern.endsWith("`")) {
            // Trailing backticks are stripped; a head of plain letters becomes a prefix test, so
            // "f`" and "f``" both select codes starting with f.
            val head = pattern.trimEnd('`')
            if (head.all { it in 'a'..'z' }) {
                for (rev in reverseEntries) {
                    if (rev.code.startsWith(head)) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    }
                }
            } else {
                // A head that still contains an inner backtick is matched with the regex instead.
                for (rev in reverseEntries) {
                    if (exactReg.matches(rev.code)) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    }
                }
            }
        } else if (isLenTwo) { // f`h, p`s
            // For "f`h", codes with f first and h third come first, and codes with f first and h
            // fourth come after them; the two tests cannot both hold for the same code.
            val head = pattern[0]
            val tail = pattern[2]
            if (head in 'a'..'z' && tail in 'a'..'z') {
                val fallbacks = ArrayList<FlypyCandidate>(32)
                for (rev in reverseEntries) {
                    val rc = rev.code
                    if (rc[0] == head && rc[2] == tail) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    } else if (rc[0] == head && rc[3] == tail) {
                        if (fallbacks.size < maxResults) {
                            appendTarget(seen, fallbacks, rev)
                        }
                    }
                }
                // When there are no fallbacks, or primary hits already fill the cap, control
                // reaches the final return below.
                if (out.size < maxResults && fallbacks.isNotEmpty()) {
                    val combined = ArrayList<FlypyCandidate>(minOf(maxResults, out.size + fallbacks.size))
                    combined.addAll(out)
                    for (f in fallbacks) {
                        if (combined.size >= maxResults) break
                        combined.add(f)
                    }
                    return combined
                }
            } else {
                for (rev in reverseEntries) {
                    if (exactReg.matches(rev.code)) {
                        appendTarget(seen, out, rev)
                        if (out.size >= maxResults) break
                    }
                }
            }
        } else {
            // Any remaining shape, such as a longer mix of letters and backticks, is decided by
            // the regex alone.
            for (rev in reverseEntries) {
                if (exactReg.matches(rev.code)) {
                    appendTarget(seen, out, rev)
                    if (out.size >= maxResults) break
                }
            }
        }
        
        // The loops already stop at maxResults; take still bounds the list returned.
        return out.take(maxResults)
    }

    /** 按「字\t码」去重后追加 */
    private fun appendTarget(seen: HashSet<String>, out: MutableList<FlypyCandidate>, rev: FlypyReverseEntry) {
        // The key joins character and code, so one character with two different codes yields two
        // candidates, while a repeat of the same pair is skipped.
        if (seen.add(rev.charText + "\t" + rev.code)) {
            out.add(FlypyCandidate(text = rev.charText, codeHint = rev.code))
        }
    }

    /**
     * Builds the regex used by queryWildcard. Each run of backticks becomes one "[a-z]+", letters
     * are copied and other characters are dropped. For example, "f`h" becomes "^f[a-z]+h[a-z]*$",
     * which matches both "fxhy" and "fxyh".
     */
    private fun buildWildcardRegex(pattern: String): Regex {
        val sb = StringBuilder("^")
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c == '`') {
                 // 合并连续反引号为一个整体模糊匹配
                 while (i + 1 < pattern.length && pattern[i+1] == '`') {
                     i++
                 }
                 sb.append("[a-z]+") // 反引号至少代表一个字母
            } else if (c in 'a'..'z') {
                 sb.append(c)
            }
            i++
        }
        // Without a trailing backtick, extra letters are still allowed at the end; with one, the
        // "[a-z]+" already covers the tail.
        if (!pattern.endsWith('`')) {
            sb.append("[a-z]*") // 零个或多个字母，代表末尾不加反引号则末尾可有字母也可没有
        }
        sb.append("$")
        return Regex(sb.toString())
    }

    companion object {
        /**
         * openAssetWithFallback also tries the names without an extension and with ".gz"; gzip
         * content is detected by its bytes, not by the name.
         */
        const val ASSET_MAIN_DICT = "flypy_dict.tsv"
        const val ASSET_REVERSE_DZ = "flypy_dz.tsv"

        const val CUSTOM_DICT_FILENAME = "custom_rime_dict.tsv"
        const val CUSTOM_DZ_FILENAME = "custom_rime_dz.tsv"

        /**
         * Custom files live in filesDir and persist across restarts; the staging copies live in
         * cacheDir.
         */
        fun getCustomDictFile(context: Context): File = File(context.filesDir, CUSTOM_DICT_FILENAME)
        fun getCustomDzFile(context: Context): File = File(context.filesDir, CUSTOM_DZ_FILENAME)

        /**
         * Uses the same test as load, existence plus non-zero length, so an empty custom file
         * counts as inactive.
         */
        fun isCustomDictionaryActive(context: Context): Boolean {
            val dict = getCustomDictFile(context)
            return dict.exists() && dict.length() > 0L
        }

        /**
         * Any exception while reading the custom files falls through to the assets. A custom table
         * that parses without error is returned even when it yields no entries.
         */
        fun load(context: Context): FlypyDictionary {
            val customDict = getCustomDictFile(context)
            val customDz = getCustomDzFile(context)
            if (customDict.exists() && customDict.length() > 0L) {
                try {
                    return FileInputStream(customDict).use { dictFileStream ->
                        val dzStream: java.io.InputStream =
                            if (customDz.exists() && customDz.length() > 0L) FileInputStream(customDz)
                            else openAssetWithFallback(context.assets, listOf(ASSET_REVERSE_DZ, "flypy_dz", "flypy_dz.gz"))
                        dzStream.use { s -> loadFromStreams(dictFileStream, s) }
                    }
                } catch (_: Exception) { /* fall through */ }
            }
            return loadFromAssets(context)
        }

        @Throws(FileNotFoundException::class)
        fun importCustomDictionary(context: Context, dictStream: java.io.InputStream, dzStream: java.io.InputStream? = null): FlypyDictionary {
            val customDict = getCustomDictFile(context)
            val customDz = getCustomDzFile(context)
            val tmpDict = File(context.cacheDir, "tmp_custom_dict.tsv")
            val tmpDz = File(context.cacheDir, "tmp_custom_dz.tsv")
            java.io.FileOutputStream(tmpDict).use { out -> dictStream.copyTo(out) }
            if (dzStream != null) {
                java.io.FileOutputStream(tmpDz).use { out -> dzStream.copyTo(out) }
            } else if (tmpDz.exists()) {
                tmpDz.delete()
            }
            val loaded = FileInputStream(tmpDict).use { dictFileStream ->
                val dzStreamToUse: java.io.InputStream =
                    if (tmpDz.exists() && tmpDz.length() > 0L) FileInputStream(tmpDz)
                    else openAssetWithFallback(context.assets, listOf(ASSET_REVERSE_DZ, "flypy_dz", "flypy_dz.gz"))
                dzStreamToUse.use { dzIs -> loadFromStreams(dictFileStream, dzIs) }
            }
            // Rejects a table that yields no codes, deleting both staging files, and reports it as
            // an IllegalArgumentException.
            if (!loaded.isLoaded || loaded.codeCount == 0) {
                tmpDict.delete(); tmpDz.delete()
                throw IllegalArgumentException("解析码表失败或码表为空")
            }
            // renameTo returns false when it cannot move the file, for example across file
            // systems; a copy followed by a delete is used instead.
            if (!tmpDict.renameTo(customDict)) {
                tmpDict.copyTo(customDict, overwrite = true); tmpDict.delete()
            }
            if (tmpDz.exists() && tmpDz.length() > 0L) {
                if (!tmpDz.renameTo(customDz)) {
                    tmpDz.copyTo(customDz, overwrite = true); tmpDz.delete()
                }
            } else if (customDz.exists()) {
                customDz.delete()
            }
            return loaded
        }

        fun restoreDefaultDictionary(context: Context): FlypyDictionary {
            val customDict = getCustomDictFile(context)
            val customDz = getCustomDzFile(context)
            // Deleting the custom table makes load and isCustomDictionaryActive fall back to the
            // assets.
            if (customDict.exists()) customDict.delete()
            if (customDz.exists()) customDz.delete()
            return loadFromAssets(context)
        }

        /** 空词典：无码表、无反查数据 */
        fun empty(): FlypyDictionary =
            FlypyDictionary(emptyMap(), emptyList(), emptyList())

        /**
         * Tries each name in order and returns the first that opens. It rethrows the last failure,
         * and builds a FileNotFoundException only when the list is empty.
         */
        private fun openAssetWithFallback(assets: AssetManager, candidates: List<String>): java.io.InputStream {
            var lastError: Exception? = null
            for (name in candidates) {
                try {
                    return assets.open(name)
                } catch (e: Exception) {
                    lastError = e
                }
            }
            throw lastError ?: FileNotFoundException("Missing Flypy asset: $candidates")
        }

        /**
         * Wraps the stream in BufferedInputStream when needed, because mark and reset are required
         * to look at two bytes without consuming them.
         */
        private fun unwrapIfGzip(rawStream: java.io.InputStream, bufferSize: Int): java.io.InputStream {
            val stream: java.io.InputStream =
                if (rawStream is BufferedInputStream) rawStream else BufferedInputStream(rawStream, bufferSize)
            stream.mark(4)
            val b0 = stream.read()
            val b1 = stream.read()
            stream.reset()
            // 0x1F 0x8B is the gzip magic number. A stream shorter than two bytes reads -1 and is
            // passed through unchanged.
            return if (b0 == 0x1F && b1 == 0x8B) GZIPInputStream(stream, bufferSize) else stream
        }

        /**
         * Any Throwable, such as a missing asset, yields empty(), which reports isLoaded as false
         * instead of crashing the caller.
         */
        fun loadFromAssets(context: Context): FlypyDictionary {
            val assets = context.assets
            return try {
                openAssetWithFallback(assets, listOf(ASSET_MAIN_DICT, "flypy_dict", "flypy_dict.gz"))
                    .use { main ->
                        openAssetWithFallback(assets, listOf(ASSET_REVERSE_DZ, "flypy_dz", "flypy_dz.gz"))
                            .use { dz -> loadFromStreams(main, dz) }
                    }
            } catch (_: Throwable) {
                empty()
            }
        }

        fun loadFromStreams(
            dictStream: java.io.InputStream,
            dzStream: java.io.InputStream
        ): FlypyDictionary {
            // The capacities are sizing hints only and do not limit how many lines are read.
            val codeMap = HashMap<String, List<String>>(165_000, 0.8f)
            val osExtendedEntries = ArrayList<Pair<String, List<String>>>(512)
            BufferedReader(
                InputStreamReader(unwrapIfGzip(dictStream, 32_768), StandardCharsets.UTF_8),
                32_768
            ).use { reader ->
                var line: String?
                while (true) {
                    line = reader.readLine()
                    if (line == null) break
                    // A line is a code, a tab, then texts separated by tabs. tab > 0 rejects an
                    // empty code, and the upper bound rejects a trailing tab with nothing after
                    // it.
                    val tab = line.indexOf('\t')
                    if (tab > 0 && tab < line.length - 1) {
                        val code = line.substring(0, tab)
                        var start = tab + 1
                        var end = line.indexOf('\t', start)
                        val characters = if (end < 0) {
                            listOf(line.substring(start))
                        } else {
                            val list = ArrayList<String>(4)
                            while (end >= 0) {
                                // Empty fields are skipped; for example "ab\tX\t\tY" gives ["X",
                                // "Y"].
                                if (end > start) list.add(line.substring(start, end))
                                start = end + 1
                                end = line.indexOf('\t', start)
                            }
                            if (start < line.length) list.add(line.substring(start))
                            list
                        }
                        if (characters.isNotEmpty()) {
                            // A repeated code replaces the earlier line's texts.
                            codeMap[code] = characters
                            // Only "os" codes longer than four letters are listed, in file order,
                            // for the continuation scans.
                            if (code.length > 4 && code.startsWith("os")) {
                                osExtendedEntries.add(code to characters)
                            }
                        }
                    }
                }
            }

            val reverseEntries = ArrayList<FlypyReverseEntry>(9_500)
            BufferedReader(
                InputStreamReader(unwrapIfGzip(dzStream, 16_384), StandardCharsets.UTF_8),
                16_384
            ).use { reader ->
                var line: String?
                while (true) {
                    line = reader.readLine()
                    if (line == null) break

                    val tab = line.indexOf('\t')
                    // Requires exactly four characters before the first tab, which is the
                    // invariant queryWildcard relies on when indexing code[0..3].
                    if (tab == 4 && tab < line.length - 1) { // 必须是 4 位反查
                        val code = line.substring(0, 4)
                        val charDef = line.substring(tab + 1)
                        if (charDef.isNotEmpty()) {
                            // Everything after the first tab, including any further tabs, becomes
                            // the candidate text; duplicate lines are all kept.
                            val singleChar = charDef
                            reverseEntries.add(FlypyReverseEntry(code, singleChar))
                        }
                    }
                }
            }

            return FlypyDictionary(codeMap, osExtendedEntries, reverseEntries)
        }
    }
}
