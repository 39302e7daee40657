/*
 * Tracks Chinese characters committed one or two at a time, combines them into phrase codes, and
 * saves new phrases both in an in-memory code-to-words map and in a tab-separated user dictionary
 * file. The constructor loads the file into headerLines, entryLines and codeToWords.
 * recordCommittedUnit checks each commit, works out a code part for each character and appends the
 * characters to slots. When two to four characters are held, it encodes them and, if the phrase is
 * new, appends an entry and rewrites the whole file. removePhrase updates the map and the entry
 * lines, then rewrites the file. All public methods are synchronized on the instance, which guards
 * this shared state.
 */
package com.elsalin.core.ime.enhancer

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * **自动上屏造词**：仅在本地维护「内存会话 + 用户词表文件」。
 *
 * ## 约定
 * 1. 每次上屏文本的**可见字符数**仅支持 **1～2**，且须为汉字；编码须全为 `a`～`z`。
 * 2. 编码可由**会话内累积的字 + 本次上屏的 1～2 字**拼成；若恰为单字且不足两码，则查字典补码再记录。
 * 3. 已在字典中的词（由 `existsInDict` 判断）不再记录。
 *
 * 同一会话内 [slots] 保留已上屏的字及其码，用于与下次 [recordCommittedUnit] 拼词；满 4 字时清空。
 */
