package com.elsalin.core.ime.profile

object SchemaInspector {

    /** 二简槽位（两字母编码）中首条为多字词的占比，达到此值即判为音形方案。 */
    const val YINXING_MULTI_CHAR_SLOT_THRESHOLD = 0.25

    data class ParsedSchemaMetadata(
        val schemaId: String,
        val displayName: String,
        val translators: List<String>,
        val spellerAlphabet: String,
        val maxCodeLength: Int?,
        val autoSelect: Boolean,
        val autoSelectPattern: String,
        val hasSpellerAlgebra: Boolean,
        val spellerAlgebraLines: List<String>,
        val enableSentence: Boolean?,
        val mainDictionary: String?,
        val reverseLookupDict: String?,
        val affixPrefixes: Set<String>,
        val customPhraseUserDicts: List<String>,
        val hasLuaTranslators: Boolean,
    )

    fun parseSchemaYaml(schemaYaml: String): ParsedSchemaMetadata {
        val translators = mutableListOf<String>()
        val spellerAlgebraLines = mutableListOf<String>()
        var schemaId = "custom"
        var displayName = "自定义方案"
        var spellerAlphabet = "abcdefghijklmnopqrstuvwxyz"
        var maxCodeLength: Int? = null
        var autoSelect = false
        var autoSelectPattern = ""
        var enableSentence: Boolean? = null
        var mainDictionary: String? = null
        var reverseLookupDictionary: String? = null
        val affixPrefixes = linkedSetOf<String>()
        // `user_dict:` entries found in `custom_phrase*:` blocks.
        val customPhraseUserDicts = mutableListOf<String>()
        var hasLuaTranslators = false

        var currentTopLevel = ""
        var currentSection = ""

        // Minimal line-based YAML walker for Rime schema files. Assumes:
        //   - `key: value` one per line
        //   - top-level section headers at indent 0, sub-sections at indent 1..3,
        //     each a single name followed by ':' with no value
        for (line in schemaYaml.lineSequence()) {
            val stripped = stripYamlComment(line)
            if (stripped.isBlank()) continue
            val indent = stripped.takeWhile { it.isWhitespace() }.length.coerceAtLeast(0)
            val trimmed = stripped.trim()

            // Top-level key (indent == 0)
            if (indent == 0 && trimmed.endsWith(":") && !trimmed.startsWith("-")) {
                currentTopLevel = trimmed.removeSuffix(":").trim()
                currentSection = ""
                continue
            }

            // Second-level sub-key (indent 1..3)
            if (indent >= 1 && indent < 4 && trimmed.endsWith(":") && !trimmed.startsWith("-")) {
                currentSection = trimmed.removeSuffix(":").trim()
                continue
            }

            when (currentTopLevel) {
                "schema" -> when {
                    // schema_id is accepted at any depth under schema:, unlike name:.
                    trimmed.startsWith("schema_id:") -> schemaId = cleanYamlScalar(trimmed.substringAfter("schema_id:"))
                    // Only a `name:` directly under `schema:` counts, not one inside a sub-section.
                    trimmed.startsWith("name:") && currentSection.isEmpty() ->
                        displayName = cleanYamlScalar(trimmed.substringAfter("name:"))
                }
                "engine" -> if (currentSection == "translators" && trimmed.startsWith("-")) {
                    val translator = cleanYamlScalar(trimmed.removePrefix("-"))
                    translators += translator
                    if (translator.startsWith("lua_translator")) hasLuaTranslators = true
                }
                "translator" -> when {
                    trimmed.startsWith("dictionary:") -> {
                        val dict = cleanYamlScalar(trimmed.substringAfter("dictionary:"))
                        mainDictionary = if (dict.isBlank()) null else dict
                    }
                    trimmed.startsWith("enable_sentence:") ->
                        enableSentence = cleanYamlScalar(trimmed.substringAfter("enable_sentence:")).toBooleanStrictOrNull()
                }
                "speller" -> when {
                    trimmed.startsWith("alphabet:") ->
                        spellerAlphabet = cleanYamlScalar(trimmed.substringAfter("alphabet:"))
                    trimmed.startsWith("max_code_length:") ->
                        maxCodeLength = cleanYamlScalar(trimmed.substringAfter("max_code_length:")).toIntOrNull()
                    trimmed.startsWith("auto_select:") ->
                        autoSelect = cleanYamlScalar(trimmed.substringAfter("auto_select:")).equals("true", ignoreCase = true)
                    trimmed.startsWith("auto_select_pattern:") ->
                        autoSelectPattern = cleanYamlScalar(trimmed.substringAfter("auto_select_pattern:"))
                    currentSection == "algebra" && trimmed.startsWith("-") ->
                        spellerAlgebraLines += cleanYamlScalar(trimmed.removePrefix("-"))
                }
                // reverse_lookup:\n dictionary: <rime-dict-name>
                "reverse_lookup" ->
                    if (trimmed.startsWith("dictionary:")) {
                        val dict = cleanYamlScalar(trimmed.substringAfter("dictionary:"))
                        reverseLookupDictionary = if (dict.isBlank()) null else dict
                    }
                "recognizer" ->
                    if (currentSection == "patterns" && trimmed.contains(":")) {
                        // The value is taken after the first ':', so the pattern key itself is
                        // discarded.
                        val pattern = cleanYamlScalar(trimmed.substringAfter(":"))
                        extractAffixGuardsFromPattern(pattern, affixPrefixes)
                    }
                else -> {
                    // `custom_phrase` and `custom_phrase_*` blocks carry a `user_dict:` entry.
                    if (currentTopLevel.startsWith("custom_phrase") && trimmed.startsWith("user_dict:")) {
                        val ref = cleanYamlScalar(trimmed.substringAfter("user_dict:"))
                        if (ref.isNotEmpty()) customPhraseUserDicts += ref
                    } else if (currentTopLevel.endsWith("_mode") && trimmed.startsWith("prefix:")) {
                        // `<x>_mode: prefix:` with a 2..3-char lowercase prefix counts as an affix prefix.
                        val raw = cleanYamlScalar(trimmed.substringAfter("prefix:"))
                        // For example, "ok" or "abc" is accepted, while "o" or "Ok" is not.
                        if (raw.length in 2..3 && raw.all { it in 'a'..'z' }) affixPrefixes += raw
                    }
                }
            }
        }

        /**
         * This runs after the loop, so where auto_select_pattern appears in the file does not
         * matter. The linked set keeps first-seen order and collapses duplicates.
         */
        extractAffixGuardsFromPattern(autoSelectPattern, affixPrefixes)

        return ParsedSchemaMetadata(
            schemaId = schemaId,
            displayName = displayName,
            translators = translators,
            spellerAlphabet = spellerAlphabet,
            maxCodeLength = maxCodeLength,
            autoSelect = autoSelect,
            autoSelectPattern = autoSelectPattern,
            hasSpellerAlgebra = spellerAlgebraLines.isNotEmpty(),
            spellerAlgebraLines = spellerAlgebraLines,
            enableSentence = enableSentence,
            mainDictionary = mainDictionary,
            reverseLookupDict = reverseLookupDictionary,
            affixPrefixes = affixPrefixes,
            customPhraseUserDicts = customPhraseUserDicts,
            hasLuaTranslators = hasLuaTranslators,
        )
    }

