/*
 * Tracks which offline speech (ASR) and text (SLM) models are installed under one root folder, and
 * runs each install, import, delete and wipe from start to finish. Every change goes through a
 * lock-guarded snapshot published as a StateFlow, and most changes are also written as JSON to a
 * registry file so they survive restarts. Construction reloads that file, normalizes stale
 * entries, and then prunes files on disk that no record references. The suspend operations that
 * change files are serialized by one mutex, and a pluggable downloader does the downloading and
 * staging. The runtime bridge unloads and probes each model before its record is marked installed,
 * and a generation counter in the snapshot is bumped on successful installs, deletions, wipes and
 * corruption marks.
 */
package com.elsalin.ime.localai

import android.content.Context
import android.os.StatFs
import com.google.gson.GsonBuilder
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.core.offline.LocalModelRecord
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineModelCatalog
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Offline model installation registry with install/delete/status and self-heal.
 *
 * Installation state is persisted to `local_models/registry.json` and recovered
 * when the registry is created. Part files are resumed via [LocalModelDownloader].
 */
class LocalModelRegistry(
    private val rootDir: File,
    private val runtimeBridge: LocalModelRuntimeBridge,
    private val downloader: LocalModelDownloader = SimulatedLocalModelDownloader(),
    private val availableBytesProvider: () -> Long = { queryAvailableDiskBytes(rootDir) },
    private val slmEngineAvailableProvider: () -> Boolean = {
        LocalInferenceEngineRegistry.isSlmEngineAvailable
    },
    /**
     * When true, only one installed ASR/SLM model per slot is allowed;
     * installing a new model in the same slot deletes the old one after probe success.
     */
    private val keepSingleModelPerSlot: Boolean = KEEP_SINGLE_MODEL_PER_SLOT,
    private val diskReserveBytes: Long = DISK_RESERVE_BYTES,
) {
    // Pretty-printed JSON for the registry file. The same instance writes snapshots and reads them
    // back at startup.
    private val gson = GsonBuilder().setPrettyPrinting().create()
    // Lives directly under rootDir. Cleanup and clearAllModels skip exactly this name, so the
    // registry survives a wipe.
    private val registryFile = File(rootDir, REGISTRY_FILE_NAME)
    // Serializes install, import, delete and clear, so two operations cannot interleave their
    // staging and commit steps. A coroutine Mutex is not reentrant, so these locked methods must
    // not call one another.
    private val opMutex = Mutex()
    // Monitor that guards every read-modify-write of _snapshot and any registry write that follows
    // it. It keeps downloader progress callbacks and the liveness collector from losing each
    // other's updates.
    private val stateLock = Any()
    // IO scope used for the liveness collector. SupervisorJob keeps one failing child from
    // cancelling the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Starts empty with generation 1, and loadPersistedStateAndRecover replaces it during init
    // when a readable registry file exists. This initializer runs before the init block because it
    // is declared above it.
    private val _snapshot = MutableStateFlow(
        LocalModelRegistrySnapshot(
            records = emptyMap(),
            localServiceAlive = runtimeBridge.isServiceAlive.value,
            slmEngineAvailable = slmEngineAvailableProvider(),
            modelGeneration = 1,
        ),
    )
    // Read-only view for observers. Every write goes through updateSnapshot, which also refreshes
    // slmEngineAvailable.
    val snapshot: StateFlow<LocalModelRegistrySnapshot> = _snapshot.asStateFlow()

    init {
        // The root must exist before the registry file or any slot folder is touched.
        rootDir.mkdirs()
        // Records must be loaded before cleanup runs. Cleanup treats any slot entry that is not an
        // INSTALLED record's folder as an orphan, so swapping these two calls would delete every
        // installed model.
        loadPersistedStateAndRecover()
        cleanupOrphansAndPartFiles()
        // Started last, so liveness values are applied on top of the recovered snapshot instead of
        // being overwritten by it.
        observeServiceLiveness()
    }

    // Production wiring: models live under the app's no-backup files folder, and the free-space
    // provider measures that same folder. The SLM provider, the per-slot policy and the disk
    // reserve keep their defaults.
    constructor(
        context: Context,
        localAiClient: LocalAiServiceClient,
        downloader: LocalModelDownloader = HttpResumableModelDownloader(context),
    ) : this(
        rootDir = File(context.noBackupFilesDir, ROOT_DIR_NAME),
        runtimeBridge = localAiClient,
        downloader = downloader,
        availableBytesProvider = {
            queryAvailableDiskBytes(File(context.noBackupFilesDir, ROOT_DIR_NAME))
        },
    )

    // Asks the provider on every call, so the answer can change while the registry lives.
    fun isSlmEngineAvailable(): Boolean = slmEngineAvailableProvider()

    private fun observeServiceLiveness() {
        // Copies each liveness value from the bridge into the snapshot. This includes the current
        // value, because a StateFlow replays it to a new collector.
        scope.launch {
            runtimeBridge.isServiceAlive.collect { alive ->
                updateLocalServiceAlive(alive)
            }
        }
    }

    // Changes only the liveness flag. Records and generation are left alone, and nothing is
    // written to the registry file.
    fun updateLocalServiceAlive(alive: Boolean) {
        updateSnapshot { snapshot -> snapshot.copy(localServiceAlive = alive) }
    }

    // Returns a folder only for an INSTALLED record whose path is non-blank and is still a
    // directory on disk. Null, blank or unknown ids, any other status, and folders that have
    // vanished all give null.
    fun getInstalledModelDir(modelId: String?): String? {
        if (modelId.isNullOrBlank()) return null
        val record = _snapshot.value.records[modelId] ?: return null
        if (record.status != LocalModelInstallStatus.INSTALLED) return null
        val dir = record.localDirPath
        if (dir.isBlank() || !File(dir).isDirectory) return null
        return dir
    }

    /**
     * Preflight disk space before opening download channel.
     */
    fun checkDiskSpace(modelId: String): DiskSpaceCheckResult {
        // An id missing from the catalog reports Long.MAX_VALUE bytes required, so no amount of
        // free space can satisfy it.
        val descriptor = OfflineModelCatalog.findById(modelId)
            ?: return DiskSpaceCheckResult.Insufficient(
                availableBytesProvider(),
                Long.MAX_VALUE,
            )
        // The reserve keeps 500 MiB (524,288,000 bytes) free beyond the model itself. Example: a
        // 1,000,000,000-byte model needs 1,524,288,000 bytes available.
        val required = descriptor.sizeBytes + diskReserveBytes
        // Negative readings from the provider are clamped to zero.
        val available = availableBytesProvider().coerceAtLeast(0L)
        if (available >= required) {
            return DiskSpaceCheckResult.Sufficient(available, required)
        }
        // Only other INSTALLED models in the same slot count as space that can be reclaimed.
        // Reinstalling the same id does not count its own files.
        val oldModels = findInstalledModelsInSlot(descriptor.slot)
            .filter { it.modelId != modelId }
        if (oldModels.isNotEmpty()) {
            // Only the first such model is named in the result, but oldSize sums all of them.
            val oldRecord = oldModels.first()
            // Each old model's size is the largest of its measured folder, its catalog size and
            // its recorded total, so a half-missing folder does not shrink the estimate. Example:
            // with 1,200,000,000 bytes free and one old model measuring 400,000,000 bytes, the
            // 1,600,000,000 combined covers the 1,524,288,000 required, so confirmation is
            // requested.
            val oldSize = oldModels.sumOf {
                maxOf(
                    dirSizeBytes(File(it.localDirPath)),
                    OfflineModelCatalog.findById(it.modelId)?.sizeBytes ?: 0L,
                    it.totalBytes,
                )
            }
            if (available + oldSize >= required) {
                return DiskSpaceCheckResult.RequiresDeleteOldConfirmation(
                    oldModelId = oldRecord.modelId,
                    oldModelSizeBytes = oldSize,
                    availableBytes = available,
                    requiredBytes = required,
                )
            }
        }
        // Reached when even deleting every other model in the slot would not free enough space, or
        // when the slot has no other installed model.
        return DiskSpaceCheckResult.Insufficient(available, required)
    }

    /**
     * Install a model from download -> SHA-256 verify -> staging finalize -> commit -> probe -> registry.
     * Default install path keeps multiple models side-by-side in the slot directory.
     * Legacy single-model cleanup only runs when [keepSingleModelPerSlot] is enabled.
     */
    suspend fun installModel(
        modelId: String,
        confirmDeleteOldBeforeDownload: Boolean = false,
        expectedSha256Override: String? = null,
    ): ModelInstallOutcome = opMutex.withLock {
        // Unknown ids fail before any record or file is created.
        val descriptor = OfflineModelCatalog.findById(modelId)
            ?: return@withLock ModelInstallOutcome.DownloadFailed(modelId, "未知模型 ID: $modelId")
        // SLM installs are refused up front when no SLM engine is present. The currently installed
        // SLM model, if any, is reported as kept.
        if (descriptor.slot == LocalModelSlot.SLM && !isSlmEngineAvailable()) {
            val oldModelId = findInstalledModelsInSlot(LocalModelSlot.SLM).firstOrNull()?.modelId
            return@withLock ModelInstallOutcome.ProbeFailed(
                modelId,
                "当前开源版未内置离线文本大脑（SLM）引擎",
                oldModelId,
            )
        }
        // Captured before anything changes. It is used both for deletion on confirmation and for
        // the optional single-model cleanup after success.
        val existingSameSlot = findInstalledModelsInSlot(descriptor.slot)
            .filter { it.modelId != modelId }
        val oldModelId = existingSameSlot.firstOrNull()?.modelId
        // Set once old models are deleted before the download. It decides keptOldModelId on probe
        // failure and replacedModelId on success.
        var replacedOldModel = false

        // Space is checked before any download starts. The result stops the install, asks for
        // confirmation, or lets it continue.
        when (val check = checkDiskSpace(modelId)) {
            is DiskSpaceCheckResult.Insufficient ->
                return@withLock ModelInstallOutcome.InsufficientDiskSpace(
                    modelId,
                    check.availableBytes,
                    check.requiredBytes,
                )
            is DiskSpaceCheckResult.RequiresDeleteOldConfirmation -> {
                // Without confirmation the call returns with no files or records changed, so the
                // caller can ask the user and call again with the flag set.
                if (!confirmDeleteOldBeforeDownload) {
                    return@withLock ModelInstallOutcome.NeedsDeleteOldConfirmation(
                        modelId = modelId,
                        oldModelId = check.oldModelId,
                        oldModelSizeBytes = check.oldModelSizeBytes,
                        availableBytes = check.availableBytes,
                        requiredBytes = check.requiredBytes,
                    )
                }
                // Confirmed by the user: free space by removing the other models in this slot before downloading.
                runtimeBridge.unloadSlot(descriptor.slot)
                // The slot is unloaded before its other model folders are deleted quietly. Their
                // records are dropped afterward even if a folder could not be deleted.
                existingSameSlot.forEach { old ->
                    deleteModelDirQuietly(old.localDirPath)
                }
                // Removing the old records bumps the generation, because the slot's usable models
                // just changed.
                updateSnapshotAndPersist { snapshot ->
                    val records = snapshot.records.toMutableMap()
                    existingSameSlot.forEach { old ->
                        records.remove(old.modelId)
                    }
                    snapshot.copy(
                        records = records,
                        modelGeneration = snapshot.modelGeneration + 1L,
                    )
                }
                replacedOldModel = true
            }
            is DiskSpaceCheckResult.Sufficient -> Unit
        }

        val slotDir = slotDirectory(descriptor.slot)
        slotDir.mkdirs()
        // The part file sits beside the model folders in the slot folder. Cleanup keeps it only
        // while this model's record is PAUSED.
        val partFile = File(slotDir, "$modelId$PART_SUFFIX")
        // An existing part file from a paused download counts as already downloaded. Example:
        // 300,000,000 bytes left from before show up as that much progress straight away.
        val resumedBytes = if (partFile.isFile) partFile.length().coerceAtLeast(0L) else 0L

        // Download progress is kept in memory only. Recovery drops DOWNLOADING entries after a
        // restart, so the registry file never lists a half-finished download as such.
        updateRecord(
            LocalModelRecord(
                modelId = modelId,
                status = LocalModelInstallStatus.DOWNLOADING,
                downloadedBytes = resumedBytes,
                totalBytes = maxOf(descriptor.sizeBytes, resumedBytes),
                installedVersion = descriptor.minEngineVersion,
            ),
            persist = false,
        )

        val downloadResult = try {
            // The downloader reports progress through this callback. Each call rewrites the whole
            // record and leaves the generation unchanged.
            downloader.downloadToPartFile(
                descriptor = descriptor,
                partFile = partFile,
                onProgress = { downloaded, total ->
                    updateRecord(
                        LocalModelRecord(
                            modelId = modelId,
                            status = LocalModelInstallStatus.DOWNLOADING,
                            downloadedBytes = downloaded,
                            totalBytes = total,
                            installedVersion = descriptor.minEngineVersion,
                        ),
                        persist = false,
                    )
                },
            )
        } catch (e: CancellationException) {
            // On cancellation the part file is kept and the record marked PAUSED only when bytes
            // exist and the downloader is the HTTP resumable one. Otherwise the part file is
            // deleted and the record reset. In both cases the exception is rethrown so coroutine
            // cancellation can finish.
            val partial = if (partFile.isFile) partFile.length().coerceAtLeast(0L) else 0L
            if (partial > 0L && downloader is HttpResumableModelDownloader) {
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.PAUSED,
                        downloadedBytes = partial,
                        totalBytes = maxOf(descriptor.sizeBytes, partial),
                        installedVersion = descriptor.minEngineVersion,
                        errorReason = "已暂停，可随时断点续传",
                    ),
                    persist = true,
                )
            } else {
                runCatching { partFile.delete() }
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.NOT_INSTALLED,
                        errorReason = "已取消下载",
                    ),
                    persist = true,
                )
            }
            throw e
        }
        // Download errors are split by type. An integrity error means the bytes are bad and cannot
        // be resumed.
        downloadResult.exceptionOrNull()?.let { error ->
            val message = error.message ?: "模型下载失败"
            val isVerifyError = error is ModelIntegrityException
            // Bad bytes are discarded, so a retry starts from zero instead of resuming corrupt
            // data.
            if (isVerifyError) {
                runCatching { partFile.delete() }
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.CORRUPTED,
                        errorReason = message,
                    ),
                    persist = true,
                )
                return@withLock ModelInstallOutcome.VerificationFailed(modelId, message)
            }
            // Any other failure follows the same keep-or-discard rule as cancellation, but it
            // stores the error message as the reason.
            val partial = if (partFile.isFile) partFile.length().coerceAtLeast(0L) else 0L
            if (partial > 0L && downloader is HttpResumableModelDownloader) {
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.PAUSED,
                        downloadedBytes = partial,
                        totalBytes = maxOf(descriptor.sizeBytes, partial),
                        installedVersion = descriptor.minEngineVersion,
                        errorReason = message,
                    ),
                    persist = true,
                )
            } else {
                runCatching { partFile.delete() }
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.NOT_INSTALLED,
                        errorReason = message,
                    ),
                    persist = true,
                )
            }
            return@withLock ModelInstallOutcome.DownloadFailed(modelId, message)
        }

        // Only reached when the download succeeded, so getOrThrow returns the value here.
        val downloadInfo = downloadResult.getOrThrow()

        // The state moves to VERIFYING, with progress set to the total the downloader reported.
        // This is again held in memory only.
        updateRecord(
            LocalModelRecord(
                modelId = modelId,
                status = LocalModelInstallStatus.VERIFYING,
                downloadedBytes = downloadInfo.reportedTotalBytes,
                totalBytes = downloadInfo.reportedTotalBytes,
                installedVersion = descriptor.minEngineVersion,
            ),
            persist = false,
        )

        // SHA-256 must match the pinned digest before moving into the live dir.
        val actualSha256 = downloadInfo.computedSha256.takeIf { it.isNotBlank() }
            ?: withContext(Dispatchers.IO) {
                // The hash of a large file is computed on IO. Any failure deletes the part file,
                // marks the model CORRUPTED and returns VerificationFailed.
                runCatching { computeFileSha256(partFile) }
            }.getOrElse { error ->
                runCatching { partFile.delete() }
                val msg = "SHA-256 计算失败: ${error.message}"
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.CORRUPTED,
                        errorReason = msg,
                    ),
                    persist = true,
                )
                return@withLock ModelInstallOutcome.VerificationFailed(modelId, msg)
            }

        // An override takes precedence over the catalog digest. After trimming, an empty expected
        // value skips the comparison entirely.
        val expectedSha = (expectedSha256Override ?: descriptor.expectedSha256).trim()
        // Hex case is ignored, so an uppercase pinned digest still matches the lowercase computed
        // one.
        if (expectedSha.isNotEmpty() && !actualSha256.equals(expectedSha, ignoreCase = true)) {
            runCatching { partFile.delete() }
            // Only the first 12 of each digest's 64 hex characters go into the message.
            val msg = "SHA-256 校验不匹配（期望 ${expectedSha.take(12)}…，实际 ${actualSha256.take(12)}…）"
            updateRecord(
                LocalModelRecord(
                    modelId = modelId,
                    status = LocalModelInstallStatus.CORRUPTED,
                    errorReason = msg,
                ),
                persist = true,
            )
            return@withLock ModelInstallOutcome.VerificationFailed(modelId, msg)
        }

        // Default path keeps multi-model installs; legacy overwrite-by-slot mode is opt-in.
        val targetDir = File(slotDir, modelId)
        // Staging sits next to the live folder under the slot folder. If the process dies
        // mid-install, cleanup removes anything ending in .staging.
        val stagingDir = File(slotDir, "$modelId.staging")
        // The shared folder is handed to the downloader for its own use. This class only clears
        // temporary entries from it.
        val sharedDir = File(rootDir, SHARED_DIR_NAME)
        // The downloader turns the verified part file into a staged model folder. It returns
        // whether the part file should be kept.
        val finalizeResult = try {
            downloader.stageVerifiedPartFile(
                descriptor = descriptor,
                partFile = partFile,
                stagingDir = stagingDir,
                sharedCacheDir = sharedDir,
            )
        } catch (e: CancellationException) {
            // Cancellation during staging removes the staged folder, resets the record and
            // rethrows. The part file is not deleted at this point.
            runCatching { stagingDir.deleteRecursively() }
            updateRecord(
                LocalModelRecord(
                    modelId = modelId,
                    status = LocalModelInstallStatus.NOT_INSTALLED,
                    errorReason = "已取消安装",
                ),
                persist = true,
            )
            throw e
        }
        // A staging failure discards both the part file and the staging folder. Security and
        // integrity errors become VerificationFailed, and anything else becomes DownloadFailed.
        finalizeResult.exceptionOrNull()?.let { error ->
            runCatching { partFile.delete() }
            runCatching { stagingDir.deleteRecursively() }
            val message = error.message ?: "模型解压落盘失败"
            updateRecord(
                LocalModelRecord(
                    modelId = modelId,
                    status = LocalModelInstallStatus.CORRUPTED,
                    errorReason = message,
                ),
                persist = true,
            )
            return@withLock when (error) {
                is SecurityException, is ModelIntegrityException ->
                    ModelInstallOutcome.VerificationFailed(modelId, message)
                else -> ModelInstallOutcome.DownloadFailed(modelId, message)
            }
        }

        // True from the downloader keeps the part file after commit, and false lets the commit
        // delete it.
        val keepPartFile = finalizeResult.getOrDefault(false)
        // Runs on IO and catches any exception, so a failed commit becomes a CORRUPTED record
        // instead of escaping the mutex block.
        val commitResult = withContext(Dispatchers.IO) {
            runCatching {
                // Move the staged model into its live directory, replacing any previous copy.
                if (targetDir.exists()) targetDir.deleteRecursively()
                // If the rename fails, the staged tree is copied over and then removed, so the
                // live folder ends up complete either way.
                if (!stagingDir.renameTo(targetDir)) {
                    stagingDir.copyRecursively(targetDir, overwrite = true)
                    stagingDir.deleteRecursively()
                }
                if (!keepPartFile) partFile.delete()
            }
        }
        // A commit failure removes the part file and the staging folder. Any partly written target
        // folder is not referenced by an INSTALLED record, so later cleanup treats it as an
        // orphan.
        commitResult.exceptionOrNull()?.let { error ->
            runCatching { partFile.delete() }
            runCatching { stagingDir.deleteRecursively() }
            val message = error.message ?: "模型落盘失败"
            updateRecord(
                LocalModelRecord(
                    modelId = modelId,
                    status = LocalModelInstallStatus.CORRUPTED,
                    errorReason = message,
                ),
                persist = true,
            )
            return@withLock ModelInstallOutcome.DownloadFailed(modelId, message)
        }

        // The slot is unloaded first, so the probe loads the newly committed folder instead of a
        // model already held in memory.
        runtimeBridge.unloadSlot(descriptor.slot)
        val probeResult = runtimeBridge.probeModel(descriptor.slot, modelId, targetDir.absolutePath)
        // A model that fails to load is deleted and marked UNSUPPORTED_ON_DEVICE. Another model in
        // the slot is reported as kept only if it was not already deleted to free space.
        if (probeResult.isFailure) {
            withContext(Dispatchers.IO) { targetDir.deleteRecursively() }
            val probeError = probeResult.exceptionOrNull()
            val probeMessage = probeError?.message ?: "模型在本机探活失败"
            updateRecord(
                LocalModelRecord(
                    modelId = modelId,
                    status = LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE,
                    errorReason = probeMessage,
                ),
                persist = true,
            )
            return@withLock ModelInstallOutcome.ProbeFailed(
                modelId = modelId,
                reason = probeMessage,
                keptOldModelId = if (replacedOldModel) null else oldModelId,
            )
        }

        // Only the INSTALLED record stores the digest and the live path, which
        // getInstalledModelDir and startup recovery depend on.
        val record = LocalModelRecord(
            modelId = modelId,
            status = LocalModelInstallStatus.INSTALLED,
            downloadedBytes = downloadInfo.reportedTotalBytes,
            totalBytes = downloadInfo.reportedTotalBytes,
            installedVersion = descriptor.minEngineVersion,
            sha256 = actualSha256,
            localDirPath = targetDir.absolutePath,
            errorReason = "",
        )
        // Recording the install, bumping the generation and writing the file happen in one locked
        // step. The new generation is handed back to the caller in Success.
        val generation = updateSnapshotAndPersist { snapshot ->
            val newGeneration = snapshot.modelGeneration + 1L
            val records = snapshot.records.toMutableMap()
            records[modelId] = record
            snapshot.copy(
                records = records,
                modelGeneration = newGeneration,
            )
        }.modelGeneration
        // Single-model mode deletes the other slot models only after the new one has passed its
        // probe, so a failed install does not empty the slot. This removal does not bump the
        // generation again.
        if (keepSingleModelPerSlot && !replacedOldModel && existingSameSlot.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                existingSameSlot.forEach { old ->
                    deleteModelDirQuietly(old.localDirPath)
                }
            }
            updateSnapshotAndPersist { snapshot ->
                val records = snapshot.records.toMutableMap()
                existingSameSlot.forEach { old ->
                    records.remove(old.modelId)
                }
                snapshot.copy(records = records)
            }
        }
        // replacedModelId is the first old model when single-model mode is on or when old models
        // were deleted for space. In default multi-model mode with enough space it is null.
        return@withLock ModelInstallOutcome.Success(
            modelId = modelId,
            modelDirPath = targetDir.absolutePath,
            sha256 = actualSha256,
            generation = generation,
            replacedModelId = if (keepSingleModelPerSlot || replacedOldModel) oldModelId else null,
        )
    }

    /**
     * Imports a user-selected GGUF into an SLM slot.
     */
    suspend fun importLocalSlmFiles(
        modelId: String,
        ggufStreamProvider: () -> InputStream,
        ggufFileName: String,
        loraStreamProvider: (() -> InputStream)? = null,
        loraFileName: String? = null,
    ): ModelInstallOutcome = opMutex.withLock {
        // Only catalog entries in the SLM slot can be imported. Any other id fails without
        // touching disk.
        val descriptor = OfflineModelCatalog.findById(modelId)
        if (descriptor == null || descriptor.slot != LocalModelSlot.SLM) {
            return@withLock ModelInstallOutcome.DownloadFailed(
                modelId,
                "无效的离线文本大脑模型槽位: $modelId",
            )
        }
        // The same engine check as installModel, done before any file is read.
        if (!isSlmEngineAvailable()) {
            val oldModelId = findInstalledModelsInSlot(LocalModelSlot.SLM).firstOrNull()?.modelId
            return@withLock ModelInstallOutcome.ProbeFailed(
                modelId,
                "当前开源版未内置离线文本大脑（SLM）引擎",
                oldModelId,
            )
        }
        // A blank name skips the extension check. Otherwise the name must end in .gguf, ignoring
        // case.
        val ggufName = ggufFileName.trim()
        if (ggufName.isNotEmpty() && !ggufName.lowercase(Locale.ROOT).endsWith(".gguf")) {
            return@withLock ModelInstallOutcome.VerificationFailed(
                modelId,
                "仅支持导入 .gguf 格式的主模型文件（当前选择：$ggufName）",
            )
        }
        // The LoRA name is checked only when a LoRA stream is supplied and its name is non-blank.
        val loraName = loraFileName?.trim().orEmpty()
        if (loraStreamProvider != null && loraName.isNotEmpty() &&
            !loraName.lowercase(Locale.ROOT).endsWith(".gguf")
        ) {
            return@withLock ModelInstallOutcome.VerificationFailed(
                modelId,
                "仅支持导入 .gguf 格式的 LoRA 文件（当前选择：$loraName）",
            )
        }
        val existingSameSlot = findInstalledModelsInSlot(LocalModelSlot.SLM)
            .filter { it.modelId != modelId }
        val oldModelId = existingSameSlot.firstOrNull()?.modelId
        // The current record is saved so a failed import or probe can put it back when the old
        // model is still on disk.
        val previousRecord = _snapshot.value.records[modelId]
        // Three sibling folders are used. The live folder holds the model in use, staging receives
        // the copy, and .bak keeps the previous live model until the new one passes its probe.
        val liveDir = File(slotDirectory(LocalModelSlot.SLM), modelId)
        val stagingDir = File(slotDirectory(LocalModelSlot.SLM), "$modelId.staging")
        val backupDir = File(slotDirectory(LocalModelSlot.SLM), "$modelId.bak")
        slotDirectory(LocalModelSlot.SLM).mkdirs()

        // Shows VERIFYING with zero progress while files copy. This state is not written to the
        // registry file.
        updateRecord(
            LocalModelRecord(
                modelId = modelId,
                status = LocalModelInstallStatus.VERIFYING,
                downloadedBytes = 0L,
                totalBytes = descriptor.sizeBytes,
                installedVersion = descriptor.minEngineVersion,
            ),
            persist = false,
        )
        // All copying and folder swaps run on IO inside runCatching, so any thrown error lands in
        // the failure branch below.
        val importResult = withContext(Dispatchers.IO) {
            runCatching {
                // Leftover staging from an earlier attempt is cleared, so old files cannot mix
                // into the new model.
                stagingDir.deleteRecursively()
                stagingDir.mkdirs()
                // The chosen file is always stored under the fixed name model.gguf, whatever the
                // user's file was called.
                val targetGguf = File(stagingDir, SLM_MODEL_GGUF_NAME)
                // The provider's stream is opened here and closed by copyStreamAndSha256. The main
                // file's size and digest become the record's size and sha256.
                val (ggufSize, sha256) = copyStreamAndSha256(
                    input = ggufStreamProvider(),
                    destFile = targetGguf,
                )
                // The LoRA's own size and digest are discarded; only the main file is recorded.
                val loraProvider = loraStreamProvider
                if (loraProvider != null) {
                    copyStreamAndSha256(
                        input = loraProvider(),
                        destFile = File(stagingDir, SLM_LORA_GGUF_NAME),
                    )
                }
                // Any stale backup is removed before the current live folder is moved into its
                // place.
                backupDir.deleteRecursively()
                // Keep the current live model as a backup until the new one passes the probe.
                if (liveDir.exists() && !liveDir.renameTo(backupDir)) {
                    // If the rename fails, the live folder is copied to the backup and then
                    // deleted. If that delete fails, the import stops with the live folder still
                    // present.
                    liveDir.copyRecursively(backupDir, overwrite = true)
                    val removed = liveDir.deleteRecursively()
                    if (!removed) {
                        throw ModelIntegrityException(
                            "离线模型源目录无法移动，已保留原目录以便重试",
                        )
                    }
                }
                // Moving staging into live uses the same rename-or-copy pattern. Any failure
                // deletes staging and the partial live folder, renames the backup back, and
                // rethrows.
                try {
                    if (!stagingDir.renameTo(liveDir)) {
                        stagingDir.copyRecursively(liveDir, overwrite = true)
                        val removedStaging = stagingDir.deleteRecursively()
                        if (!removedStaging) {
                            throw ModelIntegrityException(
                                "离线模型暂存目录无法清理，已保留原模型以便重试",
                            )
                        }
                    }
                } catch (error: Throwable) {
                    runCatching { stagingDir.deleteRecursively() }
                    runCatching {
                        liveDir.deleteRecursively()
                        if (backupDir.exists()) backupDir.renameTo(liveDir)
                    }
                    throw error
                }
                // Returned as digest first and size second, matching the destructuring below.
                sha256 to ggufSize
            }
        }
        // On failure the old record is restored only if it was INSTALLED and its live folder
        // exists again. Otherwise the model is marked CORRUPTED.
        val (sha256, sizeBytes) = importResult.getOrElse { error ->
            runCatching { stagingDir.deleteRecursively() }
            val message = error.message ?: "本地 GGUF 导入失败"
            if (previousRecord != null &&
                previousRecord.status == LocalModelInstallStatus.INSTALLED &&
                liveDir.isDirectory
            ) {
                updateRecord(previousRecord, persist = true)
            } else {
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.CORRUPTED,
                        errorReason = message,
                    ),
                    persist = true,
                )
            }
            // Error types map to outcomes exactly as in installModel's staging step.
            return@withLock when (error) {
                is SecurityException, is ModelIntegrityException ->
                    ModelInstallOutcome.VerificationFailed(modelId, message)
                else -> ModelInstallOutcome.DownloadFailed(modelId, message)
            }
        }

        // The slot is unloaded first, so the probe opens the freshly imported files.
        runtimeBridge.unloadSlot(LocalModelSlot.SLM)
        val probeResult = runtimeBridge.probeModel(LocalModelSlot.SLM, modelId, liveDir.absolutePath)
        // On probe failure the imported folder is removed, and the backup, if present, is renamed
        // back into place. restored is true only when that rename succeeded.
        if (probeResult.isFailure) {
            val restored = withContext(Dispatchers.IO) {
                liveDir.deleteRecursively()
                backupDir.isDirectory && backupDir.renameTo(liveDir)
            }
            val probeMessage = probeResult.exceptionOrNull()?.message
                ?: "导入的 GGUF 在本机探活失败"
            // The previous INSTALLED record comes back only when its files were restored.
            // Otherwise the entry becomes UNSUPPORTED_ON_DEVICE.
            if (restored && previousRecord != null &&
                previousRecord.status == LocalModelInstallStatus.INSTALLED
            ) {
                updateRecord(previousRecord, persist = true)
            } else {
                updateRecord(
                    LocalModelRecord(
                        modelId = modelId,
                        status = LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE,
                        errorReason = probeMessage,
                    ),
                    persist = true,
                )
            }
            // keptOldModelId names this model itself when its earlier version was restored.
            // Otherwise it names the first other SLM model found before the import.
            return@withLock ModelInstallOutcome.ProbeFailed(
                modelId = modelId,
                reason = probeMessage,
                keptOldModelId = if (restored) modelId else oldModelId,
            )
        }

        // The backup is dropped only after the probe has succeeded.
        withContext(Dispatchers.IO) { backupDir.deleteRecursively() }
        // sizeBytes counts only the main GGUF, so downloadedBytes and totalBytes exclude any LoRA.
        val generation = updateSnapshotAndPersist { snapshot ->
            val next = snapshot.modelGeneration + 1L
            val records = snapshot.records.toMutableMap()
            records[modelId] = LocalModelRecord(
                modelId = modelId,
                status = LocalModelInstallStatus.INSTALLED,
                downloadedBytes = sizeBytes,
                totalBytes = sizeBytes,
                installedVersion = descriptor.minEngineVersion,
                sha256 = sha256,
                localDirPath = liveDir.absolutePath,
                errorReason = "",
            )
            snapshot.copy(records = records, modelGeneration = next)
        }.modelGeneration
        // Single-model mode removes the other SLM models only after success; this import has no
        // deletion step before the copy.
        if (keepSingleModelPerSlot && existingSameSlot.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                existingSameSlot.forEach { old ->
                    deleteModelDirQuietly(old.localDirPath)
                }
            }
            updateSnapshotAndPersist { snapshot ->
                val records = snapshot.records.toMutableMap()
                existingSameSlot.forEach { old ->
                    records.remove(old.modelId)
                }
                snapshot.copy(records = records)
            }
        }
        return@withLock ModelInstallOutcome.Success(
            modelId = modelId,
            modelDirPath = liveDir.absolutePath,
            sha256 = sha256,
            generation = generation,
            replacedModelId = if (keepSingleModelPerSlot) oldModelId else null,
        )
    }

    // Copies in 32 KiB chunks and feeds each chunk to the digest as it is written, so the input is
    // read only once. Both streams are closed even on error, and the error reaches the caller.
    // Example: an empty stream yields 0 bytes and the digest of empty input.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun copyStreamAndSha256(input: InputStream, destFile: File): Pair<Long, String> {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        input.use { stream ->
            destFile.outputStream().use { out ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    total += read
                }
                out.flush()
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters.
        val sha256 = digest.digest().joinToString("") { by -> "%02x".format(by) }
        return total to sha256
    }

    // Unloads the model's slot when the id is in the catalog, deletes the recorded folder and the
    // slot/modelId folder, and drops the record with a generation bump. Returns true if a record
    // existed or any folder was removed, so an unknown id with no files gives false. The part file
    // is not touched.
    suspend fun deleteModel(modelId: String): Boolean = opMutex.withLock {
        val record = _snapshot.value.records[modelId]
        val descriptor = OfflineModelCatalog.findById(modelId)
        descriptor?.let { runtimeBridge.unloadSlot(it.slot) }
        val dirDeleted = withContext(Dispatchers.IO) {
            // Both paths are tried. When they are the same folder, the second call finds nothing
            // and returns false, which the final OR absorbs.
            val recordDirDeleted = record?.let { deleteModelDirQuietly(it.localDirPath) } ?: false
            val slotDirDeleted = descriptor?.let {
                deleteModelDirQuietly(File(slotDirectory(it.slot), modelId).absolutePath)
            } ?: false
            recordDirDeleted || slotDirDeleted
        }
        if (record != null) {
            updateSnapshotAndPersist { snapshot ->
                val records = snapshot.records.toMutableMap()
                records.remove(modelId)
                val newGeneration = snapshot.modelGeneration + 1L
                snapshot.copy(records = records, modelGeneration = newGeneration)
            }
        }
        record != null || dirDeleted
    }

    /**
     * Clears every local offline model artifact (slot folders, shared files, part files) and all
     * registry records. Unloads runtimes first, then increments the model generation.
     */
    suspend fun clearAllModels(): LocalModelRegistrySnapshot = opMutex.withLock {
        // Runtimes are unloaded before any deletion starts.
        runtimeBridge.unloadAll()
        withContext(Dispatchers.IO) {
            LocalModelSlot.entries.forEach { slot ->
                val dir = slotDirectory(slot)
                if (dir.exists()) dir.deleteRecursively()
            }
            // After the slot folders, everything else under the root except registry.json is
            // deleted, including the shared folder and any leftover registry temp file. Failures
            // on single entries are ignored.
            rootDir.listFiles()?.forEach { child ->
                if (child.name != REGISTRY_FILE_NAME) {
                    runCatching { child.deleteRecursively() }
                }
            }
        }
        // Records are emptied and written to the file even if some files could not be deleted. The
        // returned snapshot carries the bumped generation.
        updateSnapshotAndPersist { snapshot ->
            snapshot.copy(
                records = emptyMap(),
                modelGeneration = snapshot.modelGeneration + 1L,
            )
        }
    }

    // Keeps every other field of the existing record, or starts from a default record for an
    // unknown id, then sets CORRUPTED with the reason. It bumps the generation and writes the
    // file, taking only the state lock and not the operation mutex.
    fun markModelCorrupted(modelId: String, reason: String) {
        updateSnapshotAndPersist { snapshot ->
            val previous = snapshot.records[modelId] ?: LocalModelRecord(modelId = modelId)
            val records = snapshot.records.toMutableMap()
            records[modelId] = previous.copy(
                status = LocalModelInstallStatus.CORRUPTED,
                errorReason = reason,
            )
            snapshot.copy(records = records, modelGeneration = snapshot.modelGeneration + 1L)
        }
    }

    // Sums only the slot folders, so shared files and root-level temp files are not counted.
    fun totalStorageBytes(): Long {
        if (!rootDir.exists()) return 0L
        return LocalModelSlot.entries.sumOf { slot ->
            dirSizeBytes(slotDirectory(slot))
        }
    }

    /**
     * Removes orphan .part files and directories not referenced by registry.
     */
    fun cleanupOrphansAndPartFiles(): Int {
        if (!rootDir.exists()) return 0
        // Canonical paths are compared so that equivalent forms of a stored path still match.
        // Records whose path cannot be resolved are left out, which makes their folders orphans.
        val knownDirs: Set<String> = _snapshot.value.records.values
            .filter { it.status == LocalModelInstallStatus.INSTALLED && it.localDirPath.isNotBlank() }
            .mapNotNull { record ->
                runCatching { File(record.localDirPath).canonicalPath }.getOrNull()
            }
            .toSet()
        // The .part files (base and LoRA) of a PAUSED record are kept so its download can resume.
        val pausedPartNames: Set<String> = _snapshot.value.records.values
            .filter { it.status == LocalModelInstallStatus.PAUSED }
            .flatMap { listOf("${it.modelId}$PART_SUFFIX", "${it.modelId}$PART_SUFFIX.lora") }
            .toSet()
        // Only these folder names are walked entry by entry. Any other folder at the root is
        // deleted whole.
        val slotFolderNames = LocalModelSlot.entries.map { slotFolderName(it) }.toSet()
        var removed = 0
        // Root-level rules in order: keep registry.json, prune only temp-like entries inside
        // shared, delete temp-like entries, walk slot folders, and delete anything else.
        rootDir.listFiles()?.forEach { child ->
            if (child.name == REGISTRY_FILE_NAME) return@forEach

            if (child.name == SHARED_DIR_NAME && child.isDirectory) {
                child.listFiles()?.forEach { file ->
                    val isPartLike = file.name.endsWith(PART_SUFFIX) ||
                        file.name.endsWith(".tmp") ||
                        file.name.endsWith(".staging") ||
                        file.name.endsWith(".bak")
                    // Inside shared, only names ending in .part, .tmp, .staging or .bak are
                    // removed. Everything else there is kept.
                    if (isPartLike && file.deleteRecursively()) removed++
                }
                return@forEach
            }

            val isPartLike = child.name.endsWith(PART_SUFFIX) ||
                child.name.endsWith(".tmp") ||
                child.name.endsWith(".staging") ||
                child.name.endsWith(".bak")

            if (isPartLike) {
                // This also catches registry.json.tmp left by an interrupted write.
                if (child.deleteRecursively()) removed++
                return@forEach
            }

            // Inside a slot folder, an entry survives only if it is the live folder of an
            // INSTALLED record or a part file of a PAUSED one. Folders of CORRUPTED or UNSUPPORTED
            // records are removed.
            if (child.isDirectory && child.name in slotFolderNames) {
                child.listFiles()?.forEach { modelDir ->
                    val canonical = runCatching { modelDir.canonicalPath }.getOrNull()
                    // The separate .part.lora check matters because that name does not end in
                    // .part.
                    val isPart = modelDir.name.endsWith(PART_SUFFIX) ||
                        modelDir.name.endsWith(".part.lora") ||
                        modelDir.name.endsWith(".tmp") ||
                        modelDir.name.endsWith(".staging") ||
                        modelDir.name.endsWith(".bak")
                    val orphan = isPart ||
                        canonical == null ||
                        canonical !in knownDirs
                    // Example: a slot holding m1 (INSTALLED), m2.part (m2 PAUSED) and m3.staging
                    // loses only m3.staging.
                    if (orphan && modelDir.name !in pausedPartNames && modelDir.deleteRecursively()) removed++
                }
                return@forEach
            }

            // Unknown files or folders at the root are deleted outright.
            if (child.deleteRecursively()) removed++
        }
        if (removed > 0) {
            LocalAiLog.i("LocalModelRegistry cleaned $removed orphan/part entries")
        }
        // The count lets callers tell whether anything was pruned.
        return removed
    }

    private fun loadPersistedStateAndRecover() {
        // With no file, the empty initial snapshot stays as it is.
        if (!registryFile.isFile) return
        // An unreadable or malformed file is ignored the same way and leaves the registry empty.
        // The file itself is not rewritten until the next write.
        val persisted = runCatching {
            gson.fromJson(registryFile.readText(Charsets.UTF_8), PersistedRegistryFile::class.java)
        }.getOrNull() ?: return
        val recovered = mutableMapOf<String, LocalModelRecord>()
        var recoveredChanged = false
        persisted.records
            .toList()
            .forEach { (modelId, record) ->
                val normalized = when (record.status) {
                    // In-flight states cannot continue after a restart, so these entries are
                    // dropped. With no PAUSED record left, cleanup then deletes their part files.
                    LocalModelInstallStatus.DOWNLOADING,
                    LocalModelInstallStatus.VERIFYING -> {
                        recoveredChanged = true
                        null
                    }
                    LocalModelInstallStatus.INSTALLED -> {
                        val dir = File(record.localDirPath)
                        // A folder counts as present only when the path is non-blank, is a
                        // directory and has at least one entry.
                        val present = record.localDirPath.isNotBlank() && dir.isDirectory &&
                            dir.listFiles().orEmpty().isNotEmpty()
                        // With the simulated downloader any present folder is accepted. Otherwise
                        // the contents must pass format validation.
                        if (present && (downloader is SimulatedLocalModelDownloader ||
                                validateRealInstalledModelDir(modelId, dir))
                        ) {
                            record
                        } else if (present && isLegacyMockPayloadDir(dir)) {
                            // A present folder holding the mock marker payload is deleted and its
                            // record dropped.
                            recoveredChanged = true
                            deleteModelDirQuietly(record.localDirPath)
                            null
                        } else {
                            // Anything else, such as a missing or empty folder, stays listed but
                            // as CORRUPTED with a reason the user can see.
                            recoveredChanged = true
                            record.copy(
                                status = LocalModelInstallStatus.CORRUPTED,
                                errorReason = "模型权重文件缺失或与当前版本不兼容，请重新下载",
                            )
                        }
                    }
                    else -> record
                }
                if (normalized != null) {
                    recovered[modelId] = normalized
                }
            }
        // The generation never starts below 1, even if the file stored 0 or a negative value.
        _snapshot.value = LocalModelRegistrySnapshot(
            records = recovered,
            localServiceAlive = runtimeBridge.isServiceAlive.value,
            slmEngineAvailable = slmEngineAvailableProvider(),
            modelGeneration = persisted.modelGeneration.coerceAtLeast(1L),
        )
        // The file is rewritten only when recovery changed something, so an unchanged registry is
        // left untouched at startup.
        if (recoveredChanged) {
            persistSnapshot(_snapshot.value)
        }
    }

    /** Real ASR/SLM installs must use on-device format rules, not the legacy mock marker. */
    private fun validateRealInstalledModelDir(modelId: String, dir: File): Boolean {
        // A mock marker rules the folder out before any format check.
        if (isLegacyMockPayloadDir(dir)) {
            return false
        }
        // An id no longer in the catalog cannot be validated, so it fails.
        val slot = OfflineModelCatalog.findById(modelId)?.slot ?: return false
        return when (slot) {
            // ASR folders must resolve through the Sherpa-ONNX file resolver. SLM folders need at
            // least one non-empty .gguf file at the top level.
            LocalModelSlot.ASR -> SherpaOnnxModelFileResolver
                .resolveForModelId(modelId, dir.absolutePath)
                .isSuccess
            LocalModelSlot.SLM -> dir.listFiles().orEmpty().any { file ->
                file.isFile && file.length() > 0L && file.name.endsWith(".gguf", ignoreCase = true)
            }
        }
    }

    // Detects the placeholder payload: a model.bin of 1 to 65,536 bytes whose first bytes, read as
    // UTF-8, start with a fixed marker prefix. At most 32 bytes are read, and any read error
    // counts as not a mock.
    private fun isLegacyMockPayloadDir(dir: File): Boolean {
        val payload = File(dir, MODEL_BIN_NAME)
        if (!payload.isFile || payload.length() <= 0L || payload.length() > 64 * 1024) {
            return false
        }
        return runCatching {
            val bytes = ByteArray(32)
            val read = payload.inputStream().use { it.read(bytes) }
            if (read <= 0) {
                false
            } else {
                String(bytes, 0, read, Charsets.UTF_8).startsWith("TYPEFREE_MOCK_MODEL:")
            }
        }.getOrDefault(false)
    }

    // Only INSTALLED records whose id is still in the catalog count. The order follows the
    // snapshot's map and decides which model callers name as the old one.
    private fun findInstalledModelsInSlot(slot: LocalModelSlot): List<LocalModelRecord> =
        _snapshot.value.records.values.filter { record ->
            if (record.status != LocalModelInstallStatus.INSTALLED) return@filter false
            val descriptor = OfflineModelCatalog.findById(record.modelId) ?: return@filter false
            descriptor.slot == slot
        }

    // Replaces the whole record for its id and leaves the generation unchanged. Fields not passed
    // take LocalModelRecord's defaults, so an earlier path or digest is not carried over. The
    // update and the optional write share one hold of the lock, so the file matches the state just
    // set.
    private fun updateRecord(record: LocalModelRecord, persist: Boolean) {
        synchronized(stateLock) {
            // The value kept here is the whole new snapshot returned by updateSnapshot, which is
            // what persistSnapshot takes.
            val generation = updateSnapshot { snapshot ->
                val records = snapshot.records.toMutableMap()
                records[record.modelId] = record
                snapshot.copy(records = records)
            }
            if (persist) {
                persistSnapshot(generation)
            }
        }
    }

    // Applies the transform to the current value, then always overwrites slmEngineAvailable with a
    // fresh provider reading. Any value the transform sets for that field is replaced.
    internal fun updateSnapshot(
        transform: (LocalModelRegistrySnapshot) -> LocalModelRegistrySnapshot,
    ): LocalModelRegistrySnapshot {
        synchronized(stateLock) {
            val next = transform(_snapshot.value).copy(
                slmEngineAvailable = slmEngineAvailableProvider(),
            )
            _snapshot.value = next
            return next
        }
    }

    // Locking the same monitor again inside updateSnapshot works because JVM monitors are
    // reentrant. Holding it across the write keeps the order of file writes the same as the order
    // of state changes.
    private fun updateSnapshotAndPersist(
        transform: (LocalModelRegistrySnapshot) -> LocalModelRegistrySnapshot,
    ): LocalModelRegistrySnapshot {
        synchronized(stateLock) {
            val next = updateSnapshot(transform)
            persistSnapshot(next)
            return next
        }
    }

    // Writes to a temp file, then renames it over registry.json, falling back to copy-and-delete
    // if the rename fails. Errors are logged and swallowed, so the in-memory state can run ahead
    // of the file.
    private fun persistSnapshot(snapshot: LocalModelRegistrySnapshot) {
        runCatching {
            rootDir.mkdirs()
            val payload = PersistedRegistryFile(
                schemaVersion = 1,
                modelGeneration = snapshot.modelGeneration,
                records = snapshot.records,
            )
            val tmp = File(rootDir, "$REGISTRY_FILE_NAME.tmp")
            tmp.writeText(gson.toJson(payload), Charsets.UTF_8)
            if (!tmp.renameTo(registryFile)) {
                tmp.copyTo(registryFile, overwrite = true)
                tmp.delete()
            }
        }.onFailure { error ->
            LocalAiLog.e("Failed to persist registry.json", error)
        }
    }

    internal fun slotDirectory(slot: LocalModelSlot): File =
        File(rootDir, slotFolderName(slot))

    // Folder names are fixed per slot. Because the when is exhaustive, adding a slot value fails
    // to compile here until it gets a folder.
    private fun slotFolderName(slot: LocalModelSlot): String = when (slot) {
        LocalModelSlot.ASR -> "asr"
        LocalModelSlot.SLM -> "slm"
    }

    // Blank paths, missing folders and thrown errors all return false. It returns true only when
    // deleteRecursively reports full success.
    internal fun deleteModelDirQuietly(path: String): Boolean {
        if (path.isBlank()) return false
        return runCatching {
            val dir = File(path)
            if (dir.exists()) dir.deleteRecursively() else false
        }.getOrDefault(false)
    }

    // Counts bytes recursively through a file or tree. A missing path counts as 0, and a folder
    // that cannot be listed counts as empty.
    private fun dirSizeBytes(file: File): Long {
        if (!file.exists()) return 0L
        if (file.isFile) return file.length()
        return file.listFiles().orEmpty().sumOf { dirSizeBytes(it) }
    }

    companion object {
        const val ROOT_DIR_NAME = "local_models"
        const val REGISTRY_FILE_NAME = "registry.json"
        /** Shared directory passed to the downloader when staging; cleanup only removes temporary entries in it. */
        const val SHARED_DIR_NAME = "shared"
        const val PART_SUFFIX = ".part"
        const val MODEL_BIN_NAME = "model.bin"
        const val SLM_MODEL_GGUF_NAME = "model.gguf"
        const val SLM_LORA_GGUF_NAME = "lora.gguf"
        /**
         * Headroom added on top of every catalog size in checkDiskSpace.
         */
        const val DISK_RESERVE_BYTES = 500L * 1024L * 1024L
        const val IDLE_UNLOAD_TIMEOUT_SEC = 180
        /** Default: keep every installed local model. */
        const val KEEP_SINGLE_MODEL_PER_SLOT = false

        /**
         * Measures free space at the folder, or at its parent when the folder does not exist yet.
         * If StatFs throws, File.usableSpace is used, and a second failure gives 0, which makes
         * checkDiskSpace report too little space.
         */
        fun queryAvailableDiskBytes(dir: File): Long {
            val anchor = if (dir.exists()) dir else dir.parentFile ?: dir
            return runCatching {
                StatFs(anchor.absolutePath).availableBytes
            }.getOrElse {
                runCatching { dir.usableSpace }.getOrDefault(0L)
            }
        }

        /**
         * Streams the file in 16 KiB chunks and returns the SHA-256 as 64 lowercase hex
         * characters. A missing file throws, and installModel turns that into VerificationFailed.
         */
        fun computeFileSha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
