/*
 * Reads, appends to and deletes from a tab-separated word/code table stored as {schemaId}_user.txt
 * or {schemaId}_top.txt in schemaDir, with isTopPinned picking the file. Every public operation
 * rereads the whole file through readParsedFile. That call splits the file into leading # header
 * lines, kept body lines and parsed entries, where entry i comes from body line i. Changes edit
 * the body in memory, then writeParsedFile rewrites the entire file, header first.
 */
package com.elsalin.core.ime.importer

import java.io.File

/**
 * 读写 `{schemaId}_user.txt` / `{schemaId}_top.txt`（UTF-8）。
 */
class CustomUserPhraseFileEditor(
    private val schemaDir: File,
    private val schemaId: String,
) {
    /**
     * Construction throws IllegalArgumentException unless schemaId is non-blank and free of
     * slashes, backslashes and "..", so target file names cannot step outside schemaDir.
     */
    init {
        require(
            schemaId.isNotBlank() &&
                !schemaId.contains('/') &&
                !schemaId.contains('\\') &&
                !schemaId.contains("..")
        ) { "无效的方案标识: $schemaId" }
    }

    data class UserPhraseEntry(
        val word: String,
        val code: String,
        val isTopPinned: Boolean,
    )

    /**
     * bodyLines and entries stay index-aligned, and removePhrase depends on this; rows rejected
     * while parsing are in neither list, so the next write drops them.
     */
    private data class ParsedFile(
        val headerLines: List<String>,
        val bodyLines: MutableList<String>,
        val entries: MutableList<UserPhraseEntry>,
    )

    private fun targetFile(isTopPinned: Boolean) =
        File(schemaDir, "${schemaId}_${if (isTopPinned) "top" else "user"}.txt")

    /**
     * Used when the file is missing or has no leading # lines; db_name repeats the file stem, e.g.
     * schemaId "abc" pinned gives abc_top.
     */
    private fun defaultHeaderLines(isTopPinned: Boolean) = listOf(
        "# Rime table",
        "# coding: utf-8",
        "#@/db_name\t${schemaId}_${if (isTopPinned) "top" else "user"}",
        "#@/db_type\tstabledb",
    )

    private fun readParsedFile(isTopPinned: Boolean): ParsedFile {
        val file = targetFile(isTopPinned)
        if (!file.isFile) {
            return ParsedFile(defaultHeaderLines(isTopPinned), mutableListOf(), mutableListOf())
        }
        val header = mutableListOf<String>()
        val body = mutableListOf<String>()
        val entries = mutableListOf<UserPhraseEntry>()
        var inHeader = true
        file.readLines(Charsets.UTF_8).forEach { raw ->
            val line = raw.removePrefix("\uFEFF")
            // 文件开头的注释行与空行视为表头
            if (inHeader && (line.startsWith("#") || line.isBlank())) {
                // Blank lines inside the header are skipped, so a rewrite removes them.
                if (line.startsWith("#")) {
                    header += line
                }
                return@forEach
            }
            inHeader = false
            if (line.isBlank()) {
                return@forEach
            }
            val tabIndex = line.indexOf('\t')
            // Needs a tab that is neither the first nor the last character: "a\tb" is kept, while
            // "\tb" and "a\t" are dropped.
            if (tabIndex <= 0 || tabIndex >= line.length - 1) {
                return@forEach
            }
            val word = line.substring(0, tabIndex).trim()
            val rest = line.substring(tabIndex + 1)
            // Any columns after a second tab are ignored for the entry, but the full original line
            // stays in the body.
            val code = rest.substringBefore('\t').trim()
            if (word.isNotEmpty() && code.isNotEmpty()) {
                body += line
                entries += UserPhraseEntry(word, code, isTopPinned)
            }
        }
        /**
         * A file with no header gains the default header on the next write.
         */
        val h = if (header.isNotEmpty()) header else defaultHeaderLines(isTopPinned)
        return ParsedFile(h, body, entries)
    }

    private fun writeParsedFile(isTopPinned: Boolean, parsed: ParsedFile) {
        schemaDir.mkdirs()
        val file = targetFile(isTopPinned)
        val sb = StringBuilder()
        parsed.headerLines.forEach { sb.append(it).append('\n') }
        parsed.bodyLines.forEach { sb.append(it).append('\n') }
        // Replaces the whole file, ending each line with '\n' and writing no BOM.
        file.writeText(sb.toString(), Charsets.UTF_8)
    }

    fun listPhrases(isTopPinned: Boolean): List<UserPhraseEntry> = readParsedFile(isTopPinned).entries

    fun addPhrase(word: String, code: String, isTopPinned: Boolean) {
        // The checks run before trimming, so a tab or newline is rejected even at either end.
        require(!word.contains('\r') && !word.contains('\n') && !word.contains('\t')) { "词条不能包含换行符或制表符" }
        require(!code.contains('\r') && !code.contains('\n') && !code.contains('\t')) { "编码不能包含换行符或制表符" }
        val w = word.trim()
        val c = code.trim()
        require(w.isNotEmpty() && c.isNotEmpty()) { "词条和编码不能为空" }
        // A first body line starting with # would be read back as header on the next parse.
        require(!w.startsWith("#")) { "词条不能以 # 开头" }
        val parsed = readParsedFile(isTopPinned)
        // Exact word-and-code duplicates return without writing; the same word with another code
        // is still added.
        if (parsed.entries.any { it.word == w && it.code == c }) {
            return
        }
        parsed.bodyLines += "$w\t$c"
        parsed.entries += UserPhraseEntry(w, c, isTopPinned)
        writeParsedFile(isTopPinned, parsed)
    }

    fun removePhrase(word: String, code: String, isTopPinned: Boolean): Boolean {
        val file = targetFile(isTopPinned)
        // Missing file or blank trimmed arguments return false without touching disk.
        if (!file.isFile) return false
        val w = word.trim()
        val c = code.trim()
        if (w.isEmpty() || c.isEmpty()) return false
        val parsed = readParsedFile(isTopPinned)
        val newBody = ArrayList<String>(parsed.bodyLines.size)
        var removed = false
        // Removes every body line whose entry matches, including duplicates and lines with extra
        // columns.
        for (i in parsed.entries.indices) {
            val e = parsed.entries[i]
            if (e.word == w && e.code == c) {
                removed = true
            } else {
                newBody += parsed.bodyLines[i]
            }
        }
        if (!removed) return false
        // Only bodyLines is written, so the entries list left stale here is harmless.
        parsed.bodyLines.clear()
        parsed.bodyLines.addAll(newBody)
        writeParsedFile(isTopPinned, parsed)
        return true
    }
}