    /**
     * 统计 26×26 个两字母编码槽位中，首条词条为多字（≥2 个码点）的槽位占比。
     * 有 `...` 表头时按 `columns:` 定位 text/code 列，否则按内容猜测哪一列是编码。
     */
    fun computeTwoBriefMultiCharRatioFromDict(dictYamlContent: CharSequence): Double {
        // Slots are the 26×26 two-letter codes "aa".."zz", so both arrays hold 676 entries; seen
        // records whether a slot's first entry has already been taken.
        val multiChar = BooleanArray(676)
        val seen = BooleanArray(676)
        val lines = dictYamlContent.toString().lines()
        val headerEnd = lines.indexOfFirst { it.trim() == "..." }
        val hasHeader = headerEnd >= 0
        var textIndex = 0
        var codeIndex = 1
        if (hasHeader) {
            val columns = mutableListOf<String>()
            var inColumns = false
            for (idx in 0 until headerEnd) {
                val s = stripYamlComment(lines[idx]).trim()
                if (s.isEmpty() || s == "---") continue
                if (s == "columns:") {
                    inColumns = true
                } else if (inColumns) {
                    if (s.startsWith("-")) {
                        columns += cleanYamlScalar(s.removePrefix("-")).lowercase()
                    } else if (!lines[idx].first().isWhitespace()) {
                        inColumns = false
                    }
                }
            }
            if (columns.isNotEmpty()) {
                // A missing "text" or "code" column falls back to the headerless default of 0 or
                // 1.
                textIndex = columns.indexOf("text").let { if (it < 0) 0 else it }
                codeIndex = columns.indexOf("code").let { if (it < 0) 1 else it }
            }
        }
        val start = if (hasHeader) headerEnd + 1 else 0
        for (idx in start until lines.size) {
            val line = lines[idx]
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            // Columns are split on tabs only. A line with fewer than two fields carries no code
            // and is skipped.
            val fields = line.split('\t')
            if (fields.size < 2) continue
            val (text, code) = if (!hasHeader) {
                val first = fields[0].trim()
                val second = fields[1].trim()
                // 无表头时，全由 a-z 或 ';' 组成的一列视为编码
                if (first.all { it in 'a'..'z' || it == ';' }) second to first else first to second
            } else {
                (fields.getOrNull(textIndex)?.trim() ?: "") to (fields.getOrNull(codeIndex)?.trim() ?: "")
            }
            // Only codes of exactly two lowercase letters count. Texts containing '$' or '{' are
            // skipped so they cannot claim a slot.
            if (code.length == 2 && code[0] in 'a'..'z' && code[1] in 'a'..'z' &&
                text.isNotEmpty() && '$' !in text && '{' !in text
            ) {
                // Row-major index: "ba" maps to 1 * 26 + 0 = 26, and "zz" maps to 675.
                val slot = (code[0] - 'a') * 26 + (code[1] - 'a')
                // 每个槽位只看首条词条
                if (!seen[slot]) {
                    seen[slot] = true
                    // Code points are counted rather than chars, so one character stored as a
                    // surrogate pair still counts as a single character.
                    multiChar[slot] = text.codePointCount(0, text.length) >= 2
                }
            }
        }
        // The divisor is always 676, not the number of slots seen, so empty slots count as not
        // multi-char. For example, 169 multi-char slots give 169 / 676 = 0.25.
        return multiChar.count { it } / 676.0
    }

