/*
 * Manages which sub-dictionaries a schema mounts by keeping, per schema, an insertion-ordered map
 * from dictionary name to enabled flag. The map is seeded once from the schema's custom.yaml the
 * first time that schema is touched. Each change rewrites that custom.yaml patch and then invokes
 * the reload callback. Listing combines a built-in full-code dictionary, detected by file
 * presence, with the .dict.yaml files in an import directory, each flagged from the map. Import
 * runs the companion normalizer, which reads a size-capped stream, decodes it, and either renames
 * a dict.yaml header or converts delimited .tsv/.txt rows before the file is written and enabled.
 */
package com.elsalin.core.ime.importer

import com.elsalin.core.ime.enhancer.DirectCommandEngine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * 扩展与副词库的通用挂载热切换、导入校验与 custom.yaml 状态管理。
 */
class SubDictToggleManager(
    private val schemaRootDir: File,
    private val onReloadSession: (schemaId: String) -> Unit = {}
) {
    // Snapshot of one listed dictionary. enabled is read from the state map at listing time and
    // does not follow later toggles. relativePath is resolved against schemaRootDir by
    // loadEnabledExtReverseLookup.
    data class SubDictDescriptor(
        val name: String,
        val displayName: String,
        val isBuiltIn: Boolean,
        val enabled: Boolean,
        val relativePath: String
    )

    // Per schema, a map from name to enabled flag. The insertion order of names decides the
    // numbered keys that writeCustomYamlPatch assigns, so it must be preserved.
    private val schemaStates = HashMap<String, LinkedHashMap<String, Boolean>>()
    // Holds the schema ids already seeded from disk. An id is added before the file is read, so a
    // missing or unreadable file is never retried for the life of this instance.
    private val loadedSchemas = HashSet<String>()

    // Creates an empty map on first use. Nothing here ever removes a schema's map.
    private fun stateMap(schemaId: String): LinkedHashMap<String, Boolean> =
        schemaStates.getOrPut(schemaId) { LinkedHashMap() }

    // Seeds the state map from an existing custom.yaml at most once per non-blank schema id. Names
    // already in the map keep their value, so disk data only fills gaps.
    private fun ensureLoadedFromDisk(schemaId: String) {
        // add returns false when the id is already present, so this one call both tests and marks
        // the schema. Blank ids are never marked and never read.
        if (schemaId.isBlank() || !loadedSchemas.add(schemaId)) return
        val custom = File(schemaRootDir, "$schemaId.custom.yaml")
        if (!custom.isFile) return
        // A read failure yields empty text, which is then treated the same as having no file.
        val text = runCatching { custom.readText(Charsets.UTF_8) }.getOrDefault("")
        if (text.isEmpty()) return
        val map = stateMap(schemaId)
        // When the checked text is present, flypy_full is seeded as disabled, but only if it has
        // no stored state yet.
        if (text.contains("")) {
            val full = "flypy_full"
            if (!map.containsKey(full)) map[full] = false
        }
        // Matches lines such as `  "ext_dict_3/dictionary": words` anywhere in the file, because
        // of MULTILINE. The lazy group stops before trailing spaces, so this example captures
        // "words". Each captured name is seeded as enabled.
        val extRegex = Regex("^\\s*\"ext_dict_\\d+/dictionary\":\\s*(.+?)\\s*$", RegexOption.MULTILINE)
        for (match in extRegex.findAll(text)) {
            val name = match.groupValues[1].trim().trim(*charArrayOf())
            if (name.isNotEmpty() && !map.containsKey(name)) {
                map[name] = true
            }
        }
    }

    // Returns the stored flag, or the caller's default when none is stored. Callers pass true for
    // the built-in dictionary and false for imported ones.
    fun isSubDictEnabled(subDictName: String, defaultEnabled: Boolean = true, schemaId: String = "flypy"): Boolean {
        ensureLoadedFromDisk(schemaId)
        return stateMap(schemaId)[subDictName] ?: defaultEnabled
    }

    // Loading first matters. Without it, the rewrite below would build the patch from an empty map
    // and drop names that custom.yaml already enabled. If the write throws, the in-memory flag is
    // already changed and the reload callback is skipped.
    fun setSubDictEnabled(schemaId: String, subDictName: String, enabled: Boolean) {
        ensureLoadedFromDisk(schemaId)
        stateMap(schemaId)[subDictName] = enabled
        writeCustomYamlPatch(schemaId)
        onReloadSession(schemaId)
    }

    // Because the default is true, the first toggle on a schema with no stored state disables the
    // dictionary. The method returns the new state.
    fun toggleFullCodeDict(schemaId: String = "flypy"): Boolean {
        val next = !isSubDictEnabled("flypy_full", defaultEnabled = true, schemaId = schemaId)
        setSubDictEnabled(schemaId, "flypy_full", next)
        return next
    }

    fun listAvailableSubDicts(schemaId: String = "flypy"): List<SubDictDescriptor> {
        ensureLoadedFromDisk(schemaId)
        val descriptors = ArrayList<SubDictDescriptor>()
        val fullCodeName = "flypy_full"
        val fullDictYaml = File(schemaRootDir, "$fullCodeName.dict.yaml")
        val fullDictBin = File(schemaRootDir, "build/$fullCodeName.table.bin")
        // The built-in entry is only considered when its source yaml or its compiled table exists,
        // or when the schema is "flypy".
        if (fullDictYaml.isFile || fullDictBin.isFile || schemaId == "flypy") {
            // For "flypy" without either file, this falls back to checking whether
            // flypy.schema.yaml mentions flypy_full. In that case relativePath points at the build
            // table path even though the file is absent.
            val hasFflypy = fullDictYaml.isFile || fullDictBin.isFile ||
                run {
                    val schemaFile = File(schemaRootDir, "flypy.schema.yaml")
                    schemaFile.isFile && runCatching { schemaFile.readText(Charsets.UTF_8) }
                        .getOrDefault("").contains(fullCodeName)
                }
            if (hasFflypy) {
                descriptors += SubDictDescriptor(
                    name = fullCodeName,
                    displayName = "",
                    isBuiltIn = true,
                    enabled = isSubDictEnabled(fullCodeName, defaultEnabled = true, schemaId = schemaId),
                    relativePath = if (fullDictYaml.isFile) "$fullCodeName.dict.yaml" else "build/$fullCodeName.table.bin"
                )
            }
        }

        // Directory scanned for imported dictionaries. When it is not a directory, only the
        // built-in entry can be returned.
        val extDir = File(schemaRootDir, "")
        if (extDir.isDirectory) {
            // listFiles can return null on an I/O error, and orEmpty turns that into no entries.
            // Sorting by name keeps the listing order stable between calls.
            extDir.listFiles()
                .orEmpty()
                .filter { it.isFile && it.name.endsWith(".dict.yaml", ignoreCase = true) }
                .sortedBy { it.name }
                .forEach { file ->
                    val stem = file.name.removeSuffix(".dict.yaml")
                    // Imported entries default to disabled when the map holds no state for their
                    // name.
                    val dictName = "" + stem
                    descriptors += SubDictDescriptor(
                        name = dictName,
                        displayName = stem,
                        isBuiltIn = false,
                        enabled = isSubDictEnabled(dictName, defaultEnabled = false, schemaId = schemaId),
                        relativePath = "" + file.name
                    )
                }
        }
        // The built-in entry, when present, always comes before the imported ones.
        return descriptors
    }

    // Normalization runs before anything touches the disk. An unsupported suffix, an empty
    // sanitized name, an oversized stream or a missing header therefore throws
    // IllegalArgumentException with no file written. The caller keeps ownership of the stream,
    // which is not closed here.
    fun importExtDict(sourceFileName: String, contentStream: InputStream, schemaId: String = "flypy"): SubDictDescriptor {
        val (fileName, rimeYamlContent) = normalizeDictOrTsvToRimeYaml(sourceFileName, contentStream, "")
        val dictName = "" + fileName
        val extDir = File(schemaRootDir, "").apply { mkdirs() }
        // A later import with the same sanitized stem overwrites the earlier file.
        val targetFile = File(extDir, "$fileName.dict.yaml")
        targetFile.writeText(rimeYamlContent, Charsets.UTF_8)
        // Enabling after the write means the reload triggered inside setSubDictEnabled already
        // sees the new file.
        setSubDictEnabled(schemaId, dictName, true)
        return SubDictDescriptor(
            name = dictName,
            displayName = fileName,
            isBuiltIn = false,
            enabled = true,
            relativePath = "" + fileName + ".dict.yaml"
        )
    }

    // Builds a merged map from committed text to codes over enabled, non-built-in dictionaries
    // only. A file that fails to read or parse is skipped by runCatching. Codes keep first-seen
    // order without duplicates; for example, 你→[ni] from one file and 你→[ni, nn] from another
    // merge to [ni, nn].
    fun loadEnabledExtReverseLookup(schemaId: String = "flypy"): Map<String, List<String>> {
        val merged = LinkedHashMap<String, MutableList<String>>()
        listAvailableSubDicts(schemaId).forEach { dict ->
            if (dict.isBuiltIn || !dict.enabled) return@forEach
            val sourceFile = File(schemaRootDir, dict.relativePath)
            if (!sourceFile.isFile) return@forEach
            val lut = runCatching {
                sourceFile.bufferedReader().use { reader ->
                    DirectCommandEngine.loadReverseLookupFromDictLines(reader.lineSequence())
                }
            }.getOrDefault(emptyMap())
            lut.forEach { (commit, codes) ->
                val list = merged.getOrPut(commit) { ArrayList(codes.size) }
                codes.forEach { code ->
                    if (!list.contains(code)) list.add(code)
                }
            }
        }
        return merged
    }

    // Rebuilds the whole file from the state map on every call, so manual edits are lost. Disabled
    // imported names are not written at all, so after a reload they fall back to the default of
    // false. For example, {flypy_full=false, a=true, b=false, c=true} yields entries for a and c
    // at indices 0 and 1.
    private fun writeCustomYamlPatch(schemaId: String) {
        // Creating the directory first keeps writeText from failing when the schema root does not
        // exist yet.
        schemaRootDir.mkdirs()
        val customFile = File(schemaRootDir, "$schemaId.custom.yaml")
        val states = stateMap(schemaId)
        val fullName = "flypy_full"
        // A missing state for the full-code dictionary counts as enabled, matching the default
        // used by isSubDictEnabled.
        val fullEnabled = states[fullName] ?: true
        val enabledExt = states.entries
            .filter { it.key != fullName && it.value }
            .map { it.key }

        val sb = StringBuilder()
        sb.appendLine("# Generated by TypeFree SubDictToggleManager")
        sb.appendLine("patch:")
        // Extra patch content is emitted only when the full-code dictionary is off.
        if (!fullEnabled) {
            sb.append("")
        }
        if (enabledExt.isNotEmpty()) {
            // The "+" suffix appends to the schema's translators list instead of replacing it. One
            // list entry is written per enabled dictionary in the following loop.
            sb.appendLine("""  "engine/translators/+":""")
            enabledExt.indices.forEach { index ->
                sb.appendLine("" + index)
            }
            // The index in each key ties these settings to the list entry appended above. The
            // dictionary lines are the ones ensureLoadedFromDisk reads back on the next load.
            enabledExt.forEachIndexed { index, dictName ->
                val key = "" + index
                sb.appendLine("""  "$key/dictionary": $dictName""")
                sb.appendLine("""  "$key/enable_user_dict": false""")
                sb.appendLine("""  "$key/enable_sentence": false""")
                sb.appendLine("""  "$key/initial_quality": -1""")
            }
        }

        customFile.writeText(sb.toString(), Charsets.UTF_8)
    }

    // Replaces matched characters with "_", collapses runs of underscores into one, trims, and
    // keeps at most 64 characters. For example, "a__b" becomes "a_b".
    private fun sanitizeFileStem(raw: String): String {
        return raw
            .replace(Regex(""), "_")
            .replace(Regex("_+"), "_")
            .trim(*charArrayOf())
            .take(64)
    }

    // Splits the text at the first line that trims to "...": the header is everything before it
    // and the body everything after. Without that line the method throws. The header's name is
    // then forced to dictName.
    private fun normalizeRimeDictYaml(
        rawText: String,
        dictName: String,
        fileName: String
    ): String {
        val lines = rawText.lines()
        val endIndex = lines.indexOfFirst { it.trim() == "..." }
        if (endIndex < 0) {
            throw IllegalArgumentException("" + fileName + " 缺失独立的 `...` 表头结束分隔行")
        }
        val header = lines.subList(0, endIndex).toMutableList()
        val body = lines.subList(endIndex + 1, lines.size)
        // Only the first name: line is rewritten. trimStart lets indented keys match as well.
        val nameIndex = header.indexOfFirst { it.trimStart().startsWith("name:") }
        if (nameIndex >= 0) {
            header[nameIndex] = "name: $dictName"
        } else {
            // With no name line, the name goes right after the "---" line. If there is no "---"
            // either, both lines are prepended.
            val separatorIndex = header.indexOfFirst { it.trim() == "---" }
            if (separatorIndex >= 0) {
                header.add(separatorIndex + 1, "name: $dictName")
            } else {
                header.add(0, "---")
                header.add(1, "name: $dictName")
            }
        }
        return buildString {
            header.forEach { appendLine(it) }
            appendLine("...")
            // Only the final body line is dropped, and only when empty. That removes the empty
            // element lines() produces after a trailing newline. For "...\n你\tni\n", the body
            // [你\tni, ""] is written as just 你\tni.
            body.forEachIndexed { index, line ->
                if (index < body.lastIndex || line.isNotEmpty()) {
                    appendLine(line)
                }
            }
        }
    }

    private fun convertTsvToRimeDictYaml(
        rawText: String,
        dictName: String,
        fileName: String
    ): String {
        // A field counts as a code when it is non-empty and made only of ASCII letters, ';' or
        // apostrophes.
        fun isAsciiCodeToken(value: String): Boolean {
            if (value.isEmpty()) return false
            return value.all { ch ->
                ch in 'a'..'z' ||
                    ch in 'A'..'Z' ||
                    ch == ';' ||
                    ch == '\''
            }
        }

        val parsedRows = ArrayList<List<String>>()
        rawText.lineSequence().forEach { line ->
            if (line.trim().isEmpty() || line.trim().startsWith("#")) return@forEach
            val parts = line.split(*charArrayOf())
                .map { it.trim() }
            if (parts.size >= 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                parsedRows.add(parts)
            }
        }
        if (parsedRows.isEmpty()) {
            throw IllegalArgumentException("未检测到有效的制表符词条: $fileName")
        }

        // 以前 64 行投票判断编码列在前还是词条列在前
        var codeFirstVotes = 0
        var wordFirstVotes = 0
        // Rows where both fields, or neither, look like codes cast no vote. A tie, including zero
        // votes, means word first. For example, 10 rows like "ni 你" vote code first.
        parsedRows.take(64).forEach { row ->
            val firstIsCode = isAsciiCodeToken(row[0])
            val secondIsCode = isAsciiCodeToken(row[1])
            when {
                firstIsCode && !secondIsCode -> codeFirstVotes++
                !firstIsCode && secondIsCode -> wordFirstVotes++
            }
        }
        val codeFirst = codeFirstVotes > wordFirstVotes

        val lines = ArrayList<String>(parsedRows.size)
        for (row in parsedRows) {
            // In code-first rows, exactly three fields with an all-digit third become word, code,
            // weight. Otherwise each later field is a separate word for that code, so "ni 你 泥"
            // yields two entries.
            if (codeFirst) {
                val code = row[0].lowercase(Locale.ROOT)
                if (row.size == 3 && row[2].all { it.isDigit() }) {
                    lines += "${row[1]}\t$code\t${row[2]}"
                    continue
                }
                row.drop(1).forEach { word ->
                    if (word.isNotEmpty()) {
                        lines += "$word\t$code"
                    }
                }
            } else {
                val word = row[0]
                val code = row[1].lowercase(Locale.ROOT)
                // In word-first rows, a numeric third field is kept as the weight. Any fields
                // after the third are ignored.
                if (row.size >= 3 && row[2].all { it.isDigit() }) {
                    lines += "$word\t$code\t${row[2]}"
                } else {
                    lines += "$word\t$code"
                }
            }
        }
        if (lines.isEmpty()) {
            throw IllegalArgumentException("未检测到有效的词条映射: $fileName")
        }
        // The fixed header uses sort: original, so entries keep the order of the source file.
        return buildString {
            appendLine("# Rime dictionary - Imported by TypeFree")
            appendLine("# encoding: utf-8")
            appendLine("---")
            appendLine("name: $dictName")
            appendLine("version: \"1.0\"")
            appendLine("sort: original")
            appendLine("use_preset_vocabulary: false")
            appendLine("...")
            lines.forEach { appendLine(it) }
        }
    }

    // Reads in 16 KiB chunks and throws as soon as the running total exceeds the cap, discarding
    // what was buffered. The stream is not closed here.
    @Throws(IOException::class)
    private fun readBoundedBytes(stream: InputStream): ByteArray {
        val buffer = ByteArray(16 * 1024)
        val output = ByteArrayOutputStream()
        var total = 0L
        while (true) {
            val read = stream.read(buffer)
            if (read <= 0) break
            total += read
            if (total > MAX_EXT_DICT_BYTES) {
                throw IllegalArgumentException("扩展词库体积超过 64MB 上限")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    // A leading EF BB BF byte-order mark is skipped and the rest is decoded as UTF-8. Otherwise a
    // strict decode is tried: REPORT makes malformed input throw instead of being replaced, which
    // triggers the fallback charset.
    private fun decodeUtf8OrGb18030(bytes: ByteArray): String {
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        val utf8Decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            utf8Decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            String(bytes, charset(""))
        }
    }

    companion object {
        /**
         * 64 MiB, that is 67,108,864 bytes.
         */
        private const val MAX_EXT_DICT_BYTES = 64L * 1024L * 1024L

        /**
         * Strips directory parts for either separator and picks the mode from the lowercased
         * suffix. The stem is cut from the original name, so its case survives; for example,
         * "dl\\My.Dict.YAML" gives stem "My" in yaml mode. Returns the sanitized stem, used as the
         * file name, together with the normalized text.
         */
        fun normalizeDictOrTsvToRimeYaml(
            sourceFileName: String,
            contentStream: InputStream,
            targetDictNamePrefix: String = ""
        ): Pair<String, String> {
            val normalizedFileName = sourceFileName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .trim()
            val lowerName = normalizedFileName.lowercase(Locale.ROOT)
            val (stem, isDictYaml) = when {
                // ".dict.yaml" must be tested before ".yaml", or the stem would keep ".dict".
                lowerName.endsWith(".dict.yaml") -> normalizedFileName.dropLast(".dict.yaml".length) to true
                lowerName.endsWith(".yaml") -> normalizedFileName.dropLast(".yaml".length) to true
                lowerName.endsWith("") -> normalizedFileName.dropLast(4) to true
                lowerName.endsWith(".tsv") -> normalizedFileName.dropLast(".tsv".length) to false
                lowerName.endsWith(".txt") -> normalizedFileName.dropLast(".txt".length) to false
                else -> throw IllegalArgumentException("不支持的扩展词库格式: $normalizedFileName（仅支持 .dict.yaml / .tsv / .txt）")
            }
            // The name is validated before the stream is read, so a bad name fails without
            // consuming any input.
            val safeStem = sanitizeStemStatic(stem)
            if (safeStem.isEmpty()) {
                throw IllegalArgumentException("无效的扩展词库文件名: $sourceFileName")
            }

            val raw = readBoundedBytesStatic(contentStream)
            // CRLF is replaced before lone CR, so a Windows line ending becomes one newline rather
            // than two.
            val rawText = decodeUtf8OrGb18030Static(raw)
                .removePrefix("")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
            // The prefix only affects the name: field written into the text, not the returned file
            // stem.
            val targetDictName = targetDictNamePrefix + safeStem

            val normalizedYaml = if (isDictYaml) {
                normalizeRimeDictYamlStatic(
                    rawText = rawText,
                    dictName = targetDictName,
                    fileName = normalizedFileName
                )
            } else {
                convertTsvToRimeDictYamlStatic(
                    rawText = rawText,
                    dictName = targetDictName,
                    fileName = normalizedFileName
                )
            }
            return safeStem to normalizedYaml
        }

        private fun sanitizeStemStatic(raw: String): String {
            return raw
                .replace(Regex(""), "_")
                .replace(Regex("_+"), "_")
                .trim(*charArrayOf())
                .take(64)
        }

        /**
         * Applies the same header rules as the instance method. hasName records whether an
         * existing name line was rewritten.
         */
        private fun normalizeRimeDictYamlStatic(
            rawText: String,
            dictName: String,
            fileName: String
        ): String {
            val lines = rawText.lines()
            val endIndex = lines.indexOfFirst { it.trim() == "..." }
            if (endIndex < 0) {
                throw IllegalArgumentException("" + fileName + " 缺失独立的 `...` 表头结束分隔行")
            }
            val header = lines.subList(0, endIndex).toMutableList()
            val body = lines.subList(endIndex + 1, lines.size)
            var hasName = false
            val nameIndex = header.indexOfFirst { it.trimStart().startsWith("name:") }
            if (nameIndex >= 0) {
                hasName = true
                header[nameIndex] = "name: $dictName"
            }
            if (!hasName) {
                val separatorIndex = header.indexOfFirst { it.trim() == "---" }
                if (separatorIndex >= 0) {
                    header.add(separatorIndex + 1, "name: $dictName")
                } else {
                    header.add(0, "---")
                    header.add(1, "name: $dictName")
                }
            }
            return buildString {
                header.forEach { appendLine(it) }
                appendLine("...")
                body.forEachIndexed { index, line ->
                    if (index < body.lastIndex || line.isNotEmpty()) {
                        appendLine(line)
                    }
                }
            }
        }

        private fun convertTsvToRimeDictYamlStatic(
            rawText: String,
            dictName: String,
            fileName: String
        ): String {
            // Requires at least one ASCII letter and allows spaces. So "ni hao" counts as a code,
            // while ";;" or "'" alone do not.
            fun isAsciiCodeToken(value: String): Boolean {
                if (value.isEmpty()) return false
                val hasLetter = value.any { it in 'a'..'z' || it in 'A'..'Z' }
                if (!hasLetter) return false
                return value.all { ch ->
                    ch in 'a'..'z' ||
                        ch in 'A'..'Z' ||
                        ch == ';' ||
                        ch == '\'' ||
                        ch == ' '
                }
            }

            val parsedRows = ArrayList<List<String>>()
            rawText.lineSequence().forEach { line ->
                if (line.trim().isEmpty() || line.trim().startsWith("#")) return@forEach
                val parts = line.split(*charArrayOf())
                    .map { it.trim() }
                if (parts.size >= 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                    parsedRows.add(parts)
                }
            }
            if (parsedRows.isEmpty()) {
                throw IllegalArgumentException("未检测到有效的制表符词条: $fileName")
            }

            // 以前 64 行投票判断编码列在前还是词条列在前
            val sampleSize = minOf(parsedRows.size, 64)
            var codeFirstVotes = 0
            var wordFirstVotes = 0
            parsedRows.take(sampleSize).forEach { row ->
                val first = row[0]
                val second = row[1]
                val firstIsCode = isAsciiCodeToken(first)
                val secondIsCode = isAsciiCodeToken(second)
                when {
                    firstIsCode && !secondIsCode -> codeFirstVotes++
                    !firstIsCode && secondIsCode -> wordFirstVotes++
                }
            }
            val codeFirst = codeFirstVotes > wordFirstVotes

            val lines = ArrayList<String>(parsedRows.size)
            for (row in parsedRows) {
                if (codeFirst) {
                    val code = row[0].lowercase(Locale.ROOT)
                    if (row.size == 3 && row[2].all { it.isDigit() }) {
                        lines += "${row[1]}\t$code\t${row[2]}"
                        continue
                    }
                    row.drop(1).forEach { word ->
                        if (word.isNotEmpty()) {
                            lines += "$word\t$code"
                        }
                    }
                } else {
                    val word = row[0]
                    val code = row[1].lowercase(Locale.ROOT)
                    if (row.size >= 3 && row[2].all { it.isDigit() }) {
                        lines += "$word\t$code\t${row[2]}"
                    } else {
                        lines += "$word\t$code"
                    }
                }
            }
            if (lines.isEmpty()) {
                throw IllegalArgumentException("未检测到有效的词条映射: $fileName")
            }
            return buildString {
                appendLine("# Rime dictionary - Imported by TypeFree")
                appendLine("# encoding: utf-8")
                appendLine("---")
                appendLine("name: $dictName")
                appendLine("version: \"1.0\"")
                appendLine("sort: original")
                appendLine("use_preset_vocabulary: false")
                appendLine("...")
                lines.forEach { appendLine(it) }
            }
        }

        /**
         * Applies the same 64 MiB cap and chunked read. An oversized stream throws
         * IllegalArgumentException and returns no partial data.
         */
        private fun readBoundedBytesStatic(stream: InputStream): ByteArray {
            val buffer = ByteArray(16 * 1024)
            val output = ByteArrayOutputStream()
            var total = 0L
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                total += read
                if (total > MAX_EXT_DICT_BYTES) {
                    throw IllegalArgumentException("扩展词库体积超过 64MB 上限")
                }
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }

        /**
         * Decodes with the same BOM check and strict-then-fallback order, so callers get text no
         * matter which of the two encodings the bytes use.
         */
        private fun decodeUtf8OrGb18030Static(bytes: ByteArray): String {
            if (bytes.size >= 3 &&
                bytes[0] == 0xEF.toByte() &&
                bytes[1] == 0xBB.toByte() &&
                bytes[2] == 0xBF.toByte()
            ) {
                return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            }
            val utf8Decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                utf8Decoder.decode(ByteBuffer.wrap(bytes)).toString()
            } catch (_: CharacterCodingException) {
                String(bytes, charset(""))
            }
        }
    }
}
