/*
 * Wraps a native Rime input engine, reached through JNI, behind the RimeSessionClient interface.
 * The companion object tries to load the native libraries once, when the class loads. If that
 * fails, every method returns a neutral default, such as false, null, an empty snapshot or
 * "unavailable", and never calls native code. Most public members are @Synchronized on the
 * instance, so calls into the shared native session run one at a time. Each native call is wrapped
 * in runCatching. Most text readers try the UTF-8 byte variant first and fall back to the String
 * variant. initialize should come before deploy, because deploy counts dictionary entries under
 * the shared directory that initialize records.
 */
package com.elsalin.rime

import java.io.File

class RimeBridge : RimeSessionClient {
    /**
     * Set to true only after a successful native deploy; nothing in this class resets it to false.
     */
    @Volatile
    override var isDeployed: Boolean = false
        private set

    /**
     * Refreshed only after a successful deploy, by scanning dictionary files in the recorded
     * shared directory.
     */
    @Volatile
    override var wordCount: Int = 0
        private set

    override var activeSchemaId: String = "rime_ice"
        private set

    /**
     * Used as the candidate limit by processKeyText; it has a public setter with no
     * synchronization.
     */
    override var pageSize: Int = 24
    override val isNativeLoaded: Boolean
        get() = nativeLibraryLoaded

    /**
     * Stays empty until initialize runs; deploy reads it to count dictionary entries.
     */
    private var currentSharedDir: String = ""
    private var currentUserDir: String = ""

    @Synchronized
    override fun initialize(sharedDir: String, userDir: String): Boolean {
        // The directories are created and recorded even when the native library is missing, so a
        // later load attempt or deploy sees the same paths; mkdirs results are ignored.
        File(sharedDir).mkdirs()
        File(userDir).mkdirs()
        currentSharedDir = sharedDir
        currentUserDir = userDir
        if (!nativeLibraryLoaded) return false

        return runCatching { nativeInitialize(sharedDir, userDir) }.getOrDefault(false)
    }

    @Synchronized
    override fun deploy(schemaId: String): Boolean {
        // A blank id keeps the previous schema, so deploy("") redeploys the current one.
        if (schemaId.isNotBlank()) {
            activeSchemaId = schemaId
        }
        if (!nativeLibraryLoaded) return false

        val result = runCatching { nativeDeploy(activeSchemaId) }.getOrDefault(false)
        if (result) {
            isDeployed = true
            // The count is taken after the native deploy succeeds, so a failed deploy leaves the
            // old count in place.
            wordCount = countDictionaryEntries(File(currentSharedDir))
        }
        return result
    }

    @Synchronized
    override fun selectSchema(schemaId: String): Boolean {
        if (schemaId.isBlank()) {
            return false
        }
        // With no native library the requested schema is still remembered, but the call reports
        // false.
        if (!nativeLibraryLoaded) {
            activeSchemaId = schemaId
            return false
        }
        val ok = runCatching { nativeSelectSchema(schemaId) }.getOrDefault(false)
        if (ok) {
            activeSchemaId = schemaId
        }
        return ok
    }

    @Synchronized
    override fun processKey(keyCode: Int, mask: Int): Boolean {
        if (!nativeLibraryLoaded) return false
        return runCatching { nativeProcessKey(keyCode, mask) }.getOrDefault(false)
    }

    @Synchronized
    override fun processKeyText(keys: String): RimeContextSnapshot {
        if (!nativeLibraryLoaded) {
            return RimeContextSnapshot()
        }
        // The native result is ignored; the returned snapshot shows whatever state the engine is
        // in after the keys.
        runCatching { nativeProcessKeyText(keys) }
        return getContext(pageSize)
    }

    @Synchronized
    override fun getContext(maxCandidates: Int): RimeContextSnapshot {
        if (!nativeLibraryLoaded) {
            return RimeContextSnapshot()
        }
        // At least one candidate is requested, so maxCandidates 0 or negative acts as 1.
        val limit = maxCandidates.coerceAtLeast(1)
        // If the UTF-8 call throws, the String call is tried; if both throw, the preedit is empty.
        val preedit = runCatching { String(nativeGetPreeditUtf8(), Charsets.UTF_8) }
            .getOrElse { runCatching { nativeGetPreedit() }.getOrDefault("") }
        val rawInput = runCatching { String(nativeGetRawInputUtf8(), Charsets.UTF_8) }
            .getOrElse { runCatching { nativeGetRawInput() }.getOrDefault("") }
        // One extra row is requested only to detect a further page. With limit 24, 25 rows are
        // asked for; if 25 come back, hasNextPage is true and only 24 are kept.
        val rawCandidateRows = runCatching {
            nativeGetCandidatesUtf8(limit + 1).map { String(it, Charsets.UTF_8) }
        }.getOrElse {
            runCatching { nativeGetCandidates(limit + 1).toList() }
                .getOrElse { emptyList() }
        }
        val hasNextPage = rawCandidateRows.size > limit
        val candidates = rawCandidateRows
            .take(limit)
            .mapNotNull { row ->
                val separator = row.indexOf('\t')
                when {
                    // A row is "text<TAB>comment", or plain text when it has no tab; rows with
                    // empty text are dropped, so fewer than limit candidates may be returned.
                    separator < 0 -> if (row.isNotEmpty()) RimeCandidate(row) else null
                    else -> {
                        val text = row.substring(0, separator)
                        val comment = row.substring(separator + 1)
                        if (text.isNotEmpty()) RimeCandidate(text, comment) else null
                    }
                }
            }
        // The highlight is always reported as 0, and isLastPage is the negation of hasNextPage.
        return RimeContextSnapshot(
            preedit = preedit,
            rawInput = rawInput,
            candidates = candidates,
            highlightedIndex = 0,
            isLastPage = !hasNextPage,
            hasNextPage = hasNextPage,
        )
    }