    fun inspect(
        schemaYaml: String,
        dictYamlContent: CharSequence? = null,
        // 二简槽位多字占比的探测结果；null 时若给了 dictYamlContent 则从中计算。
        probedTwoBriefMultiCharRatio: Double? = null,
        // 可选 TOML 覆盖原文；非空白时经 TypeFreeTomlParser 叠加在自动派发结果之上。
        tomlOverrideContent: String? = null,
    ): SchemaProfile {
        val parsed = parseSchemaYaml(schemaYaml)
        // 显式传入优先；否则尝试内联 dict；都没有则走名字兜底。
        val probedRatio = probedTwoBriefMultiCharRatio
            ?: dictYamlContent?.let { computeTwoBriefMultiCharRatioFromDict(it) }
        val hasPinyinTranslator = parsed.translators.any { it == "script_translator" || it.startsWith("script_translator@") }
        // enable_sentence counts as enabled unless it parsed to exactly false. Only a plain
        // "table_translator" entry blocks this mode; a "table_translator@x" entry does not.
        val sentencePinyinMode = hasPinyinTranslator &&
            parsed.enableSentence != false &&
            parsed.translators.none { it == "table_translator" }
        val pushTopupCodeEligible = !sentencePinyinMode && isPushTopupPattern(parsed)
        val archetype =
            when {
                sentencePinyinMode -> SchemaArchetype.SENTENCE_PINYIN
                pushTopupCodeEligible -> SchemaArchetype.PUSH_TOPUP_CODE
                probedRatio != null -> if (probedRatio >= YINXING_MULTI_CHAR_SLOT_THRESHOLD) {
                    SchemaArchetype.FIXED_YINXING
                } else {
                    SchemaArchetype.FIXED_SHAPECODE
                }
                // 无词库可探测时退回名字启发：id 含 flypy 或名称含小鹤音形 → 音形，其余 → 形码。
                parsed.schemaId.contains("flypy", ignoreCase = true) ||
                    parsed.displayName.contains("小鹤音形") -> SchemaArchetype.FIXED_YINXING
                else -> SchemaArchetype.FIXED_SHAPECODE
            }
        // 音形方案的字母表去掉 ';'。
        val alphabet = if (archetype == SchemaArchetype.FIXED_YINXING) {
            // Removing ';' here means the check below always offers ';' as a separator for
            // FIXED_YINXING.
            parsed.spellerAlphabet.replace(";", "")
        } else {
            parsed.spellerAlphabet
        }
        // ';' 不在字母表中时才可用作分隔键。
        val balanceMainSepKey: Char? = if (!alphabet.contains(';')) ';' else null
        // This requires an exact id match, unlike the contains("flypy") check used for archetype
        // selection.
        val isFlypy = parsed.schemaId == "flypy"
        val profile = when (archetype) {
            SchemaArchetype.FIXED_YINXING -> {
                // The ok/os default applies only when nothing was parsed and the id is exactly
                // "flypy".
                val affixPrefixes = parsed.affixPrefixes.ifEmpty {
                    if (parsed.schemaId == "flypy") setOf("ok", "os") else emptySet()
                }
                SchemaProfile(
                    parsed.schemaId,
                    parsed.displayName,
                    SchemaArchetype.FIXED_YINXING,
                    4,
                    true,
                    false,
                    balanceMainSepKey,
                    true,
                    true,
                    true,
                    true,
                    true,
                    true,
                    isFlypy,
                    parsed.reverseLookupDict,
                    affixPrefixes,
                    alphabet,
                )
            }

            SchemaArchetype.PUSH_TOPUP_CODE ->
                SchemaProfile(
                    parsed.schemaId,
                    parsed.displayName,
                    SchemaArchetype.PUSH_TOPUP_CODE,
                    parsed.maxCodeLength ?: 0,
                    true,
                    false,
                    balanceMainSepKey,
                    true,
                    balanceMainSepKey != null,
                    false,
                    false,
                    false,
                    false,
                    isFlypy,
                    parsed.reverseLookupDict,
                    parsed.affixPrefixes,
                    alphabet,
                )

            SchemaArchetype.FIXED_SHAPECODE ->
                SchemaProfile(
                    parsed.schemaId,
                    parsed.displayName,
                    SchemaArchetype.FIXED_SHAPECODE,
                    parsed.maxCodeLength ?: 4,
                    true,
                    false,
                    balanceMainSepKey,
                    true,
                    true,
                    false,
                    true,
                    true,
                    true,
                    isFlypy,
                    parsed.reverseLookupDict,
                    parsed.affixPrefixes,
                    alphabet,
                )

            SchemaArchetype.SENTENCE_PINYIN ->
                SchemaProfile(
                    parsed.schemaId,
                    parsed.displayName,
                    SchemaArchetype.SENTENCE_PINYIN,
                    0,
                    false,
                    true,
                    balanceMainSepKey,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    isFlypy,
                    parsed.reverseLookupDict,
                    emptySet(),
                    alphabet,
                )
        }
        // A blank override is ignored. Otherwise the parser's result is returned in place of
        // profile.
        if (!tomlOverrideContent.isNullOrBlank()) {
            return TypeFreeTomlParser.parse(tomlOverrideContent, profile)
        }
        return profile
    }

