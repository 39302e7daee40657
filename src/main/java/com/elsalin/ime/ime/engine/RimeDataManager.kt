/*
 * Manages librime's on-device data: built-in assets are copied from assets/rime into sharedDir,
 * imported schema packages live under sharedDir/schemas/<id> and are copied into userDir before
 * each deploy, and deployment goes through rimeBridge, which is initialized lazily with both
 * directories. Every deploy path publishes Deploying/Ready/Error values on deploymentState.
 * Enhanced-schema reloads and imports refresh activeSchemaProfile. Edits to per-schema data bump
 * metadataVersion. Pinyin dictionaries are combined by regenerating rime_ice.dict.yaml, which
 * lists import tables from cn_dicts and user_dicts. Downloads write a .part file, rename it and
 * redeploy; on failure they publish an Error and restore the fallback engine. Most entry points
 * are @Synchronized on the instance, so deploys from IO coroutines and from callers on other
 * threads run one at a time.
 */
package com.elsalin.ime.ime.engine

import android.content.Context

import com.elsalin.core.ime.enhancer.BriefPrefixIndex
import com.elsalin.core.ime.enhancer.ShadowDictManager
import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.core.ime.importer.SchemaImportResult
import com.elsalin.core.ime.importer.SchemaPackageImporter
import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.core.ime.profile.SchemaInspector
import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.rime.RimeBridge
import com.elsalin.rime.RimeSessionClient

import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Rime 数据目录与部署：把 assets/rime 下的内置方案装进共享目录、驱动 librime 部署，
 * 并管理导入的增强方案、用户词、影子词典、子词库、快捷符号、词库与语法模型下载。
 */
class RimeDataManager(private val context: Context) {
    /**
     * Every initialize, deploy and schema selection goes through this one bridge instance.
     */
    val rimeBridge: RimeSessionClient = RimeBridge()
    /**
     * Both directories are handed to rimeBridge.initialize only once, in ensureInitialized, so the
     * bridge keeps the paths it was first given.
     */
    val sharedDir: File = File(context.filesDir, "rime/shared")
    val userDir: File = File(context.filesDir, "rime/user")

    /** 导入的方案包各占一个子目录（SchemaPackageImporter 的目标根目录）。 */
    private val customSchemasDir: File = File(sharedDir, "schemas")
    /**
     * Holds one schema id, written by selectCustomSchemaSync and by imports, and read back trimmed
     * by resolveCustomSchemaId.
     */
    private val selectedCustomSchemaFile: File = File(userDir, "selected_custom_schema.txt")
    /**
     * Each *.dict.yaml here becomes an import_tables entry "cn_dicts/<name>" in the generated
     * rime_ice.dict.yaml.
     */
    private val rimeIceDictsDir: File = File(sharedDir, "cn_dicts")
    /**
     * Filled by importPinyinUserDict; each file becomes an import_tables entry
     * "user_dicts/<name>".
     */
    private val pinyinUserDictsDir: File = File(sharedDir, "user_dicts")

    /**
     * Written by deploy, by the download loops and by the grammar installer, possibly from
     * different threads; assigning a MutableStateFlow value is thread-safe.
     */
    internal val _deploymentState = MutableStateFlow<RimeDeploymentState>(RimeDeploymentState.Idle)
    val deploymentState: StateFlow<RimeDeploymentState> = _deploymentState.asStateFlow()

    /** 方案数据（用户词、影子规则、快捷符号、子词库、导入的方案）每次改动后加一。 */
    private val _metadataVersion = MutableStateFlow(0L)
    /**
     * Collectors see one new emission per bump, because the value strictly increases and StateFlow
     * only drops equal values.
     */
    val metadataVersion: StateFlow<Long> = _metadataVersion.asStateFlow()

    /**
     * Called after every successful change to user phrases, sub-dictionaries, quick symbols,
     * schema selection or imports.
     */
    private fun bumpMetadataVersion() {
        _metadataVersion.value = _metadataVersion.value + 1
    }

    /** 后台下载队列。 */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set only when initialize succeeds, so a failed attempt is retried on the next
     * ensureInitialized call.
     */
    @Volatile
    private var initialized = false

    /**
     * Starts as the default sentence-pinyin profile. It is replaced only after an enhanced reload
     * that reaches Ready, or by an import's profile.
     */
    var activeSchemaProfile: SchemaProfile = SchemaProfile.defaultSentencePinyin()
        private set

    /**
     * The toggle manager's callback reloads the given schema through
     * reloadActiveEnhancedSchemaSync, so the reload takes the instance lock and any failure is
     * dropped.
     */
    val subDictToggleManager: SubDictToggleManager = SubDictToggleManager(sharedDir) { schemaId ->
        reloadEnhancedSchemaQuietly(schemaId)
    }

    /** 已部署（本次部署完成或 librime 已有可用方案）。 */
    val isReady: Boolean
        /**
         * The getter of a Boolean property named isReady compiles to isReady(), which would clash
         * on the JVM with the function below; renaming the getter avoids that.
         */
        @JvmName("readyState")
        get() = _deploymentState.value is RimeDeploymentState.Ready || rimeBridge.isDeployed