    @Synchronized
    override fun probeCandidatesForCode(code: String, maxCount: Int): List<String> {
        // An empty code gives an empty list without a native call; maxCount is passed through
        // unchecked.
        if (code.isEmpty() || !nativeLibraryLoaded) {
            return emptyList()
        }
        val bytes = code.toByteArray(Charsets.UTF_8)
        return runCatching {
            nativeProbeCandidatesForCodeUtf8(bytes, maxCount)
                .map { String(it, Charsets.UTF_8) }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    override fun probeBatchCandidatesForCodes(codes: List<String>, maxCount: Int): List<List<String>> {
        // One empty list per input code keeps the result aligned with codes by index.
        if (codes.isEmpty() || maxCount <= 0 || !nativeLibraryLoaded) {
            return List(codes.size) { emptyList() }
        }
        val bytesArray = Array(codes.size) { codes[it].toByteArray(Charsets.UTF_8) }
        return runCatching {
            // Each entry is one code's candidates joined by U+001F. Null or empty entries, and
            // indices past the end of a shorter native array, become empty lists, and empty pieces
            // are filtered out.
            val rawResults = nativeProbeBatchCodesUtf8(bytesArray, maxCount)
            List(codes.size) { index ->
                val bytes = rawResults.getOrNull(index)
                if (bytes == null || bytes.isEmpty()) {
                    emptyList()
                } else {
                    String(bytes, Charsets.UTF_8).split('\u001F').filter { it.isNotEmpty() }
                }
            }
        }.getOrElse {
            // 批量失败则退化到逐条探测
            codes.map { probeCandidatesForCode(it, maxCount) }
        }
    }

    @Synchronized
    override fun selectCandidate(index: Int): String? {
        if (!nativeLibraryLoaded) return null
        // The String variant is tried only if the UTF-8 call throws. A null from the UTF-8 call is
        // returned as null without a fallback.
        return runCatching { nativeSelectCandidateUtf8(index)?.let { String(it, Charsets.UTF_8) } }
            .getOrElse { runCatching { nativeSelectCandidate(index) }.getOrNull() }
    }

    @Synchronized
    override fun commitComposition(): String? {
        if (!nativeLibraryLoaded) return null
        return runCatching { nativeCommitCompositionUtf8()?.let { String(it, Charsets.UTF_8) } }
            .getOrElse { runCatching { nativeCommitComposition() }.getOrNull() }
    }

    /**
     * The lock is on the getter, and a missing commit is reported as an empty string rather than
     * null.
     */
    override val commit: String
        @Synchronized
        get() {
            if (!nativeLibraryLoaded) return ""
            return runCatching { nativeGetCommitUtf8()?.let { String(it, Charsets.UTF_8) } }
                .getOrElse { runCatching { nativeGetCommit() }.getOrNull() }
                .orEmpty()
        }

    @Synchronized
    override fun clearComposition() {
        if (!nativeLibraryLoaded) return
        // Native failures are swallowed, and the caller gets no signal.
        runCatching { nativeClearComposition() }
    }

    @Synchronized
    override fun setOption(option: String, value: Boolean) {
        if (!nativeLibraryLoaded) return
        runCatching { nativeSetOption(option, value) }
    }

    @Synchronized
    override fun getOption(option: String): Boolean {
        if (!nativeLibraryLoaded) return false
        return runCatching { nativeGetOption(option) }.getOrDefault(false)
    }

    @Synchronized
    override fun syncUserData(): Boolean {
        if (!nativeLibraryLoaded) return false
        return runCatching { nativeSyncUserData() }.getOrDefault(false)
    }

    /**
     * Not synchronized. "unavailable" means the library never loaded, while "unknown" means the
     * native call threw.
     */
    override val version: String
        get() {
            if (!nativeLibraryLoaded) return "unavailable"
            return runCatching { nativeGetVersion() }.getOrDefault("unknown")
        }

    /**
     * Walks the directory recursively and counts entry lines in every file ending in .dict.yaml. A
     * line that is exactly "..." ends the YAML header; after it, each non-blank line not starting
     * with # counts. A file with a header, "...", three entries and one comment line adds 3. If
     * reading a file fails partway, the lines already counted are kept.
     */
    private fun countDictionaryEntries(sharedDir: File): Int {
        if (!sharedDir.exists()) return 0
        var total = 0
        sharedDir.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".dict.yaml") }
            .toList()
            .forEach { dictFile ->
                var inEntries = false
                runCatching {
                    dictFile.forEachLine { line ->
                        val trimmed = line.trim()
                        if (trimmed == "...") {
                            inEntries = true
                            // This only skips the marker line and moves on to the next line of the
                            // same file.
                            return@forEachLine
                        }
                        if (inEntries && trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                            total++
                        }
                    }
                }
            }
        return total
    }

