/*
 * Resolves the on-disk file paths a sherpa-onnx speech recognizer needs from a model directory and
 * an ASR architecture, returning a Result that holds either a ResolvedAsrModelFiles variant or a
 * failure. resolveForModelId maps a catalog id to its architecture and then delegates to resolve.
 * resolve validates the directory and unwraps up to two wrapper folders to find the effective
 * root. It then collects non-empty, non-hidden files under that root and picks the files each
 * architecture requires. Selection is done by name, using substring matches, a ranking comparator,
 * and a separate search for an optional Silero VAD model next to or above the directory. The
 * object keeps no mutable state; only the two constant name lists are shared by its methods.
 */
package com.elsalin.ime.localai

import com.elsalin.core.offline.AsrModelArch
import com.elsalin.core.offline.OfflineModelCatalog
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * 根据模型目录实际文件解析 sherpa-onnx 各架构所需路径。
 * 考虑：嵌套子目录、.int8.onnx、tokens 命名变体、VAD 所在上级目录。
 */
object SherpaOnnxModelFileResolver {

    /**
     * Order is a preference: findSileroVad tries every candidate directory for the int8 name
     * before it tries the plain name. So an int8 file in a grandparent directory beats a plain
     * file in the root.
     */
    private val SILERO_VAD_NAMES = listOf("silero_vad.int8.onnx", "silero_vad.onnx")

    /**
     * findTokenizerDir treats a directory as a tokenizer directory when it directly holds a
     * non-empty file whose lowercased name is in this set.
     */
    private val TOKENIZER_MARKER_FILES = setOf(
        "tokenizer.json",
        "vocab.json",
        "tokenizer_config.json",
        "merges.txt",
    )

    fun resolveForModelId(
        modelId: String,
        modelDirPath: String,
    ): Result<ResolvedAsrModelFiles> {
        // Fails for an unknown id or for a descriptor without an asrArch, so resolve always
        // receives a concrete architecture.
        val descriptor = OfflineModelCatalog.findById(modelId)
            ?: return Result.failure(IllegalArgumentException("未知的离线 ASR 模型 ID: $modelId"))
        val arch = descriptor.asrArch
            ?: return Result.failure(IllegalArgumentException("模型 $modelId 未配置 ASR 架构"))
        return resolve(modelDirPath, arch)
    }