    /**
     * Function form of the property, for callers that expect a call.
     */
    fun isReady(): Boolean = isReady

    /**
     * One imported package; displayName falls back to the directory name when the schema YAML
     * gives none.
     */
    data class InstalledCustomSchema(
        val schemaId: String,
        val displayName: String,
        val dir: File,
    )

    // ── Deployment ────────────────────────────────────────────────────────────

    /** 装入内置数据并部署当前输入方案对应的 Rime 方案。 */
    @Synchronized
    fun deployDefaultSync(scheme: InputScheme, layout: DoublePinyinLayout): RimeDeploymentState {
        /**
         * Double pinyin takes its id from the layout, RIME_CUSTOM from the saved selection, and
         * FLYPY_TABLE is always "flypy"; other schemes use their own rimeSchemaId.
         */
        val schemaId = when (scheme) {
            InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> layout.rimeSchemaId
            InputScheme.RIME_CUSTOM -> resolveCustomSchemaId()
            InputScheme.FLYPY_TABLE -> "flypy"
            else -> scheme.rimeSchemaId
        }
        /**
         * Falls back when no schema file exists in any lookup location. Example: RIME_CUSTOM with
         * nothing imported resolves to "custom", which has no file, so DEFAULT_SCHEMA_ID is
         * deployed.
         */
        return deploy(if (schemaFileFor(schemaId) != null) schemaId else DEFAULT_SCHEMA_ID)
    }

    /** 重新部署 [schemaId]（默认为当前方案），返回并发布结果状态。 */
    @Synchronized
    fun deploy(schemaId: String = rimeBridge.activeSchemaId): RimeDeploymentState {
        // The reported duration covers asset copying and file syncing as well as the native
        // deploy.
        val startedAt = System.currentTimeMillis()
        _deploymentState.value = RimeDeploymentState.Deploying(0.1f, "正在准备 Rime 数据…")
        // With overwrite = false, only missing files are copied, so files already in sharedDir are
        // left as they are.
        val state = try {
            installBuiltInData(overwrite = false)
            // Must run before rimeBridge.deploy, so that an imported schema's files are already in
            // userDir when librime compiles it.
            syncInstalledSchemaFiles(schemaId)
            _deploymentState.value = RimeDeploymentState.Deploying(0.4f, "正在部署 $schemaId…")
            when {
                // Initialization is attempted here, so the first deploy also initializes the
                // bridge.
                !ensureInitialized() -> RimeDeploymentState.Error("librime 不可用 (${rimeBridge.version})")
                !rimeBridge.deploy(schemaId) -> RimeDeploymentState.Error("方案 $schemaId 部署失败")
                else -> readyState(System.currentTimeMillis() - startedAt)
            }
        } catch (e: Exception) {
            // Any thrown exception becomes an Error state, so callers get a state value instead of
            // an exception.
            RimeDeploymentState.Error(e.message ?: e.javaClass.simpleName)
        }
        // The state is published and returned, so UI observers and direct callers see the same
        // result.
        _deploymentState.value = state
        return state
    }

    /** 内置方案 [schemaId] 可选中时返回 true；必要时先装入数据并部署。 */
    @Synchronized
    fun ensureBuiltInSchemaDeployedSync(schemaId: String): Boolean {
        // Blank ids are rejected before any file work.
        if (schemaId.isBlank()) return false
        installBuiltInData(overwrite = false)
        if (!ensureInitialized()) return false
        // Selecting an already compiled schema avoids a full deploy; a deploy runs only when
        // selection fails and a schema file exists.
        if (rimeBridge.selectSchema(schemaId)) return true
        if (schemaFileFor(schemaId) == null) return false
        return deploy(schemaId) is RimeDeploymentState.Ready
    }

    /** 下载等失败后保证内置引擎仍可打字。 */
    fun ensureBuiltInFallbackEngineOperational() {
        // Fast path: the bridge is deployed and can reselect its current schema, so nothing needs
        // redeploying. Otherwise the default schema is deployed under the instance lock.
        if (rimeBridge.isDeployed && rimeBridge.selectSchema(rimeBridge.activeSchemaId)) return
        ensureBuiltInSchemaDeployedSync(DEFAULT_SCHEMA_ID)
    }

    /** 用 assets 中的内置数据覆盖共享目录、清掉编译产物后重新部署。 */
    @Synchronized
    fun restoreDefaultRimeData(scheme: InputScheme): RimeDeploymentState {
        // Removing both build directories makes librime recompile everything from the restored
        // sources on the next deploy.
        File(userDir, "build").deleteRecursively()
        File(sharedDir, "build").deleteRecursively()
        // Overwriting restores every asset file. The dictionary list is then regenerated
        // explicitly, because installBuiltInData only regenerates it when the file is missing.
        installBuiltInData(overwrite = true)
        syncRimeIceDictYaml()
        // The layout is recovered from the active schema id, with FLYPY used when that id does not
        // match a layout.
        val layout = DoublePinyinLayout.fromSchemaId(rimeBridge.activeSchemaId) ?: DoublePinyinLayout.FLYPY
        return deployDefaultSync(scheme, layout)
    }

