/*
 * Keeps per-schema rules that pin words to the front of a code's list and block words, stored as a
 * small YAML-like file in the schema directory. Every public method is synchronized on the
 * instance and caches nothing: it re-reads the file, builds a fresh ShadowRuleState, serializes it
 * and writes it through a temp file and a move. The parser understands only the layout
 * serializeYaml emits: two top-level sections, quoted code keys and dash list items. Pinning a
 * word removes it from the blocked set, and blocking a word strips it from every pinned list, so
 * the word just changed ends up on only one side.
 */
package com.elsalin.core.ime.enhancer

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * schemaId names the file as <schemaId>.shadow.yaml along with its temp siblings, and schemaDir is
 * created on the first write if it is missing.
 */
class ShadowDictManager(
    private val schemaDir: File,
    private val schemaId: String
) {
    /**
     * An immutable snapshot of the rules. When built here, the map and set keep insertion order,
     * which fixes the order they are written back in, and each code's list has the most recently
     * pinned word first.
     */
    data class ShadowRuleState(
        val pinnedByCode: Map<String, List<String>> = emptyMap(),
        val blockedWords: Set<String> = emptySet()
    )

    /**
     * Recomputed on every access and may point at a file that does not exist yet.
     */
    private val shadowFile: File
        get() = File(schemaDir, "${schemaId}.shadow.yaml")

    /**
     * An unreadable file also yields empty rules here, while writers call readRules directly so
     * they can tell that case apart from a missing file.
     */
    @Synchronized
    fun loadRules(): ShadowRuleState = readRules() ?: ShadowRuleState()

    /**
     * Null when the file exists but cannot be read, so the changes below skip their write instead
     * of replacing the stored rules.
     */
    private fun readRules(): ShadowRuleState? {
        val file = shadowFile
        // A missing path or a directory counts as having no rules, not as a read failure.
        if (!file.exists() || !file.isFile) {
            return ShadowRuleState()
        }
        val lines = runCatching { file.readLines(StandardCharsets.UTF_8) }
            .getOrNull() ?: return null
        return parseYaml(lines)
    }

    @Synchronized
    fun pinWord(code: String, word: String) {
        val normalizedCode = code.trim()
        val normalizedWord = word.trim()
        if (normalizedCode.isEmpty() || normalizedWord.isEmpty()) {
            return
        }

        val current = readRules() ?: return
        // Copies each list so the new state shares no lists with the one just parsed.
        val nextPinned = LinkedHashMap<String, List<String>>(current.pinnedByCode.size + 1)
        current.pinnedByCode.forEach { (key, value) ->
            nextPinned[key] = value.toList()
        }

        // The new word goes first and any older copy of it is dropped. For example, [b, a, c] with
        // a pinned becomes [a, b, c], and pinning d gives [d, b, a, c].
        val merged = nextPinned[normalizedCode].orEmpty()
            .let { items ->
                val output = ArrayList<String>(items.size + 1)
                output += normalizedWord
                items.forEach { item ->
                    if (item != normalizedWord) {
                        output += item
                    }
                }
                output
            }
        nextPinned[normalizedCode] = merged

        // Pinning overrides blocking, so the word leaves the blocked set in the same write.
        val nextBlocked = current.blockedWords - normalizedWord
        persistRules(
            ShadowRuleState(
                pinnedByCode = nextPinned,
                blockedWords = nextBlocked
            )
        )
    }

    @Synchronized
    fun unpinWord(code: String, word: String) {
        val normalizedCode = code.trim()
        val normalizedWord = word.trim()
        if (normalizedCode.isEmpty() || normalizedWord.isEmpty()) {
            return
        }

        val current = readRules() ?: return
        // If the code has no list, or the word is not in it, nothing changes and no write happens.
        val currentList = current.pinnedByCode[normalizedCode] ?: return
        val nextList = currentList.filter { it != normalizedWord }
        if (nextList.size == currentList.size) {
            return
        }

        // Rebuilds the map in its original order and drops the code entirely once its list is
        // empty, so no empty key is written.
        val nextPinned = LinkedHashMap<String, List<String>>(current.pinnedByCode.size)
        current.pinnedByCode.forEach { (key, value) ->
            if (key == normalizedCode) {
                if (nextList.isNotEmpty()) {
                    nextPinned[key] = nextList
                }
            } else {
                nextPinned[key] = value
            }
        }
        persistRules(current.copy(pinnedByCode = nextPinned))
    }

    @Synchronized
    fun blockWord(word: String) {
        val normalizedWord = word.trim()
        if (normalizedWord.isEmpty()) {
            return
        }

        val current = readRules() ?: return
        // An already blocked word skips the write, which leaves the pinned lists as they are.
        if (normalizedWord in current.blockedWords) {
            return
        }

        val nextBlocked = LinkedHashSet<String>(current.blockedWords.size + 1).apply {
            addAll(current.blockedWords)
            add(normalizedWord)
        }
        // Removes the word from every code's list and drops codes left empty. For example, {ab:
        // [x, y], cd: [x]} with x blocked becomes {ab: [y]}.
        val nextPinned = LinkedHashMap<String, List<String>>(current.pinnedByCode.size)
        current.pinnedByCode.forEach { (key, value) ->
            val filtered = value.filter { it != normalizedWord }
            if (filtered.isNotEmpty()) {
                nextPinned[key] = filtered
            }
        }
        persistRules(
            ShadowRuleState(
                pinnedByCode = nextPinned,
                blockedWords = nextBlocked
            )
        )
    }

    @Synchronized
    fun unblockWord(word: String) {
        val normalizedWord = word.trim()
        if (normalizedWord.isEmpty()) {
            return
        }

        val current = readRules() ?: return
        // Unblocking does not restore any pin that blockWord removed.
        if (normalizedWord !in current.blockedWords) {
            return
        }
        persistRules(current.copy(blockedWords = current.blockedWords - normalizedWord))
    }

    @Synchronized
    fun clearAll() {
        // Writes an empty rules file instead of deleting it, and never reads the old file, so it
        // works even when that file is unreadable.
        persistRules(ShadowRuleState())
    }

    private fun persistRules(state: ShadowRuleState) {
        val content = serializeYaml(state)
        writeAtomically(content)
    }

    /**
     * Writes the full content to a temp file named with System.nanoTime() beside the target. It
     * then tries an atomic replace, then a plain replace, then deleting the target and renaming,
     * and last writes the target directly.
     */
    private fun writeAtomically(content: String) {
        // The result is not checked, so a directory that cannot be created surfaces as an
        // exception from writeText.
        schemaDir.mkdirs()
        val target = shadowFile
        val temp = File(schemaDir, "${schemaId}.shadow.yaml.tmp.${System.nanoTime()}")
        temp.writeText(content, StandardCharsets.UTF_8)

        // ATOMIC_MOVE throws on file systems that cannot do it, and any exception here only moves
        // on to the next strategy.
        val moved = try {
            Files.move(
                temp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
            true
        } catch (e: Exception) {
            false
        }
        if (!moved) {
            val fallbackMoved = try {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
                true
            } catch (e: Exception) {
                false
            }
            if (!fallbackMoved) {
                if (target.exists()) {
                    target.delete()
                }
                // If the rename also fails, the target is written in place and the temp file
                // discarded.
                if (!temp.renameTo(target)) {
                    target.writeText(content, StandardCharsets.UTF_8)
                    temp.delete()
                }
            }
        }
    }

    /**
     * Emits the layout parseYaml reads: unindented headers, code keys quoted at two spaces, words
     * as quoted dash items at four, and blocked words at two. Codes with empty lists are omitted.
     * Empty sections use flow form, which the parser treats as an unknown header. For example,
     * {ab: [x]} with nothing blocked gives pinned:, "ab":, - "x", blocked: [].
     */
    private fun serializeYaml(state: ShadowRuleState): String {
        val builder = StringBuilder()
        builder.append("# TypeFree Shadow Dictionary Rules (UTF-8)\n")

        if (state.pinnedByCode.isEmpty()) {
            builder.append("pinned: {}\n")
        } else {
            builder.append("pinned:\n")
            state.pinnedByCode.forEach { (code, words) ->
                if (words.isNotEmpty()) {
                    builder.append("  \"${escapeYaml(code)}\":")
                    builder.append('\n')
                    words.forEach { word ->
                        builder.append("    - \"${escapeYaml(word)}\"")
                        builder.append('\n')
                    }
                }
            }
        }

        if (state.blockedWords.isEmpty()) {
            builder.append("blocked: []\n")
        } else {
            builder.append("blocked:\n")
            state.blockedWords.forEach { word ->
                builder.append("  - \"${escapeYaml(word)}\"")
                builder.append('\n')
            }
        }
        return builder.toString()
    }

    /**
     * A line-based reader for serializeYaml's layout, not general YAML. mode tracks the section
     * and currentCode the last key seen under pinned. A dash item before any key is dropped, a
     * repeated key merges into its earlier list, a duplicate word keeps its first position, and
     * codes without words are dropped at the end.
     */
    private fun parseYaml(lines: List<String>): ShadowRuleState {
        val pinned = LinkedHashMap<String, MutableList<String>>()
        val blocked = LinkedHashSet<String>()
        var mode = ""
        var currentCode: String? = null

        lines.forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) {
                return@forEach
            }

            // Unindented lines are section headers; any other top-level line ends the section
            val indent = rawLine.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
            if (indent == 0) {
                mode = when (line) {
                    "pinned:" -> "pinned"
                    "blocked:" -> "blocked"
                    else -> ""
                }
                // Resets the key so items in a new section cannot attach to a code from the
                // previous one.
                currentCode = null
                return@forEach
            }

            if (mode == "pinned") {
                when {
                    line.startsWith("- ") -> {
                        val word = unquoteYaml(line.removePrefix("- ").trim())
                        val code = currentCode
                        if (!code.isNullOrEmpty() && word.isNotEmpty()) {
                            val words = pinned.getOrPut(code) { mutableListOf() }
                            if (word !in words) {
                                words += word
                            }
                        }
                    }

                    // Any other indented line ending in a colon starts a new code. A key that
                    // unquotes to empty sets currentCode to null, so its items are skipped.
                    line.endsWith(":") -> {
                        currentCode = unquoteYaml(line.removeSuffix(":").trim()).ifEmpty { null }
                    }
                }
            } else if (mode == "blocked" && line.startsWith("- ")) {
                // The set removes duplicate blocked words, and lines in this section that are not
                // dash items are ignored.
                val word = unquoteYaml(line.removePrefix("- ").trim())
                if (word.isNotEmpty()) {
                    blocked += word
                }
            }
        }

        val immutablePinned = LinkedHashMap<String, List<String>>(pinned.size)
        pinned.forEach { (code, words) ->
            if (words.isNotEmpty()) {
                immutablePinned[code] = words.toList()
            }
        }

        return ShadowRuleState(
            pinnedByCode = immutablePinned,
            blockedWords = blocked
        )
    }

    /**
     * Escapes only backslash, double quote, newline, CR and tab, which is exactly what unquoteYaml
     * reverses inside double quotes. For example, a"b becomes a\"b.
     */
    private fun escapeYaml(value: String): String {
        val builder = StringBuilder(value.length + 4)
        value.forEach { ch ->
            when (ch) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> builder.append(ch)
            }
        }
        return builder.toString()
    }

    /**
     * Reverses escapeYaml for double-quoted values. An unknown escape keeps only the next
     * character, so \x gives x, and a trailing lone backslash is kept. Single-quoted values turn
     * '' into ', and unquoted values come back trimmed as they are.
     */
    private fun unquoteYaml(raw: String): String {
        val value = raw.trim()
        if (value.length >= 2 && value.startsWith('"') && value.endsWith('"')) {
            val inner = value.substring(1, value.length - 1)
            val builder = StringBuilder(inner.length)
            var index = 0
            while (index < inner.length) {
                val ch = inner[index]
                if (ch != '\\' || index + 1 >= inner.length) {
                    builder.append(ch)
                    index += 1
                    continue
                }
                when (val next = inner[index + 1]) {
                    'n' -> builder.append('\n')
                    'r' -> builder.append('\r')
                    't' -> builder.append('\t')
                    '\\' -> builder.append('\\')
                    '"' -> builder.append('"')
                    else -> builder.append(next)
                }
                index += 2
            }
            return builder.toString()
        }
        if (value.length >= 2 && value.startsWith('\'') && value.endsWith('\'')) {
            return value.substring(1, value.length - 1).replace("''", "'")
        }
        return value
    }
}
