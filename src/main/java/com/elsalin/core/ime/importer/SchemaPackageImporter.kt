/*
 * Imports a third-party input-schema package from a zip stream into its own directory under a
 * target root, and returns the parsed profile, a brief-prefix index, a symbol overlay trie and
 * audit lists. importZip drives the whole process. It extracts into a private staging folder,
 * finds the schema root, strips desktop frontend files, and rewrites text files to UTF-8 LF. It
 * then patches the primary schema YAML and pulls semicolon-coded entries into the overlay. Next it
 * either passes a prebuilt table binary through or runs the injected compiler on the plain
 * dictionary. Finally it swaps the staged root into the target directory and builds the index. All
 * staging lives under stagingParentDir and is deleted in finally blocks, so a failed import leaves
 * only the previous target directory.
 */
package com.elsalin.core.ime.importer

import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.enhancer.BriefPrefixIndex
import com.elsalin.core.ime.enhancer.RimeCodeProber
import com.elsalin.core.ime.overlay.OverlaySymbolEntry
import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.core.ime.profile.SchemaInspector
import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.core.ime.profile.TypeFreeTomlParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * 第三方方案包导入器
 *
 * - zip 安全解压：拒绝路径穿越与符号链接，150 MB 体积上限，UTF-8 文件名乱码时回退 GB18030
 * - 过滤桌面端前端文件，统一文本文件为 UTF-8 并校验词库表头分隔行
 * - 支持预编译 table.bin 直通与明文词库离线编译两种导入模式
 * - 原子替换目标方案目录，并构建 BriefPrefixIndex
 */