internal class CodetableAutoEncoder(
    private val userDictFile: File,
    private val schemaId: String,
) {

    /**
     * Holds at most four committed characters and their code parts for the current session. It is
     * cleared on any rejected commit, when adding would exceed four, and after a four-character
     * phrase is encoded.
     */
    private val slots = ArrayList<CharSlot>(4)
    /** code -> words */
    private val codeToWords = LinkedHashMap<String, MutableList<String>>()
    /** 词条行（词 to 原始行，不含文件头） */
    private val entryLines = ArrayList<Pair<String, String>>()

    /**
     * These are the lines before the first entry (blank lines, comments, lines without a tab);
     * persistToDisk writes them back verbatim ahead of the entries.
     */
    private val headerLines: ArrayList<String> = ArrayList()

    private data class CharSlot(val charText: String, val codePart: String)

    init {
        loadFromDisk()
    }

    @Synchronized
    private fun loadFromDisk() {
        codeToWords.clear()
        headerLines.clear()
        entryLines.clear()
        if (!userDictFile.exists() || !userDictFile.isFile) {
            headerLines.addAll(defaultHeaderLines())
            return
        }
        // A read failure is treated like an empty file, so only the default header ends up loaded.
        val raw = runCatching { userDictFile.readLines(Charsets.UTF_8) }.getOrNull() ?: emptyList()
        var sawEntry = false
        for (line in raw) {
            val t = line.trim()
            // The header ends at the first non-comment line that contains a tab. Blank or comment
            // lines after that point are skipped here and are not written back by persistToDisk.
            if (!sawEntry && (t.isEmpty() || t.startsWith("#") || '\t' !in line)) {
                headerLines.add(line)
                continue
            }
            if (t.isEmpty() || t.startsWith("#")) {
                continue
            }
            sawEntry = true
            // Only the first two tab fields are parsed; for example, "词\tabcd\t1" maps code abcd
            // to 词, while the whole line is kept in entryLines so extra fields survive a rewrite.
            val parts = line.split('\t')
            if (parts.size < 2) continue
            val word = parts[0].trim()
            val code = parts[1].trim()
            if (word.isEmpty() || code.isEmpty()) continue
            entryLines.add(word to line)
            val list = codeToWords.getOrPut(code) { ArrayList(2) }
            // If a word and code pair appears on two lines, both lines stay in entryLines, but the
            // map lists the word only once.
            if (word !in list) {
                list.add(word)
            }
        }
        if (headerLines.isEmpty()) {
            headerLines.addAll(defaultHeaderLines())
        }
    }

    private fun defaultHeaderLines(): List<String> = listOf(
        "# Rime table",
        "# coding: utf-8",
        "${schemaId}_user",
        "#@/db_type\ttabledb",
    )

    @Synchronized
    fun resetSession() {
        slots.clear()
    }

    /**
     * 查内存字典（不修改状态）。
     */
    @Synchronized
    fun lookupExact(code: String): List<String> {
        val c = code.trim()
        if (c.isEmpty()) return emptyList()
        // toList returns a copy, so callers cannot change the internal list.
        return codeToWords[c]?.toList() ?: emptyList()
    }

    /**
     * 在**已完成一次上屏**后调用。
     * [code] 为**刚提交**的那串拉丁编码。
     */
    @Synchronized
    fun recordCommittedUnit(
        text: String,
        code: String,
        existsInDict: ((String, String) -> Boolean)? = null,
        singleCharCodeLookup: ((String) -> String?)? = null,
    ): EncodedPhrase? {
        val delta = text.trim()
        val raw = code.trim().lowercase(Locale.ROOT)
        if (delta.isEmpty() || raw.isEmpty()) {
            slots.clear()
            return null
        }
        // The check runs after lowercasing, so any digit, punctuation mark or non-Latin letter in
        // the code resets the session.
        if (!raw.all { it in 'a'..'z' }) {
            slots.clear()
            return null
        }
        // 每次上屏只能贡献 1~2 个可见字（与「会话内累积」语义一致）。
        val parts = extractAllVisibleChars(delta)
        if (parts.isEmpty() || parts.size > 2) {
            slots.clear()
            return null
        }
        for (p in parts) {
            if (!isPureHanziUnit(p)) {
                slots.clear()
                return null
            }
        }
        val resolved = ArrayList<CharSlot>(parts.size)
        when (parts.size) {
            1 -> {
                // If a single character has a one-letter code, the lookup's code replaces it when
                // the lookup returns at least two letters. Otherwise the one-letter code is kept;
                // it still encodes as the first or second of three characters, or as any of four.
                var c = raw
                if (c.length < 2) {
                    resolveFallbackCode(singleCharCodeLookup, parts[0])?.let { c = it }
                }
                resolved.add(CharSlot(parts[0], c))
            }
            2 -> {
                // With four or more letters, the code is split by position: "abcdef" gives ab and
                // cd, and the letters past four are ignored. With fewer letters, both characters
                // need a lookup code of at least two letters.
                if (raw.length >= 4) {
                    resolved.add(CharSlot(parts[0], raw.substring(0, 2)))
                    resolved.add(CharSlot(parts[1], raw.substring(2, 4)))
                } else {
                    val c0 = resolveFallbackCode(singleCharCodeLookup, parts[0])
                    val c1 = resolveFallbackCode(singleCharCodeLookup, parts[1])
                    if (c0 == null || c1 == null) {
                        slots.clear()
                        return null
                    }
                    resolved.add(CharSlot(parts[0], c0.substring(0, 2)))
                    resolved.add(CharSlot(parts[1], c1.substring(0, 2)))
                }
            }
            else -> {
                slots.clear()
                return null
            }
        }
        // For example, if three slots are held and two characters arrive, the old three are
        // dropped and the phrase is built from the two new characters only.
        if (slots.size + resolved.size > 4) {
            slots.clear()
        }
        slots.addAll(resolved)
        val newCode = encodeSlots(slots)
        val newWord = slots.joinToString("") { it.charText }
        // Clearing happens after newCode and newWord are computed, so the four-character phrase is
        // still recorded.
        if (slots.size >= 4) {
            slots.clear()
        }
        // A single slot always encodes to null, so the first one-character commit of a session
        // only primes the slots.
        if (newCode == null) {
            return null
        }
        if (existsInDict != null && existsInDict(newWord, newCode)) {
            return null
        }
        addPhraseEntry(newWord, newCode)
        return EncodedPhrase(word = newWord, code = newCode)
    }

    private fun resolveFallbackCode(
        lookup: ((String) -> String?)?,
        singleUnit: String,
    ): String? {
        // The lookup result is trimmed and lowercased, then accepted only if it has at least two
        // letters, all a to z.
        val other = lookup?.invoke(singleUnit)?.trim()?.lowercase(Locale.ROOT)
        if (other != null && other.length >= 2 && other.all { it in 'a'..'z' }) {
            return other
        }
        return null
    }

    /**
     * Removes one phrase from the in-memory dictionary and rewrites auto-user file.
     */
    @Synchronized
    fun removePhrase(word: String, code: String): Boolean {
        val w = word.trim()
        val c = code.trim()
        if (w.isEmpty() || c.isEmpty()) return false
        val list = codeToWords[c] ?: return false
        if (!list.remove(w)) return false
        if (list.isEmpty()) {
            codeToWords.remove(c)
        }
        val before = entryLines.size
        // Every stored line whose word and second field match is removed, including duplicate
        // lines loaded from disk. The file is rewritten only when at least one line was removed.
        entryLines.removeAll { pair ->
            val parts = pair.second.split('\t')
            pair.first == w && parts.getOrNull(1)?.trim() == c
        }
        if (entryLines.size != before) {
            persistToDisk()
        }
        return true
    }

    /**
     * - 4 字：每字各取首码。
     * - 3 字：前两字各取首码，第三字取前两码。
     * - 2 字：两字各取前两码（如 `ab` + `cd` → `abcd`）。
     */
    private fun encodeSlots(slots: List<CharSlot>): String? {
        return when (slots.size) {
            2 -> {
                val c0 = slots[0].codePart
                val c1 = slots[1].codePart
                if (c0.length < 2 || c1.length < 2) return null
                c0.substring(0, 2) + c1.substring(0, 2)
            }
            3 -> {
                val c0 = slots[0].codePart
                val c1 = slots[1].codePart
                val c2 = slots[2].codePart
                // For example, code parts ab, cd and ef give acef.
                if (c0.isEmpty() || c1.isEmpty() || c2.length < 2) return null
                "" + c0[0] + c1[0] + c2.substring(0, 2)
            }
            4 -> {
                val c0 = slots[0].codePart
                val c1 = slots[1].codePart
                val c2 = slots[2].codePart
                val c3 = slots[3].codePart
                // For example, code parts ab, cd, ef and gh give aceg.
                if (c0.isEmpty() || c1.isEmpty() || c2.isEmpty() || c3.isEmpty()) return null
                "" + c0[0] + c1[0] + c2[0] + c3[0]
            }
            else -> null
        }
    }

    private fun addPhraseEntry(word: String, code: String) {
        // If the word is already listed under this code, nothing is added and the file is not
        // rewritten. New lines get a third field of 1.
        val list = codeToWords.getOrPut(code) { ArrayList(2) }
        if (word in list) {
            return
        }
        list.add(word)
        entryLines.add(word to "$word\t$code\t1")
        persistToDisk()
    }

    private fun persistToDisk() {
        // The entire file is rebuilt from headerLines and entryLines on every save.
        val body = buildString {
            for (h in headerLines) {
                append(h).append('\n')
            }
            for (pair in entryLines) {
                append(pair.second).append('\n')
            }
        }
        userDictFile.parentFile?.mkdirs()
        // The temp file sits in the same directory with a nanoTime suffix, so the move stays on
        // one file system and can replace the target in one step.
        val tmp = File(userDictFile.parentFile, "${userDictFile.name}.tmp.${System.nanoTime()}")
        tmp.writeText(body, Charsets.UTF_8)
        try {
            Files.move(
                tmp.toPath(),
                userDictFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Exception) {
            // If the atomic move fails, this tries a plain replacing move. If that also fails, it
            // deletes the target and renames the temp file, or as a last resort writes the body
            // directly and deletes the temp file.
            try {
                Files.move(
                    tmp.toPath(),
                    userDictFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: Exception) {
                if (userDictFile.exists()) {
                    userDictFile.delete()
                }
                if (!tmp.renameTo(userDictFile)) {
                    userDictFile.writeText(body, Charsets.UTF_8)
                    tmp.delete()
                }
            }
        }
    }

    /**
     * Splits the text by code point, so a surrogate pair counts as one character.
     */
    private fun extractAllVisibleChars(text: String): List<String> {
        val out = ArrayList<String>(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            out.add(text.substring(i - Character.charCount(cp), i))
        }
        return out
    }

    private fun isPureHanziUnit(unit: String): Boolean {
        if (unit.isEmpty()) return false
        val cp = unit.codePointAt(0)
        // Returns true only when the string is exactly one code point and
        // Utf8Safety.isCjkCodePoint accepts it.
        return Character.charCount(cp) == unit.length && Utf8Safety.isCjkCodePoint(cp)
    }
}