    fun resolve(
        modelDirPath: String,
        arch: AsrModelArch,
    ): Result<ResolvedAsrModelFiles> {
        if (modelDirPath.isBlank()) {
            return Result.failure(IllegalArgumentException("模型目录路径不能为空"))
        }
        // baseDir is the directory as given; rootDir below may be a nested child of it.
        val baseDir = File(modelDirPath)
        if (!baseDir.exists() || !baseDir.isDirectory) {
            return Result.failure(IOException("模型目录不存在: $modelDirPath"))
        }
        // Unwrapping must come first, because file collection, the transducer type hint and the
        // missing-file messages all use rootDir. The VAD search uses both rootDir and baseDir.
        val rootDir = unwrapNestedModelRoot(baseDir)
        // Walks rootDir at depth 0 down to subdirectories at depth 4. Hidden entries and
        // zero-length files are dropped here, so an empty placeholder onnx is never picked.
        val allFiles = collectFiles(rootDir, maxDepth = 4)
        // VAD models are removed so a silero_vad or ten-vad file can never be chosen as an
        // encoder, decoder or single model.
        val onnxFiles = allFiles.filter { isNonVadOnnx(it) }
        // A missing VAD is not an error; each result variant just gets a null sileroVadPath.
        val vadPath = findSileroVad(rootDir, baseDir)

        return when (arch) {
            AsrModelArch.ONLINE_TRANSDUCER -> {
                // The required files are checked in order, and the first one absent returns a
                // failure naming only that file.
                val encoder = pickOnnx(onnxFiles, prefixes = listOf("encoder"))
                    ?: return missingFile(arch, "encoder*.onnx", rootDir)
                val decoder = pickOnnx(onnxFiles, prefixes = listOf("decoder"))
                    ?: return missingFile(arch, "decoder*.onnx", rootDir)
                val joiner = pickOnnx(onnxFiles, prefixes = listOf("joiner"))
                    ?: return missingFile(arch, "joiner*.onnx", rootDir)
                val tokens = findTokensFile(allFiles)
                    ?: return missingFile(arch, "tokens.txt", rootDir)
                // The BPE vocabulary is optional for transducers and is passed on as null when not
                // found.
                val bpeVocab = findBpeVocabFile(allFiles)
                // Returns an empty string when neither the root folder name nor the encoder name
                // gives a hint.
                val modelType = inferTransducerModelType(rootDir, encoder)
                Result.success(
                    ResolvedAsrModelFiles.OnlineTransducer(
                        rootDir = rootDir,
                        encoderPath = encoder.absolutePath,
                        decoderPath = decoder.absolutePath,
                        joinerPath = joiner.absolutePath,
                        tokensPath = tokens.absolutePath,
                        bpeVocabPath = bpeVocab?.absolutePath,
                        modelType = modelType,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }

            AsrModelArch.ONLINE_PARAFORMER -> {
                val encoder = pickOnnx(onnxFiles, prefixes = listOf("encoder"))
                    ?: return missingFile(arch, "encoder*.onnx", rootDir)
                val decoder = pickOnnx(onnxFiles, prefixes = listOf("decoder"))
                    ?: return missingFile(arch, "decoder*.onnx", rootDir)
                val tokens = findTokensFile(allFiles)
                    ?: return missingFile(arch, "tokens.txt", rootDir)
                Result.success(
                    ResolvedAsrModelFiles.OnlineParaformer(
                        rootDir = rootDir,
                        encoderPath = encoder.absolutePath,
                        decoderPath = decoder.absolutePath,
                        tokensPath = tokens.absolutePath,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }

            AsrModelArch.OFFLINE_SENSE_VOICE -> {
                // Falls back to any remaining onnx file when none contains "model".
                val model = pickSingleModelOnnx(onnxFiles)
                    ?: return missingFile(arch, "model.int8.onnx / model.onnx", rootDir)
                val tokens = findTokensFile(allFiles)
                    ?: return missingFile(arch, "tokens.txt", rootDir)
                Result.success(
                    ResolvedAsrModelFiles.OfflineSenseVoice(
                        rootDir = rootDir,
                        modelPath = model.absolutePath,
                        tokensPath = tokens.absolutePath,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }

            AsrModelArch.OFFLINE_PARAFORMER -> {
                val model = pickSingleModelOnnx(onnxFiles)
                    ?: return missingFile(arch, "model.int8.onnx / model.onnx", rootDir)
                val tokens = findTokensFile(allFiles)
                    ?: return missingFile(arch, "tokens.txt", rootDir)
                Result.success(
                    ResolvedAsrModelFiles.OfflineParaformer(
                        rootDir = rootDir,
                        modelPath = model.absolutePath,
                        tokensPath = tokens.absolutePath,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }

            AsrModelArch.OFFLINE_FIRE_RED_CTC -> {
                val model = pickSingleModelOnnx(onnxFiles)
                    ?: return missingFile(arch, "model.int8.onnx / model.onnx", rootDir)
                val tokens = findTokensFile(allFiles)
                    ?: return missingFile(arch, "tokens.txt", rootDir)
                Result.success(
                    ResolvedAsrModelFiles.OfflineFireRedCtc(
                        rootDir = rootDir,
                        modelPath = model.absolutePath,
                        tokensPath = tokens.absolutePath,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }

            AsrModelArch.OFFLINE_FUNASR_NANO -> {
                // The prefixes are listed in priority order. With "encoder_adaptor.onnx" and
                // "encoder.onnx" both present, both contain "encoder", but the first starts with
                // prefix index 0 and the second with index 2, so the adaptor file wins.
                val encoderAdaptor = pickOnnx(
                    onnxFiles,
                    prefixes = listOf("encoder_adaptor", "encoder-adaptor", "encoder"),
                ) ?: return missingFile(arch, "encoder_adaptor*.onnx", rootDir)
                val llm = pickOnnx(onnxFiles, prefixes = listOf("llm"))
                    ?: return missingFile(arch, "llm*.onnx", rootDir)
                val embedding = pickOnnx(onnxFiles, prefixes = listOf("embedding"))
                    ?: return missingFile(arch, "embedding*.onnx", rootDir)
                // Only direct children of rootDir, and rootDir itself, are examined for the
                // tokenizer, never deeper folders.
                val tokenizerDir = findTokenizerDir(
                    rootDir,
                    preferredNames = listOf("Qwen3-0.6B", "qwen3-0.6b", "tokenizer"),
                ) ?: return missingFile(arch, "tokenizer 目录 (Qwen3-0.6B / tokenizer)", rootDir)
                Result.success(
                    ResolvedAsrModelFiles.OfflineFunAsrNano(
                        rootDir = rootDir,
                        encoderAdaptorPath = encoderAdaptor.absolutePath,
                        llmPath = llm.absolutePath,
                        embeddingPath = embedding.absolutePath,
                        tokenizerDirPath = tokenizerDir.absolutePath,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }

            AsrModelArch.OFFLINE_QWEN3_ASR -> {
                val convFrontend = pickOnnx(
                    onnxFiles,
                    prefixes = listOf("conv_frontend", "conv-frontend", "frontend"),
                ) ?: return missingFile(arch, "conv_frontend*.onnx", rootDir)
                // Without the exclusions, a file such as "encoder_adaptor.onnx" or
                // "frontend_encoder.onnx" would also match "encoder" and could be ranked first.
                val encoder = pickOnnx(
                    onnxFiles,
                    prefixes = listOf("encoder"),
                    excludeSubstrings = listOf("adaptor", "frontend"),
                ) ?: return missingFile(arch, "encoder*.onnx", rootDir)
                val decoder = pickOnnx(onnxFiles, prefixes = listOf("decoder"))
                    ?: return missingFile(arch, "decoder*.onnx", rootDir)
                val tokenizerDir = findTokenizerDir(
                    rootDir,
                    preferredNames = listOf("tokenizer", "Qwen3-0.6B"),
                ) ?: return missingFile(arch, "tokenizer 目录", rootDir)
                Result.success(
                    ResolvedAsrModelFiles.OfflineQwen3Asr(
                        rootDir = rootDir,
                        convFrontendPath = convFrontend.absolutePath,
                        encoderPath = encoder.absolutePath,
                        decoderPath = decoder.absolutePath,
                        tokenizerDirPath = tokenizerDir.absolutePath,
                        sileroVadPath = vadPath?.absolutePath,
                    ),
                )
            }
        }
    }

    /**
     * 处理最多两层嵌套目录，直到找到含 .onnx/tokens 的根。
     */
    private fun unwrapNestedModelRoot(baseDir: File): File {
        // Each of the at most two rounds either stops at current or moves one level deeper.
        var current = baseDir
        repeat(2) {
            val direct = current.listFiles().orEmpty()
            // A directory that directly holds a non-VAD onnx or a tokens.txt (any case) is taken
            // as the model root.
            if (direct.any { it.isFile && (isNonVadOnnx(it) || it.name.equals("tokens.txt", true)) }) {
                return current
            }
            val childDirs = direct.filter { it.isDirectory && !it.name.startsWith(".") }
            if (childDirs.isEmpty()) return current
            // Descends into the first non-hidden child, in listFiles order, whose subtree within
            // depth 3 holds a non-VAD onnx. If no child qualifies, current is kept.
            val next = childDirs.firstOrNull { dir ->
                collectFiles(dir, maxDepth = 3).any { isNonVadOnnx(it) }
            } ?: return current
            current = next
        }
        return current
    }

    private fun collectFiles(dir: File, maxDepth: Int): List<File> {
        val out = mutableListOf<File>()
        fun walk(d: File, depth: Int) {
            if (depth > maxDepth) return
            // Children are sorted by name, so the depth-first output order depends only on the
            // directory tree. A null listing, such as from an unreadable directory, adds nothing.
            d.listFiles()?.sortedBy { it.name }?.forEach { f ->
                when {
                    f.name.startsWith(".") -> Unit
                    f.isFile && f.length() > 0L -> out.add(f)
                    f.isDirectory -> walk(f, depth + 1)
                }
            }
        }
        walk(dir, 0)
        return out
    }

    private fun isNonVadOnnx(file: File): Boolean {
        // The name is lowercased with Locale.US, so ".ONNX" and "Silero_VAD" are matched
        // case-insensitively.
        val name = file.name.lowercase(Locale.US)
        if (!name.endsWith(".onnx")) return false
        return !name.contains("silero_vad") &&
            !name.contains("ten-vad") &&
            !name.contains("ten_vad")
    }

    private fun pickSingleModelOnnx(onnxFiles: List<File>): File? {
        // Files containing "model" are ranked first.
        pickOnnx(onnxFiles, prefixes = listOf("model"))?.let { return it }
        // With an empty prefix list, every file gets the same first key (1). Ranking then falls to
        // int8 first, then a shallower path, then the name.
        return onnxFiles.sortedWith(onnxComparator(emptyList())).firstOrNull()
    }

    private fun pickOnnx(
        onnxFiles: List<File>,
        prefixes: List<String>,
        excludeSubstrings: List<String> = emptyList(),
    ): File? {
        val lowerPrefixes = prefixes.map { it.lowercase(Locale.US) }
        val lowerExclude = excludeSubstrings.map { it.lowercase(Locale.US) }
        val candidates = onnxFiles.filter { file ->
            val name = file.name.lowercase(Locale.US)
            if (lowerExclude.any { name.contains(it) }) return@filter false
            // Because contains covers startsWith, this is a substring match. Whether the name
            // starts with a prefix only affects the ranking.
            lowerPrefixes.any { prefix -> name.startsWith(prefix) || name.contains(prefix) }
        }
        return candidates.sortedWith(onnxComparator(lowerPrefixes)).firstOrNull()
    }

    /**
     * Files are ranked by these keys in order. First is the index of the first prefix the name
     * starts with, or size+1 if it only contains one. Then .int8.onnx before other files, then
     * fewer path separators, then the lowercased name. Example: "encoder-epoch-99.int8.onnx" and
     * "encoder-epoch-99.onnx" both have key 0, and the int8 file wins on the second key.
     */
    private fun onnxComparator(lowerPrefixes: List<String>): Comparator<File> =
        compareBy<File>(
            { f ->
                val n = f.name.lowercase(Locale.US)
                val idx = lowerPrefixes.indexOfFirst { n.startsWith(it) }
                if (idx >= 0) idx else lowerPrefixes.size + 1
            },
            { f ->
                val n = f.name.lowercase(Locale.US)
                if (n.endsWith(".int8.onnx")) 0 else 1
            },
            { f -> f.absolutePath.count { it == File.separatorChar } },
            { f -> f.name.lowercase(Locale.US) },
        )

    private fun findTokensFile(files: List<File>): File? {
        // An exact tokens.txt is preferred, taking the shortest absolute path. Otherwise any name
        // ending in tokens.txt, such as "xx-tokens.txt", is used.
        files.filter { it.name.equals("tokens.txt", ignoreCase = true) }
            .minByOrNull { it.absolutePath.length }
            ?.let { return it }
        return files.filter { it.name.lowercase(Locale.US).endsWith("tokens.txt") }
            .minByOrNull { it.absolutePath.length }
    }

    private fun findBpeVocabFile(files: List<File>): File? {
        // An exact bpe.vocab is preferred, otherwise any .vocab file, each taking the shortest
        // absolute path. Null is returned when neither exists.
        files.filter { it.name.equals("bpe.vocab", ignoreCase = true) }
            .minByOrNull { it.absolutePath.length }
            ?.let { return it }
        return files.filter { it.name.lowercase(Locale.US).endsWith(".vocab") }
            .minByOrNull { it.absolutePath.length }
    }

    private fun findTokenizerDir(root: File, preferredNames: List<String>): File? {
        fun isTokenizerDir(dir: File): Boolean {
            if (!dir.isDirectory) return false
            return dir.listFiles()?.any { child ->
                child.isFile && child.length() > 0L &&
                    child.name.lowercase(Locale.US) in TOKENIZER_MARKER_FILES
            } == true
        }

        // For each preferred name, the exact path is tried before a case-insensitive match among
        // root's children. So the earlier names in the list always win.
        for (name in preferredNames) {
            val candidate = File(root, name)
            if (isTokenizerDir(candidate)) return candidate
            // 大小写不敏感匹配
            root.listFiles()
                ?.firstOrNull { it.isDirectory && it.name.equals(name, ignoreCase = true) && isTokenizerDir(it) }
                ?.let { return it }
        }
        // When no preferred name matches, the first qualifying non-hidden subdirectory in name
        // order is used, and only after that root itself.
        val firstSub = root.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.sortedBy { it.name }
            ?.firstOrNull { isTokenizerDir(it) }
        if (firstSub != null) return firstSub
        if (isTokenizerDir(root)) return root
        return null
    }

    private fun findSileroVad(effectiveRoot: File, extractedDir: File): File? {
        // The linked set drops duplicates but keeps search order. Example: with a baseDir of
        // /m/models/x and a root of /m/models/x/inner, the search order is inner, x, models,
        // models/vad, m, m/vad.
        val candidateDirs = linkedSetOf(
            effectiveRoot,
            extractedDir,
        )
        extractedDir.parentFile?.let { parent ->
            candidateDirs.add(parent)
            candidateDirs.add(File(parent, "vad"))
            parent.parentFile?.let { grandParent ->
                candidateDirs.add(grandParent)
                candidateDirs.add(File(grandParent, "vad"))
            }
        }
        for (name in SILERO_VAD_NAMES) {
            for (dir in candidateDirs) {
                val file = File(dir, name)
                if (file.isFile && file.length() > 0L) return file
            }
        }
        return null
    }

    private fun inferTransducerModelType(rootDir: File, encoder: File): String {
        val hint = "${rootDir.name} ${encoder.name}".lowercase(Locale.US)
        // "zipformer2" must be tested before "zipformer", because any hint containing the former
        // also contains the latter.
        return when {
            "zipformer2" in hint -> "zipformer2"
            "zipformer" in hint -> "zipformer"
            "conformer" in hint -> "conformer"
            "lstm" in hint -> "lstm"
            else -> ""
        }
    }

    /**
     * Builds the failure returned for the first required file not found. The message names the
     * architecture, the expected pattern and the absolute path of the effective root, not of the
     * directory passed in.
     */
    private fun missingFile(
        arch: AsrModelArch,
        expected: String,
        root: File,
    ): Result<ResolvedAsrModelFiles> =
        Result.failure(
            IOException(
                "模型目录缺少 $arch 必需文件 ($expected): ${root.absolutePath}",
            ),
        )
}
