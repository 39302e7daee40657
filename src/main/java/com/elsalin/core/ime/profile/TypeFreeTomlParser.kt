/*
 * Turns flat TOML-style key = value text into a SchemaProfile and writes a profile back out in the
 * same form. parse first collects the raw value for each key, then picks a seed: the given
 * baseProfile if there is one, or else a default built for the archetype. It then overrides each
 * seed field whose key is present and parses. serialize emits the keys parse reads, and escape
 * mirrors unquote, so a written manifest reads back to an equal profile for the fields it covers.
 */
package com.elsalin.core.ime.profile

/**
 * Minimal TOML reader for schema profiles: section headers are skipped,
 * scalars and inline string arrays are read. Unknown keys are ignored.
 */
object TypeFreeTomlParser {

    /**
     * Keys are gathered flat, whatever table header they sit under, and a repeated key keeps its
     * last value. Keys with an empty value are never stored, so they keep the seed's value.
     */
    fun parse(tomlContent: String, baseProfile: SchemaProfile? = null): SchemaProfile {
        val kv = linkedMapOf<String, String>()
        for (rawLine in tomlContent.lineSequence()) {
            val line = stripInlineComment(rawLine).trim()
            if (line.isEmpty() || line.startsWith("[")) continue
            val eq = line.indexOf('=')
            // Negative means the line has no '='; zero means the key before it would be empty.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim()
            val value = line.substring(eq + 1).trim()
            if (key.isNotEmpty() && value.isNotEmpty()) kv[key] = value
        }

        // The archetype name is unquoted and matched case-insensitively against the enum names. An
        // unknown name falls back to baseProfile's archetype, then to FIXED_YINXING. With a
        // baseProfile present, this value still replaces the base's archetype even though the
        // other seed fields come from the base.
        val archetype = kv["archetype"]?.let { raw ->
            SchemaArchetype.entries.firstOrNull { it.name.equals(unquote(raw), ignoreCase = true) }
        } ?: baseProfile?.archetype ?: SchemaArchetype.FIXED_YINXING

        // A baseProfile takes priority, so schema_id and display_name here only shape a fresh
        // default.
        val seed = baseProfile ?: defaultForArchetype(
            schemaId = kv["schema_id"]?.let(::unquote) ?: "custom",
            displayName = kv["display_name"]?.let(::unquote) ?: "自定义方案",
            archetype = archetype,
        )

        return seed.copy(
            schemaId = kv["schema_id"]?.let(::unquote)?.ifBlank { null } ?: seed.schemaId,
            displayName = kv["display_name"]?.let(::unquote)?.ifBlank { null } ?: seed.displayName,
            archetype = archetype,
            maxCodeLength = kv["max_code_length"]?.toIntOrNull() ?: seed.maxCodeLength,
            lockNaturalOrder = kv["lock_natural_order"]?.toBooleanStrictOrNull() ?: seed.lockNaturalOrder,
            allowAutoLearn = kv["allow_auto_learn"]?.toBooleanStrictOrNull() ?: seed.allowAutoLearn,
            // "none" or an empty value clears the guide key
            overlayGuideKey = kv["overlay_guide_key"].let { raw ->
                if (raw == null) seed.overlayGuideKey
                else if (raw.equals("none", ignoreCase = true) || unquote(raw).isEmpty()) null
                else unquote(raw).firstOrNull()
            },
            overlayShowAllOnEnter = kv["overlay_show_all_on_enter"]?.toBooleanStrictOrNull() ?: seed.overlayShowAllOnEnter,
            semicolonSelectsSecond = kv["semicolon_selects_second"]?.toBooleanStrictOrNull() ?: seed.semicolonSelectsSecond,
            reverseSplitEnabled = kv["reverse_split_enabled"]?.toBooleanStrictOrNull() ?: seed.reverseSplitEnabled,
            reverseSplitSuffixOnly = kv["reverse_split_suffix_only"]?.toBooleanStrictOrNull() ?: seed.reverseSplitSuffixOnly,
            fifthKeyTopCommit = kv["fifth_key_top_commit"]?.toBooleanStrictOrNull() ?: seed.fifthKeyTopCommit,
            autoCommitUniqueFull = kv["auto_commit_unique_full"]?.toBooleanStrictOrNull() ?: seed.autoCommitUniqueFull,
            directCommandsEnabled = kv["direct_commands_enabled"]?.toBooleanStrictOrNull() ?: seed.directCommandsEnabled,
            reverseLookupDict = kv["reverse_lookup_dict"]?.let(::unquote)?.ifBlank { null } ?: seed.reverseLookupDict,
            gt4GuardPrefixes = kv["gt4_guard_prefixes"]?.let(::parseStringArray)?.toSet() ?: seed.gt4GuardPrefixes,
            spellerAlphabet = kv["speller_alphabet"]?.let(::unquote)?.ifBlank { null } ?: seed.spellerAlphabet,
            autoEncodePhrasesEnabled = kv["auto_encode_phrases_enabled"]?.toBooleanStrictOrNull()
                ?: seed.autoEncodePhrasesEnabled,
        )
    }