    /**
     * Push/top-up code recognition: an `xkjd*`/`sbzr*`/`sbfm*`/`sbjm*` or `*jiandao*` schema id,
     * a 键道/顶功/声笔 display-name marker, or a matching auto_select_pattern is enough. Otherwise a
     * table_translator schema with at least three speller algebra rules, two or more of them
     * without a backtick, also qualifies.
     */
    private fun isPushTopupPattern(meta: ParsedSchemaMetadata): Boolean {
        val id = meta.schemaId.lowercase()
        val name = meta.displayName
        val idSaysTopup = id.startsWith("xkjd") || id.contains("jiandao") ||
            id.startsWith("sbzr") || id.startsWith("sbfm") || id.startsWith("sbjm")
        val nameSaysTopup = name.contains("键道") || name.contains("顶功") || name.contains("声笔")
        val pat = meta.autoSelectPattern
        // The contains checks test the whole pattern. If "[a-z]" or "[ks]" appears anywhere, the
        // generic bracket rule is off even when other classes are present; "^x[bc]" qualifies,
        // "^[a-z]+[xy]" does not.
        val patSaysTopup = pat.contains("[aiouv]") || pat.contains("[aeiou]") ||
            pat.contains("[vui]") ||
            // Any other bracketed class except `[a-z]` / `[ks]`.
            (pat.contains("[") && !pat.contains("[a-z]") && !pat.contains("[ks]"))
        if (idSaysTopup || nameSaysTopup || patSaysTopup) return true

        val translators = meta.translators
        // startsWith lets "table_translator@x" entries count too.
        if (translators.none { it.startsWith("table_translator") }) return false
        val algebraCount = meta.spellerAlgebraLines.size
        // Counts algebra rules without a backtick. Three rules with two or more such rules pass.
        val fourCodeDerivedDelete = meta.spellerAlgebraLines.count { "`" !in it }
        return algebraCount >= 3 && fourCodeDerivedDelete >= 2
    }