    /**
     * Reads the volatile flag first, so once initialization has succeeded, initialize is not
     * called again.
     */
    private fun ensureInitialized(): Boolean {
        if (!initialized) {
            initialized = rimeBridge.initialize(sharedDir.path, userDir.path)
        }
        return initialized
    }

    /** 把 assets/rime 复制进共享目录；[overwrite] 为 false 时只补缺失文件。 */
    private fun installBuiltInData(overwrite: Boolean) {
        // The copy starts at the root asset directory and recurses, so sharedDir mirrors the
        // layout of assets/rime.
        copyAssetDir(BUILT_IN_ASSET_DIR, sharedDir, overwrite)
        userDir.mkdirs()
        // The dictionary list is generated only when absent, so a normal deploy does not rewrite
        // it.
        if (!File(sharedDir, RIME_ICE_DICT_FILE).exists()) syncRimeIceDictYaml()
    }

    /**
     * Recursive copy. An empty listing is taken to mean assetPath is a file. Example:
     * "rime/x/y.yaml" lands at sharedDir/x/y.yaml.
     */
    private fun copyAssetDir(assetPath: String, target: File, overwrite: Boolean) {
        val children = context.assets.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            // An existing target is replaced only when overwrite is requested.
            if (overwrite || !target.exists()) {
                target.parentFile?.mkdirs()
                context.assets.open(assetPath).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
            }
            // A file leaf ends the recursion here, whether it was copied or skipped.
            return
        }
        target.mkdirs()
        for (child in children) {
            copyAssetDir("$assetPath/$child", File(target, child), overwrite)
        }
    }

    /**
     * Snapshots bridge values and on-disk dictionary and grammar state at the moment the deploy
     * finishes.
     */
    private fun readyState(durationMs: Long): RimeDeploymentState.Ready = RimeDeploymentState.Ready(
        wordCount = rimeBridge.wordCount,
        hasFullRimeIce = hasFullRimeIceDictionary(),
        activeSchemaId = rimeBridge.activeSchemaId,
        customSchemaName = readCustomSchemaName(),
        deployDurationMs = durationMs,
        hasExtRimeIce = File(rimeIceDictsDir, "ext.dict.yaml").exists(),
        hasTencentRimeIce = hasTencentRimeIceDictionary(),
        activeGrammarModelId = installedGrammarModelId(),
    )

    /**
     * Lookup order is userDir, then sharedDir, then the imported package directory; the first
     * regular file found wins.
     */
    private fun schemaFileFor(schemaId: String): File? {
        if (schemaId.isBlank()) return null
        return listOf(
            File(userDir, "$schemaId.schema.yaml"),
            File(sharedDir, "$schemaId.schema.yaml"),
            File(File(customSchemasDir, schemaId), "$schemaId.schema.yaml"),
        ).firstOrNull { it.isFile }
    }

    /** 导入方案的文件放进用户目录根部，librime 在那里找方案与词典。 */
    private fun syncInstalledSchemaFiles(schemaId: String) {
        // Nothing happens for built-in schemas, which have no package directory.
        val dir = File(customSchemasDir, schemaId)
        if (schemaId.isBlank() || !dir.isDirectory) return
        // Copies the package's contents into the userDir root, replacing files with the same
        // names; files from other packages stay in place.
        dir.copyRecursively(userDir, overwrite = true)
    }

    // ── Enhanced (codetable) schemes ──────────────────────────────────────────

    fun isSchemeHandledByEnhancedEngine(scheme: InputScheme): Boolean = when (scheme) {
        // The codetable path is used only when a flypy schema file exists in one of the three
        // lookup locations.
        InputScheme.FLYPY_TABLE -> schemaFileFor("flypy") != null
        // Needs at least one imported package other than flypy.
        InputScheme.RIME_CUSTOM -> hasCustomSchemaImported()
        else -> false
    }

    /**
     * Every scheme other than FLYPY_TABLE is mapped to the resolved custom schema id.
     */
    fun activateEnhancedSchemeSync(scheme: InputScheme): RimeDeploymentState =
        reloadActiveEnhancedSchemaSync(if (scheme == InputScheme.FLYPY_TABLE) "flypy" else resolveCustomSchemaId())

    /**
     * The lock is reentrant, so calling the synchronized deploy from here is fine.
     */
    @Synchronized
    fun reloadActiveEnhancedSchemaSync(schemaId: String): RimeDeploymentState {
        val state = deploy(schemaId)
        // On Error the previous profile is kept, so the profile never describes a schema that
        // failed to deploy.
        if (state is RimeDeploymentState.Ready) {
            activeSchemaProfile = loadSchemaProfile(schemaId)
        }
        return state
    }

    /**
     * The version is bumped whenever the reload returns, even with an Error state; it is not
     * bumped if the reload throws.
     */
    suspend fun reloadActiveEnhancedSchema(schemaId: String): RimeDeploymentState =
        withContext(Dispatchers.IO) { reloadActiveEnhancedSchemaSync(schemaId).also { bumpMetadataVersion() } }

    /**
     * Any failure is discarded; callers get no signal that the reload failed.
     */
    internal fun reloadEnhancedSchemaQuietly(sid: String) {
        runCatching { reloadActiveEnhancedSchemaSync(sid) }
    }

    private fun loadSchemaProfile(schemaId: String): SchemaProfile {
        // flypy always gets its fixed profile, without reading files.
        if (schemaId == "flypy") return SchemaProfile.defaultXiaoheFlypy()
        // A schema with no file gets a default profile that uses the id for both arguments.
        val schemaFile = schemaFileFor(schemaId) ?: return SchemaProfile.defaultSentencePinyin(schemaId, schemaId)
        // The importer writes the package's profile (with its overrides) to typefree.toml beside the schema.
        val toml = File(schemaDirFor(schemaId), "typefree.toml").takeIf { it.isFile }?.readText(Charsets.UTF_8)
        // A parse failure also falls back to the default profile instead of propagating.
        return runCatching { SchemaInspector.inspect(schemaFile.readText(Charsets.UTF_8), tomlOverrideContent = toml) }
            .getOrElse { SchemaProfile.defaultSentencePinyin(schemaId, schemaId) }
    }

    /**
     * Each call lists the directory and reads and parses every schema YAML. Only directories
     * containing <dirname>.schema.yaml count.
     */
    fun listInstalledCustomSchemas(): List<InstalledCustomSchema> =
        customSchemasDir.listFiles().orEmpty()
            .filter { File(it, "${it.name}.schema.yaml").isFile }
            .sortedWith(ListInstalledCustomSchemasComparator<File>())
            .map { dir ->
                val yaml = File(dir, "${dir.name}.schema.yaml").readText(Charsets.UTF_8)
                // A parse failure or blank display name falls back to the directory name.
                val name = runCatching { SchemaInspector.parseSchemaYaml(yaml).displayName }.getOrNull()
                InstalledCustomSchema(dir.name, name?.ifBlank { null } ?: dir.name, dir)
            }

    /**
     * flypy is excluded because it is served through FLYPY_TABLE, not RIME_CUSTOM.
     */
    fun hasCustomSchemaImported(): Boolean = listInstalledCustomSchemas().any { it.schemaId != "flypy" }

    /** 选中的自定义方案；未选或已删除时取按名排序的第一个已导入方案，没有则为 "custom"。 */
    fun resolveCustomSchemaId(): String {
        // Same filter as listInstalledCustomSchemas, minus flypy, in this comparator's order.
        val installed = customSchemasDir.listFiles().orEmpty()
            .filter { it.name != "flypy" && File(it, "${it.name}.schema.yaml").isFile }
            .sortedWith(ResolveCustomSchemaIdComparator<File>())
            .map { it.name }
        // An absent or unreadable file counts as no selection.
        val selected = runCatching { selectedCustomSchemaFile.readText().trim() }.getOrDefault("")
        // Example: the saved id is "a", but only "b" and "c" are installed with "b" first, so "b"
        // is returned.
        return selected.takeIf { it in installed } ?: installed.firstOrNull() ?: "custom"
    }

    /**
     * Returns null when the resolved id is "custom" with nothing installed, because no entry then
     * matches.
     */
    fun readCustomSchemaName(): String? {
        val id = resolveCustomSchemaId()
        return listInstalledCustomSchemas().firstOrNull { it.schemaId == id }?.displayName
    }

    /**
     * The selection is saved before the reload, so it persists even if the deploy fails.
     */
    fun selectCustomSchemaSync(schemaId: String): RimeDeploymentState {
        userDir.mkdirs()
        selectedCustomSchemaFile.writeText(schemaId)
        return reloadActiveEnhancedSchemaSync(schemaId).also { bumpMetadataVersion() }
    }

    @Synchronized
    fun importEnhancedSchemaPackageSync(stream: InputStream): SchemaImportResult {
        // Packages are unpacked in cacheDir/rime_staging and installed into their own directory
        // under customSchemasDir.
        val importer = SchemaPackageImporter(File(context.cacheDir, "rime_staging"), customSchemasDir)
        val result = importer.importZip(stream)
        // flypy is not recorded as the custom selection, because it has its own scheme.
        if (result.schemaId != "flypy") {
            userDir.mkdirs()
            selectedCustomSchemaFile.writeText(result.schemaId)
        }
        // The reload's state is ignored; the importer's profile then replaces whatever the reload
        // loaded, even if the deploy failed.
        reloadActiveEnhancedSchemaSync(result.schemaId)
        activeSchemaProfile = result.profile
        bumpMetadataVersion()
        return result
    }

    suspend fun importEnhancedSchemaPackage(stream: InputStream): SchemaImportResult =
        withContext(Dispatchers.IO) { importEnhancedSchemaPackageSync(stream) }

    /**
     * This context parameter shadows the class's context, so the caller's asset manager is the one
     * used.
     */
    suspend fun installPresetSchema(context: Context, assetPath: String): SchemaImportResult =
        withContext(Dispatchers.IO) {
            // The asset stream is closed even when the import throws.
            context.assets.open(assetPath).use { input ->
                importEnhancedSchemaPackageSync(input)
            }
        }

    // ── Per-schema user data ──────────────────────────────────────────────────

    /** 导入方案的文件在其子目录，内置方案在共享目录。 */
    internal fun schemaDirFor(schemaId: String): File =
        File(customSchemasDir, schemaId).takeIf { it.isDirectory } ?: sharedDir

    /**
     * Editors are rooted at schemaDirFor, so imported schemas keep user phrases in their package
     * directory and built-ins in sharedDir.
     */
    fun getUserPhraseEditor(schemaId: String): CustomUserPhraseFileEditor =
        CustomUserPhraseFileEditor(schemaDirFor(schemaId), schemaId)

    fun getShadowDictManager(schemaId: String): ShadowDictManager =
        ShadowDictManager(schemaDirFor(schemaId), schemaId)

    suspend fun importExtSubDictionary(
        fileName: String,
        inputStream: InputStream,
        schemaId: String,
    ): SubDictToggleManager.SubDictDescriptor = withContext(Dispatchers.IO) {
        // A blank id falls back to the active schema, then to "flypy".
        val sid = schemaId.ifBlank { activeSchemaProfile.schemaId }.ifBlank { "flypy" }
        // A fresh manager is used rather than subDictToggleManager, so its reload callback is not
        // involved; the reload below is done explicitly.
        val manager = SubDictToggleManager(sharedDir)
        val desc = manager.importExtDict(fileName, inputStream, sid)
        // Reloading after the import makes the new dictionary take effect; if it throws, the import
        // stays done.
        reloadActiveEnhancedSchemaSync(sid)
        // Bumped only when both the import and the reload return normally.
        bumpMetadataVersion()
        desc
    }

    /**
     * Example: an imported "abc" uses schemas/abc/quick_symbols.yaml, while a built-in "rime_ice"
     * uses sharedDir/rime_ice_quick_symbols.yaml.
     */
    private fun quickSymbolsFile(schemaId: String): File {
        val dir = File(customSchemasDir, schemaId)
        return if (dir.isDirectory) File(dir, "quick_symbols.yaml") else File(sharedDir, "${schemaId}_quick_symbols.yaml")
    }

    /** The schema's quick symbols (the built-in default when it has none). */
    fun loadQuickSymbolsTrie(schemaId: String): SymbolTrie =
        quickSymbolsFile(schemaId).takeIf { it.isFile }
            ?.let { SymbolTrie.parseQuickSymbolsYaml(it.readText(Charsets.UTF_8)) } ?: SymbolTrie.defaultXiaohe()

    /** The brief-code index the importer wrote as <id>.brief.idx (empty when there is none). */
    fun loadBriefIndex(schemaId: String): BriefPrefixIndex =
        File(schemaDirFor(schemaId), "$schemaId.brief.idx").takeIf { it.isFile }
            ?.let { BriefPrefixIndex.readSnapshot(it) } ?: BriefPrefixIndex.empty()

    /**
     * Parent directories are created first, so saving works for a schema that has no files yet.
     */
    fun saveQuickSymbolsTrie(trie: SymbolTrie, schemaId: String) {
        val file = quickSymbolsFile(schemaId)
        file.parentFile?.mkdirs()
        file.writeText(trie.serializeQuickSymbolsYaml(), Charsets.UTF_8)
        bumpMetadataVersion()
    }

    /**
     * The default is written to disk as well as returned, so later loads read it from the file.
     */
    fun resetQuickSymbolsToDefault(schemaId: String): SymbolTrie {
        val trie = SymbolTrie.defaultXiaohe()
        saveQuickSymbolsTrie(trie, schemaId)
        return trie
    }

    // ── Pinyin dictionaries ───────────────────────────────────────────────────

    /**
     * rime_ice.dict.yaml 导入 luna_pinyin、已下载的雾凇词库与挂载的用户拼音词库，
     * 内置的全拼、九键与双拼方案都用这部词典。
     */
    private fun syncRimeIceDictYaml() {
        // BASE_DICT is always listed first, then the downloaded tables, then the user tables, each
        // group in its comparator's order.
        val tables = mutableListOf(BASE_DICT)
        // Partial downloads named *.dict.yaml.part fail the suffix filter, so an unfinished file
        // is never listed.
        rimeIceDictsDir.listFiles().orEmpty()
            .filter { it.name.endsWith(".dict.yaml") }
            .sortedWith(SyncRimeIceDictYamlComparator<File>())
            .forEach { tables += "cn_dicts/" + it.name.removeSuffix(".dict.yaml") }
        pinyinUserDictsDir.listFiles().orEmpty()
            .filter { it.name.endsWith(".dict.yaml") }
            .sortedWith(ListPinyinUserDictsComparator<File>())
            .forEach { tables += "user_dicts/" + it.name.removeSuffix(".dict.yaml") }
        sharedDir.mkdirs()
        // The whole file is rewritten each time. Example: with cn_dicts/base.dict.yaml and
        // user_dicts/foo.dict.yaml present, import_tables lists luna_pinyin, cn_dicts/base and
        // user_dicts/foo.
        File(sharedDir, RIME_ICE_DICT_FILE).writeText(
            buildString {
                append("# Generated: the tables every built-in pinyin schema uses.\n")
                append("---\nname: rime_ice\nversion: \"1\"\nsort: by_weight\nuse_preset_vocabulary: true\n")
                append("import_tables:\n")
                tables.forEach { append("  - ").append(it).append('\n') }
                append("...\n")
            },
            Charsets.UTF_8,
        )
    }

    /** 挂载一部拼音词库（rime dict.yaml），全拼、九键与双拼共用；返回挂载的文件名与部署结果。 */
    @Synchronized
    fun importPinyinUserDict(
        fileName: String,
        inputStream: InputStream,
        scheme: InputScheme,
    ): Pair<String, RimeDeploymentState> {
        // Example: "My Dict.dict.yaml" becomes "My Dict" and then "My_Dict"; a name with only
        // disallowed characters becomes underscores, trims to empty, and falls back to
        // "custom_pinyin". A repeated name replaces the earlier file.
        val baseName = fileName.removeSuffix(".yaml").removeSuffix(".dict").removeSuffix(".txt")
            .replace(Regex("[^A-Za-z0-9_\\-]"), "_").trim('_').ifBlank { "custom_pinyin" }
        // The whole stream is read into memory; this method does not close it.
        val text = inputStream.bufferedReader(Charsets.UTF_8).readText()
        // require throws IllegalArgumentException, so a text without the "..." separator line is
        // rejected before anything is written.
        require(text.contains("\n...") || text.startsWith("...")) { "不是 Rime 词库（缺少 ... 分隔行）" }
        pinyinUserDictsDir.mkdirs()
        val target = File(pinyinUserDictsDir, "$baseName.dict.yaml")
        // The header name must match the file name for import_tables to find it.
        val named = if (Regex("(?m)^name:.*$").containsMatchIn(text)) {
            text.replaceFirst(Regex("(?m)^name:.*$"), "name: $baseName")
        } else {
            text.replaceFirst("---", "---\nname: $baseName")
        }
        target.writeText(named, Charsets.UTF_8)
        syncRimeIceDictYaml()
        // The scheme's own schema is deployed when it has a file; otherwise the currently active
        // one is redeployed.
        val schemaId = scheme.rimeSchemaId.takeIf { schemaFileFor(it) != null } ?: rimeBridge.activeSchemaId
        return target.name to deploy(schemaId)
    }

    /**
     * All three packs must be present for the full set to count.
     */
    fun hasFullRimeIceDictionary(): Boolean = RIME_ICE_FULL_DICTS.all { File(rimeIceDictsDir, "$it.dict.yaml").exists() }

    fun hasTencentRimeIceDictionary(): Boolean = File(rimeIceDictsDir, "$RIME_ICE_TENCENT_DICT.dict.yaml").exists()

    suspend fun downloadFullRimeIceDictionary(): RimeDeploymentState =
        downloadRimeIceDicts(RIME_ICE_FULL_DICTS, "雾凇完整词库")

    suspend fun downloadTencentRimeIceDictionary(): RimeDeploymentState =
        downloadRimeIceDicts(listOf(RIME_ICE_TENCENT_DICT), "腾讯词向量扩展库")

    /**
     * A failed or missing delete is ignored; the list is regenerated and the current schema
     * redeployed either way.
     */
    suspend fun removeTencentRimeIceDictionary(): RimeDeploymentState = withContext(Dispatchers.IO) {
        File(rimeIceDictsDir, "$RIME_ICE_TENCENT_DICT.dict.yaml").delete()
        syncRimeIceDictYaml()
        deploy()
    }

    private suspend fun downloadRimeIceDicts(names: List<String>, label: String): RimeDeploymentState =
        withContext(Dispatchers.IO) {
            try {
                rimeIceDictsDir.mkdirs()
                // Example: with three names, item index 1 reports 0.05 + 0.8 × 1/3 ≈ 0.317.
                for ((i, name) in names.withIndex()) {
                    _deploymentState.value = RimeDeploymentState.Deploying(
                        0.05f + 0.8f * i / names.size,
                        "正在下载 $label（${i + 1}/${names.size}）…",
                    )
                    val target = File(rimeIceDictsDir, "$name.dict.yaml")
                    // Writing to .part and renaming afterwards keeps an interrupted download out
                    // of the generated table list.
                    val part = File(rimeIceDictsDir, "$name.dict.yaml.part")
                    downloadWithMirrors("$RIME_ICE_DICT_BASE_URL$name.dict.yaml") { input ->
                        part.outputStream().use { input.copyTo(it) }
                    }
                    if (!part.renameTo(target)) throw IllegalStateException("无法写入 ${target.name}")
                }
                // Regeneration and the deploy run once, after every file has arrived.
                syncRimeIceDictYaml()
                deploy()
            } catch (e: Exception) {
                // kotlinx's CancellationException is this same class, so coroutine cancellation is
                // rethrown without publishing an error.
                if (e is CancellationException) throw e
                _deploymentState.value = RimeDeploymentState.Error("$label 下载失败: ${e.message ?: "网络异常"}")
                // Files downloaded before the failure stay in cn_dicts; the engine is restored
                // before the exception propagates.
                ensureBuiltInFallbackEngineOperational()
                throw e
            }
        }

    private fun downloadWithMirrors(url: String, sink: (InputStream) -> Unit) {
        // A new client is built per call, with an 8 s connect and 120 s read timeout.
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
        var lastError: Throwable? = null
        // resolveDownloadMirrorChain currently returns only the given url, so this loop makes a
        // single attempt.
        for (mirrorUrl in resolveDownloadMirrorChain(url)) {
            try {
                client.newCall(Request.Builder().url(mirrorUrl).get().build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("空响应体")
                    // The sink consumes the body inside use, so the stream closes even if the sink
                    // throws.
                    body.byteStream().use(sink)
                }
                return
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                lastError = e
            }
        }
        // With an empty chain there is no recorded error, so a generic one is thrown.
        throw lastError ?: IllegalStateException("所有加速线路均不可达")
    }

    // ── Grammar models ────────────────────────────────────────────────────────

    private val grammarDir: File get() = File(sharedDir, "grammar")

    /** 已安装的语法模型 id（最新的一个），没有则为 null。 */
    fun installedGrammarModelId(): String? =
        grammarDir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".gram") }
            .sortedWith(InstalledGrammarModelIdComparator<File>())
            .firstOrNull()
            ?.name?.removeSuffix(".gram")

    /** 把下载流写成 grammar/<id>.gram，替换旧模型后重新部署。 */
    fun installGrammarModelFromStreamSync(
        modelId: String,
        input: InputStream,
        expectedBytes: Long,
        sourceLabel: String,
    ): RimeDeploymentState {
        // The model is streamed to a .part file first, so an existing model stays intact until the
        // size check passes.
        grammarDir.mkdirs()
        val part = File(grammarDir, "$modelId.gram.part")
        var written = 0L
        part.outputStream().use { out ->
            val buffer = ByteArray(64 * 1024)
            // Starting at -1 makes the first computed percent publish.
            var lastReported = -1
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                written += read
                if (expectedBytes > 0) {
                    // Example: 2,500,000 of 10,000,000 bytes is 25%, reported as 0.05 + 0.85 ×
                    // 0.25 = 0.2625. Publishing only on change caps the updates at about 101.
                    val percent = (written * 100 / expectedBytes).toInt().coerceAtMost(100)
                    if (percent != lastReported) {
                        lastReported = percent
                        _deploymentState.value = RimeDeploymentState.Deploying(
                            0.05f + 0.85f * percent / 100f,
                            "正在下载 $sourceLabel $percent%",
                        )
                    }
                }
            }
        }
        // Size is checked only when a positive size is known; on a mismatch the partial file is
        // deleted before throwing.
        if (expectedBytes > 0 && written != expectedBytes) {
            part.delete()
            throw IllegalStateException("文件大小不符（$written / $expectedBytes 字节）")
        }
        // Every *.gram file is removed before the rename, so at most one model remains; the
        // .gram.part file does not match and survives.
        grammarDir.listFiles().orEmpty().filter { it.name.endsWith(".gram") }.forEach { it.delete() }
        if (!part.renameTo(File(grammarDir, "$modelId.gram"))) throw IllegalStateException("无法写入语法模型")
        // The current schema is redeployed so that the new model takes effect.
        return deploy()
    }

    /**
     * Tries each mirror in turn and installs from the first that succeeds; on total failure it
     * publishes an error state, keeps the fallback engine running, then rethrows.
     */
    suspend fun downloadGrammarModel(
        preset: GrammarModelPreset
    ): RimeDeploymentState = withContext(Dispatchers.IO) {
        try {
            val mirrors = resolveDownloadMirrorChain(preset.url)
            // The read timeout is twice that of the dictionary downloads.
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(240, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
            var lastError: Throwable? = null
            // Mirrors are tried in order; the last entry is the origin server.
            for ((mirrorIndex, mirrorUrl) in mirrors.withIndex()) {
                // Every entry except the last gets a 1-based line number in its label.
                val routeLabel = if (mirrorIndex < mirrors.lastIndex) "加速线路 ${mirrorIndex + 1}" else "GitHub 源站"
                try {
                    // Each attempt resets progress to 0.03 and names the route being used.
                    _deploymentState.value = RimeDeploymentState.Deploying(0.03f, "正在通过 $routeLabel 下载 ${preset.displayName} (${preset.sizeLabel})…")
                    val request = Request.Builder().url(mirrorUrl).get().build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                        val body = response.body ?: throw IllegalStateException("空响应体")
                        // A positive preset size wins; otherwise the header length is used, which
                        // OkHttp reports as -1 when unknown.
                        val expectedBytes = preset.expectedBytes.takeIf { it > 0 } ?: body.contentLength()
                        body.byteStream().use { input ->
                            return@withContext installGrammarModelFromStreamSync(
                                preset.id, input,
                                expectedBytes = expectedBytes,
                                sourceLabel = "${preset.displayName} [$routeLabel]"
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Cancellation must stop the loop rather than count as a failed mirror.
                    if (e is CancellationException) throw e
                    lastError = e
                }
            }
            // An empty mirror list has no recorded error, so a generic one is thrown.
            throw lastError ?: IllegalStateException("所有加速线路均不可达")
        } catch (e: Exception) {
            // Reached for mirror exhaustion and for errors in mirror setup, but not for
            // cancellation, which the inner loop rethrows.
            val errorMsg = e.message ?: "网络异常"
            _deploymentState.value = RimeDeploymentState.Error("语法模型下载失败: $errorMsg")
            // Runs before the rethrow so typing still works when the download fails.
            ensureBuiltInFallbackEngineOperational()
            throw e
        }
    }

    /** Runs the onboarding downloads in the background; the built-in dictionary keeps working meanwhile. */
    fun enqueueOnboardingPinyinPacksAsync(
        downloadRimeIceFull: Boolean,
        downloadTencentVec: Boolean,
        downloadGrammarModelId: String?
    ) {
        // The steps run one after another in one coroutine: full dictionary, Tencent pack, then
        // grammar model; each reports through deploymentState.
        backgroundScope.launch {
            // Each download is wrapped separately, so a failure is swallowed and the remaining packs still
            // run.
            if (downloadRimeIceFull && !hasFullRimeIceDictionary()) {
                runCatching { downloadFullRimeIceDictionary() }
            }
            if (downloadTencentVec && !hasTencentRimeIceDictionary()) {
                runCatching { downloadTencentRimeIceDictionary() }
            }
            // A null or blank id skips the grammar step; unknown ids are ignored below.
            val wantGrammar = downloadGrammarModelId?.trim().orEmpty()
            // The grammar step is skipped when the wanted model is already the installed one.
            if (wantGrammar.isNotEmpty() && installedGrammarModelId() != wantGrammar) {
                val preset = GRAMMAR_MODEL_PRESETS.firstOrNull { it.id == wantGrammar }
                if (preset != null) {
                    runCatching { downloadGrammarModel(preset) }
                }
            }
        }
    }

    companion object {
        /**
         * Deployed whenever the requested schema has no file, and used by the fallback engine.
         */
        const val DEFAULT_SCHEMA_ID = "rime_ice"
        private const val BUILT_IN_ASSET_DIR = "rime"
        private const val BASE_DICT = "luna_pinyin"
        private const val RIME_ICE_DICT_FILE = "rime_ice.dict.yaml"
        /** Download host of the lexicon packs and grammar models: not known, so it is a setting (empty: no download). */
        const val DATA_BASE_URL_PROPERTY = "elsalin.rime.dataBaseUrl"
        /**
         * Read from system properties on every access; a trailing "/" is dropped, so appending
         * "/cn_dicts/" yields a single slash.
         */
        private val dataBaseUrl: String
            get() = System.getProperty(DATA_BASE_URL_PROPERTY).orEmpty().trimEnd('/')
        /**
         * Recomputed on each access, so a property set at runtime applies to later dictionary
         * downloads.
         */
        private val RIME_ICE_DICT_BASE_URL: String
            get() = "$dataBaseUrl/cn_dicts/"
        /**
         * Checked by hasFullRimeIceDictionary and downloaded in this order.
         */
        private val RIME_ICE_FULL_DICTS = listOf("8105", "base", "ext")
        private const val RIME_ICE_TENCENT_DICT = "tencent"

        /**
         * These URLs are built once, when the companion object initializes, so a later change to
         * the property does not affect them.
         */
        val GRAMMAR_MODEL_PRESETS: List<GrammarModelPreset> = listOf(
            GrammarModelPreset(
                id = "zh-hans-t-essay-bgc-compact",
                displayName = "八股文语法模型（精简）",
                sizeLabel = "10 MB",
                subtitle = "整句输入更通顺，体积小",
                url = "$dataBaseUrl/zh-hans-t-essay-bgc.gram",
                expectedBytes = 0L,
            ),
            GrammarModelPreset(
                id = "zh-hans-t-essay-bgw-compact",
                displayName = "八股文语法模型（大）",
                sizeLabel = "39 MB",
                subtitle = "更大的语料，整句更准",
                url = "$dataBaseUrl/zh-hans-t-essay-bgw.gram",
                expectedBytes = 0L,
            ),
        )

        /** 下载地址依次尝试的线路，最后一条是源站本身。 */
        fun resolveDownloadMirrorChain(url: String): List<String> = listOf(url)
    }
}