    companion object {
        /**
         * X11-style keysym values; KEY_BACKSPACE holds the same value as XK_BackSpace.
         */
        const val XK_BackSpace = 0xFF08
        const val XK_Return = 0xFF0D
        const val XK_space = 0x20
        const val XK_Escape = 0xFF1B
        const val KEY_BACKSPACE = 0xFF08

        @Volatile
        private var nativeLibraryLoaded: Boolean = false

        /**
         * Runs once per class load. librime is loaded before rime_jni. A link error falls back to
         * host-built libraries, and any other failure leaves the engine unavailable.
         */
        init {
            nativeLibraryLoaded = try {
                System.loadLibrary("rime")
                System.loadLibrary("rime_jni")
                true
            } catch (_: UnsatisfiedLinkError) {
                // 回退到宿主机本地构建的原生库。
                loadHostMacOsNativeLibraries()
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Roots are tried in order: the system property if set and non-blank, then two paths
         * relative to the working directory. In each root, dylib is tried before so, and both
         * files must exist. The first pair that loads without error wins. If librime loads but the
         * JNI library fails, the search continues.
         */
        private fun loadHostMacOsNativeLibraries(): Boolean {
            val searchRoots = listOf(
                System.getProperty("typefree.rime.native.dir")?.takeIf { it.isNotBlank() }?.let(::File),
                File("rime/build/host-macos"),
                File("../rime/build/host-macos"),
            ).filterNotNull()

            for (root in searchRoots) for (ext in listOf("dylib", "so")) {
                val rimeLib = File(root, "librime.$ext")
                val jniLib = File(root, "librime_jni.$ext")
                if (!rimeLib.isFile || !jniLib.isFile) {
                    continue
                }
                val loaded = runCatching {
                    System.load(rimeLib.canonicalPath)
                    System.load(jniLib.canonicalPath)
                    true
                }.getOrDefault(false)
                if (loaded) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Native entry points; each is called only after the nativeLibraryLoaded check.
     */
    private external fun nativeInitialize(sharedDir: String, userDir: String): Boolean
    private external fun nativeDeploy(schemaId: String): Boolean
    private external fun nativeProcessKey(keyCode: Int, mask: Int): Boolean
    private external fun nativeProcessKeyText(keys: String): Boolean
    /**
     * 探测某个拼音码原生 Rime 能组出的候选，返回 utf8 候选文本列表。
     */
    private external fun nativeProbeCandidatesForCodeUtf8(codeUtf8: ByteArray, maxCount: Int): Array<ByteArray>
    /**
     * 批量探测：单次 JNI 调用处理多个拼音码，
     * 每项为以 \u001F 分隔的 utf8 候选文本。
     */
    private external fun nativeProbeBatchCodesUtf8(codesUtf8: Array<ByteArray>, maxCount: Int): Array<ByteArray?>
    private external fun nativeSelectSchema(schemaId: String): Boolean
    private external fun nativeGetCandidates(maxCount: Int): Array<String>
    private external fun nativeGetCandidatesUtf8(maxCount: Int): Array<ByteArray>
    private external fun nativeSelectCandidate(index: Int): String?
    private external fun nativeSelectCandidateUtf8(index: Int): ByteArray?
    private external fun nativeGetPreedit(): String
    private external fun nativeGetPreeditUtf8(): ByteArray
    private external fun nativeGetRawInput(): String
    private external fun nativeGetRawInputUtf8(): ByteArray
    private external fun nativeCommitComposition(): String?
    private external fun nativeCommitCompositionUtf8(): ByteArray?
    private external fun nativeGetCommit(): String?
    private external fun nativeGetCommitUtf8(): ByteArray?
    private external fun nativeClearComposition()
    private external fun nativeSetOption(option: String, value: Boolean)
    private external fun nativeGetOption(option: String): Boolean
    private external fun nativeGetVersion(): String
    private external fun nativeSyncUserData(): Boolean
}