class SchemaPackageImporter(
    private val stagingParentDir: File,
    private val targetSchemasRootDir: File,
    private val stagingCompiler: RimeStagingCompiler = RimeStagingCompiler { _, _ -> true },
    private val codeProberFactory: ((File, String) -> RimeCodeProber)? = null
) {

    // Shared helpers that need no instance state; isDesktopFrontendFile runs both while entries
    // are extracted and again on the located schema root.
    companion object {
        /** 压缩包及解压内容的总字节上限：150 MB */
        const val MAX_UNZIPPED_BYTES = 150L * 1024 * 1024

        /** 桌面端前端文件名集合 */
        val DESKTOP_FRONTEND_FILES = setOf(
            "default.yaml",
            "default.custom.yaml",
            "installation.yaml",
            "user.yaml",
            "squirrel.yaml",
            "squirrel.custom.yaml",
            "weasel.yaml",
            "weasel.custom.yaml"
        )

        /**
         * Expects an already trimmed line, so indented list items match. For example, "-
         * lua_filter@*foo" matches, but "-lua_filter" without the space does not.
         */
        private fun isLuaPluginLine(trimmed: String): Boolean {
            return trimmed.startsWith("- lua_processor") ||
                   trimmed.startsWith("- lua_segmentor") ||
                   trimmed.startsWith("- lua_translator") ||
                   trimmed.startsWith("- lua_filter")
        }

        /**
         * Comparison is case-insensitive through lowercase(). "Weasel.Custom.yaml" matches by set
         * membership, any name with one of the two frontend prefixes matches, and "x.trime.yaml"
         * matches by suffix.
         */
        fun isDesktopFrontendFile(fileName: String): Boolean {
            val lower = fileName.lowercase()
            return lower in DESKTOP_FRONTEND_FILES ||
                lower.startsWith("squirrel.") ||
                lower.startsWith("weasel.") ||
                lower.endsWith(".trime.yaml")
        }

        /**
         * Streams the file in 16 KB chunks, so large binaries are never loaded whole. The result
         * is 64 lowercase hex characters, two per digest byte via "%02x".
         */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(16384)
                var read = fis.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = fis.read(buffer)
                }
            }
            // Each signed byte is formatted as two hex digits; "%02x" on a Byte prints its
            // unsigned value, so -1 becomes "ff".
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * 主导入入口：解压并清洗方案包，编译明文词库或直通预编译码表，原子替换目标目录并构建 BriefPrefixIndex。
     *
     * @param zipInputStream zip 输入流
     * @param overrideProber 预编译模式下优先使用的编码探针
     * @return [SchemaImportResult] 含 profile / 索引 / overlay trie / 被剥离与新建文件清单
     */
    fun importZip(
        zipInputStream: InputStream,
        overrideProber: RimeCodeProber? = null
    ): SchemaImportResult {
        // 0. 准备工作目录
        val workDir = File(stagingParentDir, "schema_staging_${UUID.randomUUID()}")
        // The random UUID keeps concurrent imports from sharing a staging folder. Everything under
        // workDir is removed by the outer finally, whether the import succeeded or failed.
        workDir.mkdirs()

        try {
            // 1. 安全解压，跳过桌面端前端文件
            val auditLog = mutableListOf<String>()
            // auditLog collects every desktop frontend file name that was skipped or deleted,
            // together with removed Lua files. It is cleared if extraction retries with another
            // charset.
            extractZipSafely(zipInputStream, workDir, auditLog)

            // 定位方案根目录（允许嵌套在子目录中）
            val schemaRoot = locateSchemaRoot(workDir)
                ?: throw IllegalArgumentException("压缩包内未检测到有效的 *.schema.yaml 或 build/*.table.bin")

            // 删除方案根目录下残留的桌面端前端文件
            schemaRoot.walkTopDown().filter { it.isFile }.forEach { file ->
                if (isDesktopFrontendFile(file.name)) {
                    // The audit records only the bare file name, so equal names from different
                    // subfolders appear more than once.
                    auditLog.add(file.name)
                    file.delete()
                }
            }

            // 将所有文本文件统一为 UTF-8 无 BOM 格式
            normalizeAllTextFiles(schemaRoot)
            // Runs after normalization because it reads files as UTF-8; a dictionary without a
            // "..." line aborts the whole import here.
            validateDictYamlSeparators(schemaRoot)

            val primarySchemaFile = selectPrimarySchemaFile(schemaRoot)
                ?: throw IllegalArgumentException("未找到主方案 *.schema.yaml")

            // 2. 抽取 schema_id + dictionary
            val rawPrimarySchemaText = primarySchemaFile.readText(StandardCharsets.UTF_8)
            // The metadata is parsed from the unpatched text, so isFlypy and the alphabet check
            // below see the package's original speller settings.
            val parsedMetadata = SchemaInspector.parseSchemaYaml(rawPrimarySchemaText)
            val schemaId = parsedMetadata.schemaId
            // The schema counts as the special flypy family either by its id or by a fixed marker
            // in its display name; sanitizeSchemaYaml repeats the same test.
            val isFlypy = schemaId == "flypy" || parsedMetadata.displayName.contains("小鹤音形")
            // When the schema names no dictionary, the schema id doubles as the dictionary id, so
            // "abc" leads to a search for "abc.dict.yaml".
            val dictionaryId = parsedMetadata.mainDictionary ?: schemaId

            // 小鹤方案：删除方案包自带的 rime.lua 与 lua 脚本目录
            if (isFlypy) {
                val legacyRimeLua = File(schemaRoot, "rime.lua")
                if (legacyRimeLua.exists()) {
                    if (legacyRimeLua.delete()) {
                        auditLog.add(legacyRimeLua.name)
                    }
                }
                val legacyLuaDir = File(schemaRoot, "lua")
                if (legacyLuaDir.isDirectory) {
                    legacyLuaDir.walkTopDown().filter { it.isFile }.forEach {
                        auditLog.add("lua/${it.name}")
                    }
                    legacyLuaDir.deleteRecursively()
                }
            }

            // The search looks at the root first, then anywhere below it, so a dictionary in a
            // subfolder is still found.
            val dictFile = findFileRecursive(schemaRoot, "$dictionaryId.dict.yaml")
            
            // 仅有预编译 table.bin 而无明文词库时走直通模式
            val tableBinFile = File(schemaRoot, "build/$schemaId.table.bin").takeIf { it.exists() }
                ?: File(schemaRoot, "build/$dictionaryId.table.bin").takeIf { it.exists() }
            
            // The precompiled path is chosen only when no plain dictionary exists. A package that
            // ships both a dictionary and a table binary is still compiled from the dictionary.
            val importMode = when {
                dictFile == null && tableBinFile != null -> ImportMode.PRECOMPILED_BIN
                else -> ImportMode.PLAIN_DICT_COMPILE
            }
            if (importMode == ImportMode.PRECOMPILED_BIN && tableBinFile != null) {
                // Runs before anything is patched or moved, so a bad binary header aborts while
                // the target directory is still untouched.
                validateRimeTableBinaryHeader(tableBinFile)
            }

            // 3. 抽取分号编码的快捷符号条目
            val warnings = mutableListOf<String>()
            // createdUserDicts lists only the template files written from scratch, not the ones
            // copied from a fallback file.
            val createdUserDicts = mutableListOf<String>()
            val mergedOverlayEntries = mutableListOf<OverlaySymbolEntry>()
            val quickSymbolsFile = File(schemaRoot, "quick_symbols.yaml")
            
            // 字母表含分号时，从主词库正文中剥离分号编码条目
            if (dictFile != null && parsedMetadata.spellerAlphabet.contains(';')) {
                // Only applies when the original alphabet allows ';'. Entries such as "，\t;d"
                // leave the dictionary and become overlay entries with key "d".
                stripSemicolonEntriesFromDict(dictFile, mergedOverlayEntries)
            }

            // 4. 清洗 schema.yaml，并记录被注释掉的 Lua 插件
            val patchedYaml = sanitizeSchemaYaml(rawPrimarySchemaText, parsedMetadata, warnings)
            // The patched YAML replaces the staged schema file before the directory is moved, so
            // the deployed copy is always the sanitized one.
            primarySchemaFile.writeText(patchedYaml, StandardCharsets.UTF_8)
            
            // 预编译模式下同步覆盖 build 目录中的同名方案文件
            if (importMode == ImportMode.PRECOMPILED_BIN) {
                // In passthrough mode no compiler regenerates build/, so the prebuilt schema copy
                // there is overwritten with the same patched text to keep both in step.
                val builtSchemaFile = File(schemaRoot, "build/${primarySchemaFile.name}")
                if (builtSchemaFile.exists()) {
                    builtSchemaFile.writeText(patchedYaml, StandardCharsets.UTF_8)
                }
            }
            
            // Parsed again because patching can change which custom_phrase user dictionaries and
            // affix prefixes the schema declares.
            val updatedParsedMetadata = SchemaInspector.parseSchemaYaml(patchedYaml)

            // 补齐 custom_phrase 用户词库文件；小鹤方案同时采集其中的分号条目
            for (dictName in updatedParsedMetadata.customPhraseUserDicts) {
                // resolveChildWithin rejects dictionary names that would land outside schemaRoot,
                // for example "../x".
                val targetUserDict = resolveChildWithin(schemaRoot, "$dictName.txt")
                if (!targetUserDict.exists()) {
                    // 优先复用根目录下同前缀的 .txt 文件
                    val fallbackFile = schemaRoot.listFiles()?.firstOrNull { f ->
                        f.isFile && f.name.startsWith(dictName) && f.name.endsWith(".txt") && f.name != targetUserDict.name
                    }
                    if (fallbackFile != null) {
                        fallbackFile.copyTo(targetUserDict, overwrite = true)
                    } else {
                        // 否则生成空词库模板
                        val template = "# Rime table\n# coding: utf-8\n#@/db_name\t$dictName\n#@/db_type\tstabledb\n"
                        targetUserDict.writeText(template, StandardCharsets.UTF_8)
                        createdUserDicts.add(targetUserDict.name)
                    }
                }
                // Semicolon entries are read from the user dictionary text but left in the file,
                // unlike stripSemicolonEntriesFromDict, which rewrites the main dictionary.
                if (isFlypy && targetUserDict.isFile) {
                    collectSemicolonEntriesFromCustomPhraseTxt(targetUserDict, mergedOverlayEntries)
                }
            }

            // The package's own quick_symbols.yaml wins; otherwise a built-in default trie is the
            // base for merging.
            var updatedOverlayTrie = if (quickSymbolsFile.exists()) {
                SymbolTrie.parseQuickSymbolsYaml(quickSymbolsFile.readText(StandardCharsets.UTF_8))
            } else {
                SymbolTrie.defaultXiaohe()
            }
            
            // 合并抽取的条目并重写 quick_symbols.yaml
            if (mergedOverlayEntries.isNotEmpty()) {
                updatedOverlayTrie = updatedOverlayTrie.mergeExtractedEntries(mergedOverlayEntries)
                quickSymbolsFile.writeText(updatedOverlayTrie.serializeQuickSymbolsYaml(), StandardCharsets.UTF_8)
            }

            // 5. 读取 typefree.toml（若方案包自带）
            val rawPackageTomlFile = File(schemaRoot, "typefree.toml")
            // A package-supplied typefree.toml is passed to the inspector as extra config; it is
            // then overwritten with the serialized profile in either mode.
            val packageTomlText = if (rawPackageTomlFile.exists()) {
                rawPackageTomlFile.readText(StandardCharsets.UTF_8)
            } else null

            // 6. 目标方案目录
            val finalTargetDir = resolveChildWithin(targetSchemasRootDir, schemaId)

            // 7. 构建 BriefPrefixIndex
            val brIndex: BriefPrefixIndex
            val probeNs: Long
            val deployedBinHash: String?

            val updatedProfile: SchemaProfile
            if (importMode == ImportMode.PRECOMPILED_BIN) {
                // ---------------------------------------------------------------
                // 预编译 table.bin 直通
                // ---------------------------------------------------------------
                val pkgHashBefore = sha256Hex(tableBinFile!!)

                // 原子替换目标目录，并确认 table.bin 未被改动
                atomicReplaceDirectory(schemaRoot, finalTargetDir)

                // The binary is looked up under its original file name, which may be based on the
                // schema id or the dictionary id, whichever was found.
                val deployedBin = File(finalTargetDir, "build/${tableBinFile.name}")
                val pkgHashAfter = sha256Hex(deployedBin)
                // A mismatch aborts after the target has already been replaced, so the exception
                // reaches the caller with the new directory in place.
                if (pkgHashBefore != pkgHashAfter) {
                    throw IllegalStateException("Precompiled table.bin hash changed unexpectedly during passthrough!")
                }
                // The verified hash is returned to the caller; the plain-compile path returns null
                // instead.
                deployedBinHash = pkgHashAfter

                // The caller's prober takes priority over the factory. With neither, the index
                // below is empty.
                val prober = if (overrideProber != null) {
                    overrideProber
                } else {
                    codeProberFactory?.invoke(finalTargetDir, schemaId)
                }
                // The optional _top, _user and _ok word lists are read from the deployed
                // directory; a missing file becomes an empty sequence instead of an error.
                val topLexicon = File(finalTargetDir, "${schemaId}_top.txt").let { f ->
                    if (f.exists()) f.readLines(StandardCharsets.UTF_8).asSequence() else emptySequence()
                }
                val userPhrases = File(finalTargetDir, "${schemaId}_user.txt").let { f ->
                    if (f.exists()) f.readLines(StandardCharsets.UTF_8).asSequence() else emptySequence()
                }
                val okLexicon = File(finalTargetDir, "${schemaId}_ok.txt").let { f ->
                    if (f.exists()) f.readLines(StandardCharsets.UTF_8).asSequence() else emptySequence()
                }

                // probeNs measures only index building, not hashing or moving files.
                val startProbeNs = System.nanoTime()
                brIndex = if (prober != null) {
                    // Declared affix prefixes win. Only schema id "flypy" falls back to the fixed
                    // pair "ok" and "os", and every other schema gets an empty set.
                    val affixSet = if (updatedParsedMetadata.affixPrefixes.isNotEmpty()) {
                        updatedParsedMetadata.affixPrefixes
                    } else {
                        if (schemaId == "flypy") setOf("ok", "os") else emptySet<String>()
                    }
                    // The probing builder receives the prober plus the three optional word lists
                    // and the affix set chosen above.
                    BriefPrefixIndex.buildFrom702SlotProbing(
                        prober = prober,
                        topDictLines = topLexicon,
                        userDictLines = userPhrases,
                        affixGuardPrefixes = affixSet,
                        extraContinuationLines = okLexicon
                    )
                } else {
                    // Without a prober the precompiled path still succeeds, but with an empty
                    // index.
                    BriefPrefixIndex.empty()
                }
                probeNs = System.nanoTime() - startProbeNs

                // The ratio is only meaningful when probing ran, so null is passed when there was
                // no prober.
                val twoBriefRatio = if (prober != null) brIndex.twoBriefMultiCharTop1Ratio else null
                val inspectedProfile = SchemaInspector.inspect(patchedYaml, probedTwoBriefMultiCharRatio = twoBriefRatio, tomlOverrideContent = packageTomlText)
                // warnings holds the Lua plugin lines commented out by sanitizeSchemaYaml, so a
                // flypy profile with at least one such line gets direct commands switched on in a copy.
                updatedProfile = if (warnings.isNotEmpty() && inspectedProfile.schemaId == "flypy") inspectedProfile.copy(directCommandsEnabled = true) else inspectedProfile

                // 写出方案画像
                File(finalTargetDir, "typefree.toml").writeText(TypeFreeTomlParser.serialize(updatedProfile), StandardCharsets.UTF_8)

            } else {
                // ---------------------------------------------------------------
                // 明文词库离线编译
                // ---------------------------------------------------------------
                val dictText = dictFile?.readText(StandardCharsets.UTF_8)
                // In compile mode the inspector also sees the dictionary text; dictText can still
                // be null when no dictionary file exists.
                val inspectedProfile = SchemaInspector.inspect(patchedYaml, dictText, tomlOverrideContent = packageTomlText)
                updatedProfile = if (warnings.isNotEmpty() && inspectedProfile.schemaId == "flypy") inspectedProfile.copy(directCommandsEnabled = true) else inspectedProfile
                // The profile is written into the staged root, so it moves into the target
                // together with everything else.
                rawPackageTomlFile.writeText(TypeFreeTomlParser.serialize(updatedProfile), StandardCharsets.UTF_8)

                // Removing any shipped build/ folder means the compiler output is the only build
                // content that gets deployed.
                val targetBuildDir = File(schemaRoot, "build")
                if (targetBuildDir.exists()) targetBuildDir.deleteRecursively()

                // 缺少 default.yaml 时临时生成最小配置，编译结束后删除
                val exportYaml = File(schemaRoot, "default.yaml")
                var autoCleanupDefaultYaml = false
                // The compiler needs a default.yaml listing the schema. A temporary minimal one is
                // written only when the package lacks its own, which the frontend filter usually
                // ensures.
                if (!exportYaml.exists()) {
                    val minimalDefaultYamlContent = """
                        config_version: "2026-11-18"
                        schema_list:
                          - schema: $schemaId
                        punctuator:
                          half_shape: {}
                          full_shape: {}
                        key_binder:
                          bindings: []
                        recognizer:
                          patterns: {}
                        """.trimIndent() + "\n"
                    exportYaml.writeText(minimalDefaultYamlContent, StandardCharsets.UTF_8)
                    // This flag makes sure the cleanup below deletes only a file this method
                    // created, never one from the package.
                    autoCleanupDefaultYaml = true
                }

                try {
                    // The injected compiler gets the staged root and schema id; its default always
                    // reports success.
                    val compileOk = stagingCompiler.compilePlainSchema(schemaRoot, schemaId)
                    if (!compileOk) {
                        throw IllegalStateException("离线编译方案 $schemaId 失败")
                    }
                } finally {
                    // 删除临时生成的 default.yaml
                    if (autoCleanupDefaultYaml) {
                        // The cleanup runs in finally, so the temporary default.yaml is removed
                        // even when compilation fails.
                        exportYaml.delete()
                    }
                }

                // The dictionary-based index is built only when the profile enables reverse split
                // and a dictionary exists; otherwise it is empty.
                brIndex = if (updatedProfile.reverseSplitEnabled && dictFile != null) {
                    val topLexicon = File(schemaRoot, "${schemaId}_top.txt").let { f ->
                        if (f.exists()) f.readLines(StandardCharsets.UTF_8).asSequence() else emptySequence()
                    }
                    val userPhrases = File(schemaRoot, "${schemaId}_user.txt").let { f ->
                        if (f.exists()) f.readLines(StandardCharsets.UTF_8).asSequence() else emptySequence()
                    }
                    // It reads the dictionary file again after any semicolon stripping, so removed
                    // entries do not reach the index. The optional word lists come from the staged
                    // root.
                    BriefPrefixIndex.buildFromDictLines(
                        mainDictLines = dictFile.readLines(StandardCharsets.UTF_8).asSequence(),
                        topDictLines = topLexicon,
                        userDictLines = userPhrases,
                        gt4GuardTwoPrefixes = updatedProfile.gt4GuardPrefixes
                    )
                } else {
                    BriefPrefixIndex.empty()
                }

                // In compile mode the directory is swapped only after compiling and indexing
                // succeed, so a compile error leaves the old target in place.
                atomicReplaceDirectory(schemaRoot, finalTargetDir)

                // Compile mode does no probing and has no passthrough hash.
                probeNs = 0L
                deployedBinHash = null
            }

            // The snapshot is written whenever reverse split is enabled, even in precompiled mode,
            // where the index may be empty.
            val briefSnapshot = if (updatedProfile.reverseSplitEnabled) {
                resolveChildWithin(finalTargetDir, "${updatedProfile.schemaId}.brief.idx").also { brIndex.writeSnapshot(it) }
            } else null

            // Elapsed probe time is reported in whole milliseconds; for example, 2_500_000 ns
            // becomes 2.
            return SchemaImportResult(
                updatedProfile.schemaId,
                updatedProfile.displayName,
                importMode,
                updatedProfile,
                finalTargetDir,
                brIndex,
                briefSnapshot,
                updatedOverlayTrie,
                auditLog,
                warnings,
                createdUserDicts,
                deployedBinHash,
                probeNs / 1_000_000
            )
        } finally {
            // 清理工作目录
            workDir.deleteRecursively()
        }
    }

    // Collects the upload into a temp file first, because a charset retry has to reread the
    // archive from the start, which the input stream cannot do.
    private fun extractZipSafely(zipInputStream: InputStream, destRoot: File, auditLog: MutableList<String>) {
        val tempZipFile = File(stagingParentDir, "schema_upload_${UUID.randomUUID()}.zip")
        tempZipFile.parentFile?.mkdirs()
        try {
            FileOutputStream(tempZipFile).use { out ->
                val buffer = ByteArray(16384)
                var read = zipInputStream.read(buffer)
                var total = 0L
                // This cap counts compressed upload bytes; extractZipWithCharset keeps its own
                // running total of extracted bytes against the same limit.
                while (read > 0) {
                    total += read
                    if (total > MAX_UNZIPPED_BYTES) {
                        throw SecurityException("方案包压缩体积超过 150MB 安全上限")
                    }
                    out.write(buffer, 0, read)
                    read = zipInputStream.read(buffer)
                }
            }

            var parsedSuccessfully = false
            try {
                parsedSuccessfully = extractZipWithCharset(tempZipFile, destRoot, StandardCharsets.UTF_8, auditLog)
            } catch (e: ZipException) {
                // A ZipException whose message mentions encryption becomes a user-facing message;
                // any other ZipException is rethrown unchanged.
                if (e.message?.contains("encrypted", ignoreCase = true) == true) {
                    throw IllegalArgumentException("该压缩包已设置解压密码，请先解压并去除密码后重新打包为 .zip 再导入", e)
                }
                throw e
            } catch (e: IllegalArgumentException) {
                // 文件名字节非法，改用 GB18030 重试
            } catch (e: CharacterCodingException) {
                // 文件名编码异常，改用 GB18030 重试
            }

            // Any fallback to GB18030 first clears the partial UTF-8 output and its audit entries,
            // so the second pass starts empty.
            if (!parsedSuccessfully) {
                destRoot.listFiles()?.forEach { it.deleteRecursively() }
                auditLog.clear()
                try {
                    extractZipWithCharset(tempZipFile, destRoot, Charset.forName("GB18030"), auditLog)
                } catch (e: ZipException) {
                    if (e.message?.contains("encrypted", ignoreCase = true) == true) {
                        throw IllegalArgumentException("该压缩包已设置解压密码，请先解压并去除密码后重新打包为 .zip 再导入", e)
                    }
                    throw e
                }
            }
        } finally {
            // The temp archive is removed whether extraction succeeds or throws.
            tempZipFile.delete()
        }
    }

    // Returns false only in UTF-8 mode, when an entry name contains the replacement character.
    // Every other problem is thrown, and an exception can leave some files already written.
    @Throws(IOException::class)
    private fun extractZipWithCharset(
        zipFile: File,
        destRoot: File,
        charset: Charset,
        auditLog: MutableList<String>
    ): Boolean {
        // 返回值代表：true(成功), false(检测到编码不匹配/乱码字符，应降级探测重试)
        val destRootCanonical = destRoot.canonicalPath + File.separator
        var totalBytes = 0L
        val buffer = ByteArray(16384)
        ZipInputStream(FileInputStream(zipFile), charset).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val rawName = entry.name

                // 按 UTF-8 解码出现替换字符，说明文件名并非 UTF-8 编码，中止以便改用 GB18030 重试
                if (charset == StandardCharsets.UTF_8 && rawName.contains('\uFFFD')) {
                    // Files extracted before this entry stay on disk; the caller deletes them
                    // before retrying.
                    return false
                }

                // Backslashes become slashes and leading slashes are dropped, so "\\foo\\bar.yaml"
                // becomes "foo/bar.yaml".
                val entryName = rawName.replace('\\', '/').trimStart('/')

                // Any ".." anywhere in the name is rejected, so even a file named "a..b.txt"
                // aborts the whole extraction.
                if (entryName.contains("..") || entryName.startsWith("/")) {
                    throw SecurityException("拒绝路径穿越压缩包条目: $rawName")
                }

                // Directory entries write nothing; folders appear only as parents of extracted
                // files.
                if (!entry.isDirectory && entryName.isNotEmpty()) {
                    val fileNameOnly = entryName.substringAfterLast('/')
                    // Names beginning with "._" and ".DS_Store" entries are skipped silently and
                    // never reach the audit log.
                    if (fileNameOnly.startsWith("._") || fileNameOnly == ".DS_Store") {
                        entry = zin.nextEntry
                        continue
                    }

                    // 跳过桌面端前端配置文件
                    if (isDesktopFrontendFile(fileNameOnly)) {
                        // 拦截不落盘，仅作审计记录
                        auditLog.add(fileNameOnly)
                    } else {
                        val target = File(destRoot, entryName)
                        val canonicalTarget = target.canonicalPath
                        // The canonical-path check also catches names that escape through links
                        // which already exist inside destRoot.
                        if (!canonicalTarget.startsWith(destRootCanonical)) {
                            throw SecurityException("拒绝越界解压路径: $rawName")
                        }
                        target.parentFile?.mkdirs()

                        // The check applies to the final path; an existing symbolic link there
                        // aborts instead of having a file written through it.
                        if (Files.isSymbolicLink(target.toPath())) {
                            throw SecurityException("拒绝符号链接条目: $rawName")
                        }

                        FileOutputStream(target).use { out ->
                            var read = zin.read(buffer)
                            while (read > 0) {
                                // totalBytes is summed across all entries, so many small files
                                // together still hit the 150 MB limit.
                                totalBytes += read
                                if (totalBytes > MAX_UNZIPPED_BYTES) {
                                    throw SecurityException("方案包解压体积超过 150MB 安全上限")
                                }
                                out.write(buffer, 0, read)
                                read = zin.read(buffer)
                            }
                        }
                    }
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
        return true
    }

    /**
     * 定位方案根目录：解压根目录本身有效时直接使用，否则取路径最短的有效子目录。
     */
    private fun locateSchemaRoot(stagingDir: File): File? {
        // A directory qualifies if it directly holds a *.schema.yaml file or has a build/
        // subfolder with a *.table.bin file.
        fun hasSchemaOrPrecompiledBin(dir: File): Boolean {
            // 探查当前层是否有 *.schema.yaml
            if (dir.listFiles()?.any { it.isFile && it.name.endsWith(".schema.yaml") } == true) return true
            // 探查当前层 /build 下是否有 *.table.bin
            val buildDir = File(dir, "build")
            if (buildDir.isDirectory) {
                if (buildDir.listFiles()?.any { it.name.endsWith(".table.bin") } == true) return true
            }
            return false
        }

        // 结构探测：首先识别打平在最外层的结构
        if (hasSchemaOrPrecompiledBin(stagingDir)) return stagingDir
        // 穿透式搜索：取嵌套目录中路径最短的有效资源目录
        return stagingDir.walkTopDown()
            .filter { it.isDirectory && hasSchemaOrPrecompiledBin(it) }
            .minByOrNull { it.absolutePath.length }
    }

    /**
     * 选择主方案文件：优先取不以 dz.schema.yaml 结尾的方案
     */
    private fun selectPrimarySchemaFile(root: File): File? {
        // Only the root level is searched. Files come in listFiles order, which the platform does
        // not define, so among several candidates the choice depends on that order.
        val candidates = root.listFiles()?.filter { it.isFile && it.name.endsWith(".schema.yaml") } ?: emptyList()
        if (candidates.isEmpty()) return null
        // 返回不以 dz.schema.yaml 结尾的首个方案，否则返回第一个
        return candidates.find { !it.name.endsWith("dz.schema.yaml") } ?: candidates.first()
    }

    // A direct child wins. Otherwise the first top-down match at any depth is returned, or null
    // when none exists.
    private fun findFileRecursive(root: File, fileName: String): File? {
        val direct = File(root, fileName)
        if (direct.exists()) return direct
        return root.walkTopDown()
            .firstOrNull { it.isFile && it.name == fileName }
    }

    /**
     * 文本文件 UTF-8 (无 BOM) 标准化器
     * 自动识别 GB18030 编码并转为 UTF-8，将 CRLF / CR 换行统一为 LF。
     */
    private fun normalizeAllTextFiles(root: File) {
        // Every matching file is rewritten, even one that is already UTF-8 with LF line endings.
        root.walkTopDown().filter { it.isFile }.forEach { file ->
            val lowerName = file.name.lowercase()
            val isTargetText = lowerName.endsWith(".yaml") ||
                lowerName.endsWith(".txt") ||
                lowerName.endsWith(".toml") ||
                lowerName.endsWith(".tsv") ||
                lowerName.endsWith(".lua")

            // Only these five extensions count as text; binaries such as table.bin are never
            // touched.
            if (!isTargetText) return@forEach

            val bytes = file.readBytes()
            // A BOM is skipped inside the decoder, so removePrefix below only matters for a
            // BOM-like character left after GB18030 decoding.
            val decoded = decodeUtf8OrGb18030(bytes)

            // 移除 BOM 并统一换行符
            val fixedBom = decoded
                .removePrefix("\uFEFF")
                .replace("\r\n", "\n")
                .replace('\r', '\n')

            file.writeText(fixedBom, StandardCharsets.UTF_8)
        }
    }

    /**
     * 解码器：带 BOM 时按 UTF-8，否则优先严格 UTF-8，解码失败回退 GB18030
     */
    private fun decodeUtf8OrGb18030(bytes: ByteArray): String {
        // The three bytes EF BB BF are the UTF-8 byte order mark; the rest of the array is decoded
        // as UTF-8.
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return String(bytes, 3, bytes.size - 3, StandardCharsets.UTF_8)
        }

        // A strict decoder throws on any bad sequence instead of inserting replacement characters,
        // and that exception triggers the fallback.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            // The fallback never fails, because the String constructor replaces bytes it cannot
            // map instead of throwing.
            String(bytes, Charset.forName("GB18030"))
        }
    }

    /**
     * 词库语法校验：每个 *.dict.yaml 必须含有独立的 `...` 表头结束分隔行，缺失时报错。
     */
    private fun validateDictYamlSeparators(root: File) {
        // Checks every *.dict.yaml file below the root, not just the main dictionary.
        root.walkTopDown().filter { it.isFile && it.name.endsWith(".dict.yaml") }.forEach { file ->
            var foundDocSep = false
            // lineNum only feeds the error message; a "..." line anywhere in the file, even at the
            // end, satisfies the check.
            var lineNum = 0
            file.forEachLine(StandardCharsets.UTF_8) { line ->
                lineNum++
                if (line.trim() == "...") {
                    foundDocSep = true
                }
            }
            if (!foundDocSep) {
                throw IllegalArgumentException(
                    "词库语法错误：${file.name}（共 ${lineNum} 行）" +
                    "缺失独立的 `...` 表头结束分隔行"
                )
            }
        }
    }

    /**
     * 校验预编译码表的体积与文件头签名
     */
    private fun validateRimeTableBinaryHeader(binFile: File) {
        // Files shorter than 32 bytes are rejected before any reading.
        if (binFile.length() < 32) {
            throw IllegalArgumentException("预编译二进制码表体积异常 (${binFile.name}: ${binFile.length()} bytes)")
        }
        val headerBuf = ByteArray(32)
        FileInputStream(binFile).use { fis ->
            val readBytes = fis.read(headerBuf)
            if (readBytes < 16) {
                throw IllegalArgumentException("无法读取预编译码表魔数头: ${binFile.name}")
            }
        }
        // 前 11 字节须为 "Rime::Table"
        val headerSignature = String(headerBuf, 0, 11, Charsets.US_ASCII)
        if (!headerSignature.startsWith("Rime::Table")) {
            throw IllegalArgumentException("预编译码表魔数头校验失败 (${binFile.name}): expected 'Rime::Table*', got '$headerSignature'")
        }
    }

    /**
     * 从自定义短语 txt 中采集编码为 `;x` / `;xy` 的符号条目，按 key 去重
     */
    private fun collectSemicolonEntriesFromCustomPhraseTxt(
        txtFile: File,
        extractedOut: MutableList<OverlaySymbolEntry>
    ) {
        // The key set is built from what is already in the list, so keys taken from the main
        // dictionary, or from an earlier user dictionary, win over later duplicates.
        val existingKeys = extractedOut.map { it.key }.toHashSet()
        txtFile.forEachLine(Charsets.UTF_8) { rawLine ->
            val line = rawLine.trimEnd()
            if (line.isNotBlank() && !line.startsWith("#")) {
                val tabIdx = line.indexOf('\t')
                // A tab at index 0 means the text is empty, so those lines are skipped like lines
                // without any tab.
                if (tabIdx > 0) {
                    val text = line.substring(0, tabIdx)
                    // The code is the second tab-separated column, trimmed; any weight column
                    // after it is ignored.
                    val kind = line.substring(tabIdx + 1).substringBefore('\t').trim()
                    // Only ";" plus one or two characters qualifies. For example, ";d" gives key
                    // "d", while ";abc" has length 4 and is ignored.
                    if (kind.startsWith(";") && kind.length in 2..3) {
                        val key = kind.removePrefix(";")
                        if (key.isNotEmpty() && !existingKeys.contains(key)) {
                            existingKeys.add(key)
                            extractedOut.add(
                                OverlaySymbolEntry(
                                    key,
                                    text,
                                    action = CommitAction.PlainText(text)
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 从词库正文中剥离编码为 `;x` / `;xy` 的条目，并收集为符号条目
     */
    private fun stripSemicolonEntriesFromDict(
        dictFile: File,
        extractedOut: MutableList<OverlaySymbolEntry>
    ) {
        // The whole file is held in memory, so the rewritten file can drop lines while keeping the
        // order of the others.
        val lines = dictFile.readLines(StandardCharsets.UTF_8)
        val sanitized = ArrayList<String>(lines.size)
        var inBody = false
        for (line in lines) {
            // Header lines up to and including the first "..." line are copied unchanged; the
            // separator check earlier ensures that line exists.
            if (!inBody) {
                sanitized.add(line)
                if (line.trim() == "...") {
                    inBody = true
                }
                continue
            }
            val tabIdx = line.indexOf('\t')
            // Body lines without a tab, or with an empty text column, are kept as they are.
            if (tabIdx <= 0) {
                sanitized.add(line)
                continue
            }
            val text = line.substring(0, tabIdx)
            val kind = line.substring(tabIdx + 1).substringBefore('\t').trim()
            // Same rule as collectSemicolonEntriesFromCustomPhraseTxt, but with no deduplication:
            // every matching line is removed and collected.
            if (kind.startsWith(";") && kind.length in 2..3) {
                val key = kind.removePrefix(";")
                extractedOut.add(
                    OverlaySymbolEntry(
                        key,
                        text,
                        action = CommitAction.PlainText(text)
                    )
                )
            } else {
                sanitized.add(line)
            }
        }
        // The file is rewritten only if lines were removed, using "\n" joins and a single trailing
        // newline.
        if (sanitized.size != lines.size) {
            val text = sanitized.joinToString("\n", postfix = "\n")
            dictFile.writeText(text, StandardCharsets.UTF_8)
        }
    }

    /**
     * 逐行清洗 schema YAML：小鹤方案注释掉 Lua 插件、修正 speller 字母表与 ok_mode 前缀，并按需补齐 ok_mode 节。
     */
    private fun sanitizeSchemaYaml(
        raw: String,
        meta: SchemaInspector.ParsedSchemaMetadata,
        capturedPlugins: MutableList<String>
    ): String {
        // The sanitizer's rules for Lua lines, ok_mode and the speller apply only to the flypy
        // family; other schemas come back unchanged apart from line joining.
        val isFlypy = meta.schemaId == "flypy" || meta.displayName.contains("小鹤音形")
        val lines = raw.lines()
        val sb = mutableListOf<String>()
        var foundOkMode = false
        var skipOkModePrefix = false
        var inSpeller = false

        for (line in lines) {
            val trimmed = line.trim()
            // indentLevel is used only to spot top-level keys. A blank line gives -1, mapped to 0,
            // but an empty trimmed line never ends with ":".
            val indentLevel = line.indexOfFirst { !it.isWhitespace() }.let { if (it == -1) 0 else it }

            // Only a bare top-level "key:" line changes section. A line such as "speller: {}" does
            // not, so the previous section flags stay in effect.
            if (indentLevel == 0 && trimmed.endsWith(":") && !trimmed.startsWith("#")) {
                val key = trimmed.removeSuffix(":")
                inSpeller = key == "speller"
                skipOkModePrefix = key == "ok_mode"
                if (skipOkModePrefix) foundOkMode = true
            }

            // Lua 插件行不删除，只记录并注释掉
            if (isFlypy && isLuaPluginLine(trimmed)) {
                // Strips the list dash, so "- lua_filter@*foo" is recorded as "lua_filter@*foo".
                val pluginName = trimmed.removePrefix("-").trim()
                capturedPlugins.add(pluginName)
                // Only the first "- lua_" is replaced, so the original indentation stays in front
                // of the comment marker.
                sb.add(line.replaceFirst("- lua_", "# [TypeFree DirectCommand] - lua_"))
                continue
            }

            // 小鹤方案去除 ok_mode 节中的 prefix
            if (isFlypy && skipOkModePrefix && trimmed.startsWith("prefix:")) {
                continue
            }

            // 小鹤方案 speller 字母表与自动上屏规则去掉分号
            if (isFlypy && inSpeller) {
                // Replacement lines use a fixed two-space indent, which assumes these keys sit
                // directly under speller.
                if (trimmed.startsWith("alphabet:")) {
                    sb.add("  alphabet: \"abcdefghijklmnopqrstuvwxyz'\"")
                    continue
                }
                if (trimmed.startsWith("initials:")) {
                    sb.add("  initials: \"abcdefghijklmnopqrstuvwxyz\"")
                    continue
                }
                // auto_select_pattern is replaced only when it mentions ';'; a pattern without a
                // semicolon is left alone.
                if (trimmed.startsWith("auto_select_pattern:") && trimmed.contains(";")) {
                    sb.add("  auto_select_pattern: \"^(?!o[ks])[a-z]{4}\$|^o[ks][a-z]{6,8}\$\"")
                    continue
                }
            }

            sb.add(line)
        }

        // When the schema references an ok_mode affix segmentor but has no ok_mode section, a
        // fixed ok_mode block is appended at the end of the file.
        if (isFlypy && !foundOkMode && raw.contains("affix_segmentor@ok_mode")) {
            sb.add("")
            sb.add("ok_mode:")
            sb.add("  tag: ok_mode")
            sb.add("  tags: [ expression ]")
            sb.add("  dictionary: flypy")
            sb.add("  enable_charset_filter: false")
            sb.add("  enable_sentence: false")
            sb.add("  enable_completion: true")
            sb.add("  enable_encoder: false")
            sb.add("  enable_user_dict: false")
        }

        // raw.lines() yields an empty final element for text ending in a newline, so joining with
        // "\n" keeps that trailing newline.
        return sb.joinToString("\n")
    }

    /**
     * 解析 baseDir 下的子路径，要求规范化后仍位于 baseDir 之内（且不等于 baseDir 本身）
     */
    private fun resolveChildWithin(baseDir: File, relative: String): File {
        val candidate = File(baseDir, relative)
        val basePath = baseDir.canonicalFile.toPath()
        val targetPath = candidate.canonicalFile.toPath()
        // This rejects an empty name, the base directory itself, and any path that resolves
        // outside it. For example, "x/../.." throws, while "a/b" is accepted.
        if (relative.isEmpty() || targetPath == basePath || !targetPath.startsWith(basePath)) {
            throw IllegalArgumentException("非法的方案路径名: $relative")
        }
        return candidate
    }

    // Swaps srcDir into dstDir and keeps the old target as a ".bak_" sibling until the new one is
    // in place. If a rename fails, it falls back to copying.
    private fun atomicReplaceDirectory(srcDir: File, dstDir: File) {
        dstDir.parentFile?.mkdirs()
        val tmpBackup = File(dstDir.parentFile, "${dstDir.name}.bak_${UUID.randomUUID()}")

        if (dstDir.exists()) {
            if (!dstDir.renameTo(tmpBackup)) {
                // If renaming to the backup fails, the old tree is copied to the backup and then
                // deleted, so dstDir is gone before the new content arrives.
                dstDir.copyRecursively(tmpBackup, overwrite = true)
                dstDir.deleteRecursively()
            }
        }

        try {
            // When srcDir cannot be renamed, for example across file systems, it is copied. The
            // staged source then stays behind until importZip deletes workDir.
            if (!srcDir.renameTo(dstDir)) {
                srcDir.copyRecursively(dstDir, overwrite = true)
            }
            tmpBackup.deleteRecursively()
        } catch (e: Exception) {
            // The backup is restored only if the failure left no dstDir; a partially copied target
            // stays in place and the backup is kept.
            if (tmpBackup.exists() && !dstDir.exists()) {
                tmpBackup.renameTo(dstDir)
            }
            throw e
        }
    }
}