    /** Collects two-letter prefixes from patterns like `x[abc]` and `^xy[^a-z` / `^xy[a-z`. */
    private fun extractAffixGuardsFromPattern(pattern: String, target: MutableSet<String>) {
        if (pattern.isEmpty()) return
        // For example, "o[ks]" adds "ok" and "os".
        for (match in Regex("""([a-z])\[([a-z]+)]""").findAll(pattern)) {
            val head = match.groupValues[1]
            val tails = match.groupValues[2]
            for (c in tails) {
                target += head + c
            }
        }
        // For example, "^oq[^a-z" and "^oq[a-z" both add "oq".
        for (match in Regex("""\^([a-z]{2})\[\^?a-z""").findAll(pattern)) {
            target += match.groupValues[1]
        }
    }

    /** Cuts a `#` comment that is outside quotes and at line start or after whitespace. */
    private fun stripYamlComment(line: String): String {
        var inDouble = false
        var inSingle = false
        for (i in line.indices) {
            val c = line[i]
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle
            } else if (c == '"' && !inSingle && (i == 0 || line[i - 1] != '\\')) {
                inDouble = !inDouble
            } else if (c == '#' && !inSingle && !inDouble && (i == 0 || line[i - 1].isWhitespace())) {
                return line.substring(0, i)
            }
        }
        return line
    }

    /** Trims the value and removes one pair of surrounding single or double quotes. */
    private fun cleanYamlScalar(raw: String): String {
        var s = raw.trim()
        if (s.length >= 2) {
            // Quotes are removed only when the same kind opens and closes the value, and only one
            // pair; the length guard keeps a lone quote as is.
            if ((s.startsWith('"') && s.endsWith('"')) || (s.startsWith('\'') && s.endsWith('\''))) {
                s = s.substring(1, s.length - 1)
            }
        }
        return s
    }
}