    /**
     * The scalar keys are written every time. The three optional keys are written only when
     * non-empty, so on re-parse they fall back to the seed instead of being set to empty.
     */
    fun serialize(profile: SchemaProfile): String {
        val guide = profile.overlayGuideKey?.toString().orEmpty()
        val lr = profile.reverseLookupDict.orEmpty()
        // Sorting gives the set a stable output order across runs.
        val gt4 = profile.gt4GuardPrefixes.sorted().joinToString(", ") { "\"$it\"" }
        return buildString {
            appendLine("# TypeFree SchemaProfile Manifest (v3.6)")
            appendLine("schema_id = \"${escape(profile.schemaId)}\"")
            appendLine("display_name = \"${escape(profile.displayName)}\"")
            appendLine("archetype = \"${profile.archetype.name}\"")
            appendLine("max_code_length = ${profile.maxCodeLength}")
            appendLine("lock_natural_order = ${profile.lockNaturalOrder}")
            appendLine("allow_auto_learn = ${profile.allowAutoLearn}")
            // A null guide key is written as "", which parse reads back as null.
            appendLine("overlay_guide_key = \"${escape(guide)}\"")
            appendLine("overlay_show_all_on_enter = ${profile.overlayShowAllOnEnter}")
            appendLine("semicolon_selects_second = ${profile.semicolonSelectsSecond}")
            appendLine("reverse_split_enabled = ${profile.reverseSplitEnabled}")
            appendLine("reverse_split_suffix_only = ${profile.reverseSplitSuffixOnly}")
            appendLine("fifth_key_top_commit = ${profile.fifthKeyTopCommit}")
            appendLine("auto_commit_unique_full = ${profile.autoCommitUniqueFull}")
            appendLine("direct_commands_enabled = ${profile.directCommandsEnabled}")
            appendLine("auto_encode_phrases_enabled = ${profile.autoEncodePhrasesEnabled}")
            if (lr.isNotEmpty()) appendLine("reverse_lookup_dict = \"${escape(lr)}\"")
            if (profile.gt4GuardPrefixes.isNotEmpty()) appendLine("gt4_guard_prefixes = [$gt4]")
            if (profile.spellerAlphabet.isNotEmpty()) appendLine("speller_alphabet = \"${escape(profile.spellerAlphabet)}\"")
        }
    }

    /**
     * Builds the seed when no base is given. Fields not listed take SchemaProfile's constructor
     * defaults, and direct commands are on only when schemaId is exactly "flypy".
     */
    private fun defaultForArchetype(schemaId: String, displayName: String, archetype: SchemaArchetype): SchemaProfile =
        when (archetype) {
            SchemaArchetype.FIXED_YINXING -> SchemaProfile(
                schemaId = schemaId,
                displayName = displayName,
                archetype = SchemaArchetype.FIXED_YINXING,
                maxCodeLength = 4,
                lockNaturalOrder = true,
                allowAutoLearn = false,
                overlayGuideKey = ';',
                reverseSplitEnabled = true,
                reverseSplitSuffixOnly = true,
                fifthKeyTopCommit = true,
                autoCommitUniqueFull = true,
                directCommandsEnabled = schemaId == "flypy",
            )
            SchemaArchetype.PUSH_TOPUP_CODE -> SchemaProfile(
                schemaId = schemaId,
                displayName = displayName,
                archetype = SchemaArchetype.PUSH_TOPUP_CODE,
                maxCodeLength = 0,
                lockNaturalOrder = true,
                allowAutoLearn = false,
                overlayGuideKey = ';',
                reverseSplitEnabled = false,
                fifthKeyTopCommit = false,
                autoCommitUniqueFull = false,
                directCommandsEnabled = schemaId == "flypy",
            )
            SchemaArchetype.FIXED_SHAPECODE -> SchemaProfile(
                schemaId = schemaId,
                displayName = displayName,
                archetype = SchemaArchetype.FIXED_SHAPECODE,
                maxCodeLength = 4,
                lockNaturalOrder = true,
                allowAutoLearn = false,
                overlayGuideKey = ';',
                reverseSplitEnabled = false,
                fifthKeyTopCommit = true,
                autoCommitUniqueFull = true,
                directCommandsEnabled = schemaId == "flypy",
            )
            SchemaArchetype.SENTENCE_PINYIN -> SchemaProfile.defaultSentencePinyin(schemaId, displayName)
        }

    /**
     * Tracks whether the scan is inside a quoted string and which quote opened it. This keeps a
     * '#' inside quotes: a = "x#y" # c becomes a = "x#y" with a trailing space. A quote preceded
     * by a backslash does not toggle the state, and the other quote kind inside a string is
     * ignored, as in "it's".
     */
    private fun stripInlineComment(rawLine: String): String {
        var inString = false
        var quote = '"'
        for (i in rawLine.indices) {
            val c = rawLine[i]
            if ((c == '"' || c == '\'') && (i == 0 || rawLine[i - 1] != '\\')) {
                if (!inString) {
                    inString = true
                    quote = c
                } else if (c == quote) {
                    inString = false
                }
                // The quote character itself can never start a comment, so it is skipped.
                continue
            }
            if (c == '#' && !inString) return rawLine.substring(0, i)
        }
        return rawLine
    }

    /**
     * Strips one pair of matching outer quotes, then undoes the escapes. For example, "a\"b" gives
     * a"b. A value without matching quotes is returned only trimmed.
     */
    private fun unquote(raw: String): String {
        val t = raw.trim()
        if (t.length >= 2 && ((t.startsWith('"') && t.endsWith('"')) || (t.startsWith('\'') && t.endsWith('\'')))) {
            return t.substring(1, t.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        }
        return t
    }

    /**
     * Splits the bracket contents on commas and unquotes each element. Empty elements are dropped,
     * so [] and ["a", , "b"] give [] and [a, b].
     */
    private fun parseStringArray(raw: String): List<String> {
        val t = raw.trim()
        if (!t.startsWith("[") || !t.endsWith("]")) return emptyList()
        return t.substring(1, t.length - 1).trim()
            .takeIf { it.isNotEmpty() }
            ?.split(',')
            ?.map { unquote(it) }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again.
     */
    private fun escape(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")
}
