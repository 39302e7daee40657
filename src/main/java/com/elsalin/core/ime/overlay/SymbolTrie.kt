/*
 * Builds a character trie of overlay symbol shortcuts and turns a typed prefix into a list of
 * EnhancedCandidate items. Entries come from the default list, from a line-based YAML subset read
 * by parseQuickSymbolsYaml, or from mergeExtractedEntries. Each of these paths builds a new
 * SymbolTrie, because the trie is filled only once, in init. collectCandidates uses findNode to
 * reach the prefix node and lists the exact match first, then its descendants depth-first in
 * insertion order. toCandidate maps each action to display, commit and hint text, and
 * serializeQuickSymbolsYaml writes the settings and entries in the layout the parser matches.
 */
package com.elsalin.core.ime.overlay

import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.coordinator.DirectCommandType
import com.elsalin.core.ime.coordinator.EnhancedCandidate

/**
 * The guideKey and both double-tap strings are only stored and serialized here. showAllOnEnter
 * decides whether an empty prefix lists anything. The order of entries decides the candidate
 * order.
 */
class SymbolTrie(
    val guideKey: Char = ';',
    val doubleTapCommit: String = "；",
    val doubleTapAsciiCommit: String = ";",
    val showAllOnEnter: Boolean = true,
    entries: List<OverlaySymbolEntry> = defaultXiaoheEntries()
) {
    /**
     * entry is set only when some key ends exactly at this node. Because children is a
     * LinkedHashMap, the depth-first walk visits children in the order their characters first
     * appeared.
     */
    class Node {
        var entry: OverlaySymbolEntry? = null
        val children = LinkedHashMap<Char, Node>()
        val hasChildren: Boolean get() = children.isNotEmpty()
    }

    private val root = Node()
    /**
     * Keeps every entry as given, including empty-key and duplicate-key ones, so size and
     * entriesList can count entries the trie itself skipped or overwrote.
     */
    private val orderedEntries = entries.toList()

    init {
        for (entry in orderedEntries) {
            // Skipping empty keys keeps root without an entry, since findNode("") returns root.
            if (entry.key.isEmpty()) continue
            var node = root
            for (ch in entry.key) {
                // Keys share paths. With "m" and "mq", the 'm' node holds the "@" entry and has
                // one child 'q'.
                node = node.children.getOrPut(ch) { Node() }
            }
            // With a duplicate key, the later entry wins in the trie, but both stay in
            // orderedEntries.
            node.entry = entry
        }
    }

    val size: Int get() = orderedEntries.size

    fun entriesList(): List<OverlaySymbolEntry> = orderedEntries

    /**
     * Builds the result in a LinkedHashMap keyed by key. An overridden key keeps its original
     * position, new keys are appended, and duplicate keys in orderedEntries collapse to the last
     * one.
     */
    fun mergeExtractedEntries(extraEntries: List<OverlaySymbolEntry>): SymbolTrie {
        if (extraEntries.isEmpty()) return this
        val mergeMap = LinkedHashMap<String, OverlaySymbolEntry>(orderedEntries.size + extraEntries.size)
        orderedEntries.forEach { mergeMap[it.key] = it }
        // Extracted entries may only override keys that are unused or bound to plain text.
        extraEntries.forEach { incoming ->
            if (incoming.key.isEmpty()) return@forEach
            val existing = mergeMap[incoming.key]
            // With the defaults, an incoming "y" is dropped because "y" is PairedText, an incoming
            // "b" replaces the full-width space, and an incoming "zz" is added at the end. A later
            // incoming duplicate can also replace an earlier incoming PlainText.
            if (existing == null || existing.action is CommitAction.PlainText) {
                mergeMap[incoming.key] = incoming
            }
        }
        return SymbolTrie(
            guideKey = guideKey,
            doubleTapCommit = doubleTapCommit,
            doubleTapAsciiCommit = doubleTapAsciiCommit,
            showAllOnEnter = showAllOnEnter,
            entries = mergeMap.values.toList()
        )
    }

    /**
     * quote escapes exactly the backslash, quote, \n, \r and \t that unquoteYaml decodes. Keys are
     * written unquoted.
     */
    fun serializeQuickSymbolsYaml(): String = buildString {
        fun quote(raw: String): String {
            val escaped = buildString(raw.length + 4) {
                raw.forEach { ch ->
                    when (ch) {
                        '\\' -> append("\\\\")
                        '"' -> append("\\\"")
                        '\n' -> append("\\n")
                        '\r' -> append("\\r")
                        '\t' -> append("\\t")
                        else -> append(ch)
                    }
                }
            }
            return "\"$escaped\""
        }

        appendLine("# TypeFree Overlay Quick Symbols")
        appendLine("guide_key: ${quote(guideKey.toString())}")
        appendLine("double_tap_commit: ${quote(doubleTapCommit)}")
        appendLine("double_tap_ascii_commit: ${quote(doubleTapAsciiCommit)}")
        appendLine("show_all_on_enter: $showAllOnEnter")
        appendLine()
        appendLine("entries:")

        orderedEntries.forEach { entry ->
            val labelPart = if (entry.label.isNotEmpty()) ", label: ${quote(entry.label)}" else ""
            // A Command other than OPEN_JEV_COPILOT, and any other action, is written as plain
            // text with displayText, so parsing it back yields a PlainText entry.
            val body = when (val action = entry.action) {
                is CommitAction.PairedText -> "type: \"pair\", left: ${quote(action.left)}, right: ${quote(action.right)}$labelPart"
                is CommitAction.UndoLastCommit -> "type: \"undo_last_commit\"$labelPart"
                is CommitAction.RepeatLastCommit -> "type: \"repeat_last_commit\"$labelPart"
                is CommitAction.Command -> if (action.commandType == DirectCommandType.OPEN_JEV_COPILOT) "type: \"open_jev_copilot\"$labelPart" else "type: \"plain\", text: ${quote(entry.displayText)}$labelPart"
                is CommitAction.PlainText -> "type: \"plain\", text: ${quote(action.text)}$labelPart"
                else -> "type: \"plain\", text: ${quote(entry.displayText)}$labelPart"
            }
            appendLine("  ${entry.key}: { $body }")
        }
    }

    /**
     * Returns root for an empty prefix and null as soon as a character has no child.
     */
    fun findNode(prefix: String): Node? {
        var node = root
        for (ch in prefix) {
            node = node.children[ch] ?: return null
        }
        return node
    }

    /**
     * An empty prefix lists only single-character entries, with their keys shown, or nothing if
     * showAllOnEnter is false. Otherwise the exact entry comes first without its key, then the
     * descendants with keys. For example, with the defaults, "m" gives "@" with an empty hint,
     * then ① to ⑩ with hints "mq" to "mp".
     */
    fun collectCandidates(prefix: String, lastCommittedPreview: String = ""): List<EnhancedCandidate> {
        if (prefix.isEmpty()) {
            if (!showAllOnEnter) return emptyList()
            // This reads orderedEntries, not the trie, so duplicate single-character keys appear
            // once per entry.
            val singles = orderedEntries.filter { it.key.length == 1 }
            return singles.map { toCandidate(it, showKey = true, lastCommittedPreview = lastCommittedPreview) }
        }

        val node = findNode(prefix) ?: return emptyList()
        val result = ArrayList<EnhancedCandidate>(12)
        node.entry?.let {
            result.add(toCandidate(it, showKey = false, lastCommittedPreview = lastCommittedPreview))
        }
        collectDfs(result, node, lastCommittedPreview)
        return result
    }

    private fun collectDfs(
        output: ArrayList<EnhancedCandidate>,
        node: Node,
        lastCommittedPreview: String
    ) {
        // Pre-order: each child's entry is added before that child's own descendants.
        for (child in node.children.values) {
            child.entry?.let {
                output.add(toCandidate(it, showKey = true, lastCommittedPreview = lastCommittedPreview))
            }
            collectDfs(output, child, lastCommittedPreview)
        }
    }

    private fun toCandidate(
        entry: OverlaySymbolEntry,
        showKey: Boolean,
        lastCommittedPreview: String
    ): EnhancedCandidate {
        // RepeatLastCommit shows the caller's preview or a placeholder when it is empty. A
        // full-width space and a tab get visible placeholders because their raw text would be
        // blank.
        val displayText = when (entry.action) {
            is CommitAction.RepeatLastCommit -> lastCommittedPreview.ifEmpty { "↻重复" }
            is CommitAction.UndoLastCommit -> "↶撤回"
            is CommitAction.PairedText -> entry.action.left + entry.action.right
            is CommitAction.PlainText -> {
                when (entry.action.text) {
                    "\u3000" -> "␣全角"
                    "\t" -> "⇥Tab"
                    else -> entry.displayText
                }
            }
            else -> entry.displayText
        }

        // Joins the key and the label with "·" only when both are present. Entry "t" gives "t·Tab"
        // when the key is shown and "Tab" when it is not.
        val labelText = buildString {
            if (showKey) append(entry.key)
            if (entry.label.isNotEmpty()) {
                if (isNotEmpty()) append("·")
                append(entry.label)
            }
        }

        // PlainText commits its raw text, so "t" commits a real tab while showing "⇥Tab". Undo,
        // repeat and command actions fall back to the display text computed above.
        val commitText = when (entry.action) {
            is CommitAction.PlainText -> entry.action.text
            is CommitAction.PairedText -> entry.action.left + entry.action.right
            else -> displayText
        }

        return EnhancedCandidate(
            displayText = displayText,
            commitText = commitText,
            codeHint = labelText,
            action = entry.action
        )
    }

    companion object {
        /**
         * A line-by-line reader, not a full YAML parser. Settings are found by prefix on trimmed
         * lines, and the last occurrence wins. Unmatched lines, including "entries:", are ignored
         * silently. The starting values match the constructor defaults.
         */
        fun parseQuickSymbolsYaml(yamlContent: String): SymbolTrie {
            val parsedEntries = ArrayList<OverlaySymbolEntry>(40)
            // Keys must be 1–4 ASCII letters or digits, and the body must be one line. The greedy
            // (.*) captures up to the last '}'.
            val entryPattern = Regex("^\\s*([a-zA-Z0-9]{1,4}):\\s*\\{(.*)}\\s*$")
            var guideKey = ';'
            var doubleTapCommit = "；"
            var doubleTapAsciiCommit = ";"
            var showAllOnEnter = true

            yamlContent.lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith("#")) {
                    return@forEach
                }

                when {
                    line.startsWith("guide_key:") -> {
                        val raw = unquoteYaml(line.substringAfter("guide_key:"))
                        // Only the first character is used. An empty value keeps ';'.
                        if (raw.isNotEmpty()) guideKey = raw[0]
                    }
                    line.startsWith("double_tap_commit:") -> {
                        doubleTapCommit = unquoteYaml(line.substringAfter("double_tap_commit:"))
                    }
                    line.startsWith("double_tap_ascii_commit:") -> {
                        doubleTapAsciiCommit = unquoteYaml(line.substringAfter("double_tap_ascii_commit:"))
                    }
                    line.startsWith("show_all_on_enter:") -> {
                        // Only the exact strings "true" and "false" are accepted, and anything
                        // else becomes true.
                        showAllOnEnter = line.substringAfter("show_all_on_enter:").trim().toBooleanStrictOrNull() ?: true
                    }
                    else -> {
                        // Matched against rawLine. The pattern allows leading spaces, so indented
                        // entries match.
                        val match = entryPattern.matchEntire(rawLine) ?: return@forEach
                        val key = match.groupValues[1]
                        val bodyMap = parseInlineObject(match.groupValues[2])
                        // A missing type and an unknown type both fall through to the plain-text
                        // branch.
                        val type = bodyMap["type"] ?: "plain"
                        val label = bodyMap["label"].orEmpty()
                        val entry = when (type) {
                            "pair" -> {
                                val left = bodyMap["left"].orEmpty()
                                val right = bodyMap["right"].orEmpty()
                                OverlaySymbolEntry(
                                    key = key,
                                    displayText = left + right,
                                    label = label,
                                    action = CommitAction.PairedText(left = left, right = right)
                                )
                            }
                            "undo_last_commit" -> OverlaySymbolEntry(
                                key = key,
                                displayText = "↶撤回",
                                label = label.ifEmpty { "撤回上屏" },
                                action = CommitAction.UndoLastCommit
                            )
                            "repeat_last_commit" -> OverlaySymbolEntry(
                                key = key,
                                displayText = "↻重复",
                                label = label.ifEmpty { "重复上屏" },
                                action = CommitAction.RepeatLastCommit
                            )
                            "open_jev_copilot" -> OverlaySymbolEntry(
                                key = key,
                                displayText = "✦军师",
                                label = label.ifEmpty { "Jev军师" },
                                action = CommitAction.Command(DirectCommandType.OPEN_JEV_COPILOT)
                            )
                            else -> {
                                // A plain entry without text still parses, with empty display and
                                // commit text.
                                val text = bodyMap["text"].orEmpty()
                                OverlaySymbolEntry(
                                    key = key,
                                    displayText = text,
                                    label = label,
                                    action = CommitAction.PlainText(text)
                                )
                            }
                        }
                        parsedEntries.add(entry)
                    }
                }
            }

            return SymbolTrie(
                guideKey = guideKey,
                doubleTapCommit = doubleTapCommit,
                doubleTapAsciiCommit = doubleTapAsciiCommit,
                showAllOnEnter = showAllOnEnter,
                entries = parsedEntries.ifEmpty { defaultXiaoheEntries() }
            )
        }

        fun defaultXiaohe(): SymbolTrie = SymbolTrie()

        /**
         * 26 single-letter keys plus ten "m"-prefixed keys, so "m" is both an entry and a prefix.
         * The order here is the candidate order.
         */
        fun defaultXiaoheEntries(): List<OverlaySymbolEntry> = listOf(
            OverlaySymbolEntry("q", "：“", action = CommitAction.PlainText("：“")),
            OverlaySymbolEntry("w", "？", action = CommitAction.PlainText("？")),
            OverlaySymbolEntry("e", "（", action = CommitAction.PlainText("（")),
            OverlaySymbolEntry("r", "）", action = CommitAction.PlainText("）")),
            OverlaySymbolEntry("t", "\t", "Tab", CommitAction.PlainText("\t")),
            OverlaySymbolEntry("y", "《》", action = CommitAction.PairedText("《", "》")),
            OverlaySymbolEntry("u", "『", action = CommitAction.PlainText("『")),
            OverlaySymbolEntry("i", "↶撤回", "撤回上屏", CommitAction.UndoLastCommit),
            OverlaySymbolEntry("o", "「」", action = CommitAction.PairedText("「", "」")),
            OverlaySymbolEntry("p", "『』", action = CommitAction.PairedText("『", "』")),
            OverlaySymbolEntry("a", "！", action = CommitAction.PlainText("！")),
            OverlaySymbolEntry("s", "……", action = CommitAction.PlainText("……")),
            OverlaySymbolEntry("d", "、", action = CommitAction.PlainText("、")),
            OverlaySymbolEntry("f", "↻重复", "重复上屏", CommitAction.RepeatLastCommit),
            OverlaySymbolEntry("g", "·", action = CommitAction.PlainText("·")),
            OverlaySymbolEntry("h", "[]", action = CommitAction.PairedText("[", "]")),
            OverlaySymbolEntry("j", "“”", action = CommitAction.PairedText("“", "”")),
            OverlaySymbolEntry("k", "（）", action = CommitAction.PairedText("（", "）")),
            OverlaySymbolEntry("l", "〔〕", action = CommitAction.PairedText("〔", "〕")),
            OverlaySymbolEntry("z", "”", action = CommitAction.PlainText("”")),
            OverlaySymbolEntry("x", "→", action = CommitAction.PlainText("→")),
            OverlaySymbolEntry("c", "’", action = CommitAction.PlainText("’")),
            OverlaySymbolEntry("v", "——", action = CommitAction.PlainText("——")),
            OverlaySymbolEntry("b", "\u3000", "全角空格", CommitAction.PlainText("\u3000")),
            OverlaySymbolEntry("n", "=", action = CommitAction.PlainText("=")),
            OverlaySymbolEntry("m", "@", action = CommitAction.PlainText("@")),
            OverlaySymbolEntry("mq", "①", action = CommitAction.PlainText("①")),
            OverlaySymbolEntry("mw", "②", action = CommitAction.PlainText("②")),
            OverlaySymbolEntry("me", "③", action = CommitAction.PlainText("③")),
            OverlaySymbolEntry("mr", "④", action = CommitAction.PlainText("④")),
            OverlaySymbolEntry("mt", "⑤", action = CommitAction.PlainText("⑤")),
            OverlaySymbolEntry("my", "⑥", action = CommitAction.PlainText("⑥")),
            OverlaySymbolEntry("mu", "⑦", action = CommitAction.PlainText("⑦")),
            OverlaySymbolEntry("mi", "⑧", action = CommitAction.PlainText("⑧")),
            OverlaySymbolEntry("mo", "⑨", action = CommitAction.PlainText("⑨")),
            OverlaySymbolEntry("mp", "⑩", action = CommitAction.PlainText("⑩"))
        )

        /**
         * A value is a double-quoted string with backslash escapes, a single-quoted string, or
         * bare text up to ',' or '}', trimmed by unquoteYaml. For example, type: "pair", left:
         * "《", right: "》" gives type=pair, left=《, right=》. A repeated key keeps its last value.
         */
        private fun parseInlineObject(body: String): Map<String, String> {
            val map = linkedMapOf<String, String>()
            val pairPattern = Regex("([a-zA-Z0-9_]+)\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[^,}]+)")
            pairPattern.findAll(body).forEach { match ->
                val key = match.groupValues[1].trim()
                val value = unquoteYaml(match.groupValues[2])
                map[key] = value
            }
            return map
        }

        /**
         * A double-quoted value decodes \\, \", \n, \r and \t, and any other escape keeps the
         * following character, so "a\tb" becomes a, tab, b. A single-quoted value is only stripped
         * of its quotes, and anything else is returned trimmed.
         */
        private fun unquoteYaml(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.length >= 2 && trimmed.startsWith('"') && trimmed.endsWith('"')) {
                val inner = trimmed.substring(1, trimmed.length - 1)
                return buildString(inner.length) {
                    var index = 0
                    while (index < inner.length) {
                        val ch = inner[index]
                        // The bounds check keeps a trailing lone backslash as a literal character.
                        if (ch == '\\' && index + 1 < inner.length) {
                            when (val next = inner[++index]) {
                                '\\' -> append('\\')
                                '"' -> append('"')
                                'n' -> append('\n')
                                'r' -> append('\r')
                                't' -> append('\t')
                                else -> append(next)
                            }
                        } else {
                            append(ch)
                        }
                        // After the ++index in an escape, this step moves past both characters of
                        // the pair.
                        index++
                    }
                }
            }
            if (trimmed.length >= 2 && trimmed.startsWith('\'') && trimmed.endsWith('\'')) {
                return trimmed.substring(1, trimmed.length - 1)
            }
            return trimmed
        }
    }
}
