/*
 * Downloads offline model files over HTTPS into resumable part files, checks their SHA-256, and
 * then stages them into a model directory. downloadToPartFile builds a list of candidate URLs and
 * passes it to downloadResumableWithMirrors. That method tries each candidate in turn through
 * downloadSingleUrl, which sends a Range request based on the current part-file length and streams
 * the body with streamResponseToPartFile. stageVerifiedPartFile runs afterwards on the same part
 * file: it either extracts a tar.bz2 archive with path checks or moves the single file into
 * staging, and can add a Silero VAD file from a shared cache. The SLM path writes a base part file
 * plus an optional sibling ".lora" file, and both methods derive that file's name through
 * siblingLoraPartFile.
 */
package com.elsalin.ime.localai

import android.content.Context
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineModelCatalog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * 基于 OkHttp 的离线模型下载器。
 *
 * 功能：
 * - Range 续传（断点）与整文件重下兜底
 * - HTTPS 强制校验（含重定向拦截）
 * - 多镜像轮询
 * - 下载完成后 SHA-256 校验
 * - tar.bz2 安全解压（Zip-Slip 防护）
 * - Silero VAD 自动补齐
 * - 支持 SLM 源模型 + LoRA 归档合并下载
 */
class HttpResumableModelDownloader(
    private val okHttpClient: OkHttpClient = createDefaultHttpsClient(),
    private val defaultVadCacheDir: File? = null,
    private val sileroVadUrl: String =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/silero_vad.int8.onnx",
    private val sileroVadMirrorUrls: List<String> = OfflineModelCatalog.SILERO_VAD_MIRROR_URLS,
) : LocalModelDownloader {

    /** 传入 Context 的便捷入口，VAD 缓存目录位于 noBackupFilesDir 下。 */
    constructor(
        context: Context,
    ) : this(
        okHttpClient = createDefaultHttpsClient(),
        defaultVadCacheDir = File(context.noBackupFilesDir, "local_models/shared"),
    )

    /**
     * Runs on Dispatchers.IO and reports the outcome as a Result. Cancellation is the only case
     * that is rethrown instead of being wrapped.
     */
    override suspend fun downloadToPartFile(
        descriptor: LocalModelDescriptor,
        partFile: File,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<DownloadedArtifact> = withContext(Dispatchers.IO) {
        // CancellationException is rethrown so the coroutine still cancels. Every other Throwable,
        // including the SecurityException from URL validation, becomes Result.failure.
        try {
            // SLM 槽位若配置了源模型 + LoRA，则分别下载底座与 LoRA 到 part 文件。
            val slmSource = if (descriptor.slot == LocalModelSlot.SLM) {
                // A non-null source sends an SLM descriptor down the base-plus-LoRA path instead
                // of the single-URL path.
                LocalInferenceEngineRegistry.getSlmDownloadSource(descriptor.id)
            } else {
                null
            }
            if (slmSource != null) {
                return@withContext downloadSlmSourceToPartFiles(
                    descriptor = descriptor,
                    source = slmSource,
                    basePartFile = partFile,
                    onProgress = onProgress,
                )
            }

            // Every candidate is validated before any request is made, so one malformed or
            // non-HTTPS mirror fails the whole download up front.
            val candidates = buildValidatedHttpsCandidateUrls(
                primaryUrl = descriptor.downloadUrl,
                mirrorUrls = descriptor.mirrorUrls,
                label = descriptor.id,
            )
            // The descriptor size is used only when the server reports no usable length.
            val totalHint = descriptor.sizeBytes
            val rawSize = downloadResumableWithMirrors(
                candidateUrls = candidates,
                partFile = partFile,
                fallbackTotalBytes = totalHint,
                onProgress = onProgress,
            )
            // The hash covers the whole part file, resumed bytes included, so a bad segment from
            // an earlier attempt is caught here.
            val sha = LocalModelRegistry.computeFileSha256(partFile)
            val expected = descriptor.expectedSha256.trim()
            // A blank expected hash skips the check. On a mismatch the part file is deleted, so
            // the next attempt starts from zero instead of resuming into corrupt data.
            if (expected.isNotEmpty() && !sha.equals(expected, ignoreCase = true)) {
                runCatching { partFile.delete() }
                throw ModelIntegrityException(
                    "SHA-256 校验不匹配（期望 ${expected.take(12)}…，实际 ${sha.take(12)}…）"
                )
            }
            // rawSize is max(announced total, bytes streamed). If the server announced 5000 but
            // the file holds 4800, the reported total is 5000.
            Result.success(
                DownloadedArtifact(
                    bytesWritten = partFile.length(),
                    reportedTotalBytes = maxOf(partFile.length(), rawSize),
                    computedSha256 = sha,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Downloads and verifies the base file completely before starting the LoRA file, and combines
     * both into one progress stream. The returned computedSha256 is the base file's hash only.
     */
    private suspend fun downloadSlmSourceToPartFiles(
        descriptor: LocalModelDescriptor,
        source: com.elsalin.ime.localai.SlmDownloadSource,
        basePartFile: File,
        onProgress: (Long, Long) -> Unit,
    ): Result<DownloadedArtifact> {
        val baseCandidates = buildValidatedHttpsCandidateUrls(
            primaryUrl = source.baseUrl,
            mirrorUrls = source.baseMirrorUrls,
            label = "${descriptor.id}:base",
        )
        // A blank LoRA URL means no LoRA; no candidates are built and the LoRA size hint becomes
        // 0.
        val loraMissing = source.loraUrl.isBlank()
        val loraCandidates = if (loraMissing) {
            emptyList()
        } else {
            buildValidatedHttpsCandidateUrls(
                primaryUrl = source.loraUrl,
                mirrorUrls = source.loraMirrorUrls,
                label = "${descriptor.id}:lora",
            )
        }

        // A source size of 0 or less falls back to the descriptor's size.
        val baseTotalHint = if (source.baseSizeBytes > 0L) {
            source.baseSizeBytes
        } else {
            descriptor.sizeBytes
        }
        // This hint is added to the base total so the progress bar does not reach full when only
        // the base is done. For example, base total 1000 plus hint 200 reports a total of 1200.
        val loraTotalHint = if (loraMissing) 0L else source.loraSizeBytes.coerceAtLeast(0L)

        val baseRaw = downloadResumableWithMirrors(
            candidateUrls = baseCandidates,
            partFile = basePartFile,
            fallbackTotalBytes = baseTotalHint,
            onProgress = { baseDownloaded, baseTotal ->
                // total 中计入 LoRA 的预估大小
                onProgress(baseDownloaded, baseTotal + loraTotalHint)
            },
        )
        // Measured after the download. It becomes the fixed offset for LoRA progress and for the
        // combined byte count.
        val baseBytes = basePartFile.length()
        val baseSha = LocalModelRegistry.computeFileSha256(basePartFile)
        val baseExpected = source.baseExpectedSha256.trim()
        if (baseExpected.isNotEmpty() && !baseSha.equals(baseExpected, ignoreCase = true)) {
            runCatching { basePartFile.delete() }
            throw ModelIntegrityException(
                "底座模型 SHA-256 校验不匹配（期望 ${baseExpected.take(12)}…，实际 ${baseSha.take(12)}…）",
            )
        }

        // The LoRA file sits in the same directory, named after the base file plus ".lora", e.g.
        // "x.part" becomes "x.part.lora".
        val loraPartFile = siblingLoraPartFile(basePartFile)
        val loraRaw: Long
        val loraBytes: Long
        if (loraMissing) {
            // Removes a leftover LoRA file from an earlier run, so stageVerifiedPartFile does not
            // move a stale LoRA into staging.
            runCatching { loraPartFile.delete() }
            loraRaw = 0L
            loraBytes = 0L
        } else {
            // LoRA progress is shifted by the base size. With base 1000 and LoRA at 50 of 200, the
            // report is (1050, 1200).
            loraRaw = downloadResumableWithMirrors(
                candidateUrls = loraCandidates,
                partFile = loraPartFile,
                fallbackTotalBytes = loraTotalHint,
                onProgress = { loraDownloaded, loraTotal ->
                    onProgress(baseBytes + loraDownloaded, baseBytes + loraTotal)
                },
            )
            loraBytes = loraPartFile.length()
            val loraSha = LocalModelRegistry.computeFileSha256(loraPartFile)
            val loraExpected = source.loraExpectedSha256.trim()
            if (loraExpected.isNotEmpty() && !loraSha.equals(loraExpected, ignoreCase = true)) {
                runCatching { loraPartFile.delete() }
                throw ModelIntegrityException(
                    "LoRA 权重 SHA-256 校验不匹配（期望 ${loraExpected.take(12)}…，实际 ${loraSha.take(12)}…）",
                )
            }
        }
        // bytesWritten is the real size on disk. rawTotal also covers any larger totals the
        // servers announced.
        val totalBytes = baseBytes + loraBytes
        val rawTotal = maxOf(totalBytes, baseRaw + loraRaw)
        return Result.success(
            DownloadedArtifact(
                bytesWritten = totalBytes,
                reportedTotalBytes = rawTotal,
                computedSha256 = baseSha,
            )
        )
    }

    /**
     * Rebuilds stagingDir from empty, fills it by extraction or by renaming the part file, and
     * adds the VAD file if the descriptor needs it. It yields Result.success(true) on success and
     * Result.failure for any non-cancellation error.
     */
    override suspend fun stageVerifiedPartFile(
        descriptor: LocalModelDescriptor,
        partFile: File,
        stagingDir: File,
        sharedCacheDir: File,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Checked before the staging directory is deleted, so a cancelled job leaves the
            // earlier staging untouched.
            currentCoroutineContext().ensureActive()
            // Wiping staging first keeps files from a failed earlier attempt out of the new model
            // directory.
            if (stagingDir.exists()) {
                stagingDir.deleteRecursively()
            }
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // separates that case from a real failure.
            if (!stagingDir.mkdirs() && !stagingDir.isDirectory) {
                throw IOException("无法创建暂存目录: ${stagingDir.absolutePath}")
            }

            if (descriptor.isTarBz2Archive) {
                // The context is captured so the extractor's plain callback can poll for
                // cancellation. It throws CancellationException, which the catch below rethrows.
                val context = currentCoroutineContext()
                extractTarBz2Safely(
                    archiveFile = partFile,
                    targetDir = stagingDir,
                    isCancelled = { !context.isActive },
                )
                // The archive is deleted only after extraction produced at least one entry, so a
                // failed extraction keeps it for another attempt.
                val extracted = stagingDir.listFiles()
                if (extracted.isNullOrEmpty()) {
                    throw IOException("压缩包解压后未包含任何模型文件: ${descriptor.id}")
                }
                runCatching { partFile.delete() }
            } else {
                // 单文件模型——移入 staging 并重命名为规范名。
                if (descriptor.slot == LocalModelSlot.SLM) {
                    // renameTo can fail, for example across file systems. In that case the file is
                    // copied and the source deleted, and the result is the same.
                    val dest = File(stagingDir, "model.gguf")
                    if (!partFile.renameTo(dest)) {
                        partFile.copyTo(dest, overwrite = true)
                        partFile.delete()
                    }
                    // LoRA 以同名 ".lora" 并列 part 文件落盘，一并移入 staging。
                    val loraPart = siblingLoraPartFile(partFile)
                    // A missing or empty LoRA file is left out, so staging then holds only
                    // model.gguf.
                    if (loraPart.isFile && loraPart.length() > 0L) {
                        val loraDest = File(stagingDir, "lora.gguf")
                        if (!loraPart.renameTo(loraDest)) {
                            loraPart.copyTo(loraDest, overwrite = true)
                            loraPart.delete()
                        }
                    }
                } else {
                    val dest = File(stagingDir, "model.bin")
                    if (!partFile.renameTo(dest)) {
                        partFile.copyTo(dest, overwrite = true)
                        partFile.delete()
                    }
                }
            }

            // A cache directory given to the constructor takes priority over the caller's
            // sharedCacheDir.
            if (descriptor.requiresSileroVad) {
                ensureSileroVadInModelDir(stagingDir, defaultVadCacheDir ?: sharedCacheDir)
            }
            Result.success(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Puts the VAD file in the model directory using three steps in order: keep a non-empty
     * existing copy, else copy from the shared cache, else download into the cache and then copy.
     * Models that share the cache download it only once.
     */
    private suspend fun ensureSileroVadInModelDir(targetModelDir: File, cacheDir: File) {
        val vadTarget = File(targetModelDir, "silero_vad.int8.onnx")
        if (vadTarget.isFile && vadTarget.length() > 0L) {
            return
        }
        cacheDir.mkdirs()
        val sharedVad = File(cacheDir, "silero_vad.int8.onnx")
        if (sharedVad.isFile && sharedVad.length() > 0L) {
            sharedVad.copyTo(vadTarget, overwrite = true)
            return
        }
        // The part file lives in the cache directory, so an interrupted VAD download resumes on
        // the next call.
        val vadPart = File(cacheDir, "silero_vad.int8.onnx.part")
        val candidates = buildValidatedHttpsCandidateUrls(
            primaryUrl = sileroVadUrl,
            mirrorUrls = sileroVadMirrorUrls,
            label = "silero_vad.int8.onnx",
        )
        // There is no size hint and no progress reporting; only the final file length is checked
        // below.
        downloadResumableWithMirrors(
            candidateUrls = candidates,
            partFile = vadPart,
            fallbackTotalBytes = 0L,
            onProgress = { _, _ -> },
        )
        if (vadPart.length() <= 0L) {
            runCatching { vadPart.delete() }
            throw IOException("Silero VAD 下载结果为空")
        }
        // The old cache file is removed first because renameTo is not guaranteed to replace an
        // existing target.
        if (sharedVad.exists()) {
            sharedVad.delete()
        }
        if (!vadPart.renameTo(sharedVad)) {
            vadPart.copyTo(sharedVad, overwrite = true)
            vadPart.delete()
        }
        sharedVad.copyTo(vadTarget, overwrite = true)
    }

    /**
     * Tries the candidates in order against one shared part file, so bytes written by a failed
     * mirror are resumed by the next one. It returns the first success. A SecurityException stops
     * the loop at once; other errors are collected into one IOException.
     */
    private suspend fun downloadResumableWithMirrors(
        candidateUrls: List<HttpUrl>,
        partFile: File,
        fallbackTotalBytes: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Long {
        // Creates the parent directory so FileOutputStream can open the part file.
        partFile.parentFile?.mkdirs()
        val failures = mutableListOf<String>()
        for ((index, url) in candidateUrls.withIndex()) {
            // Cancellation is checked between mirrors so a cancelled job does not start another
            // request.
            currentCoroutineContext().ensureActive()
            try {
                return downloadSingleUrl(
                    url = url,
                    partFile = partFile,
                    fallbackTotalBytes = fallbackTotalBytes,
                    onProgress = onProgress,
                    allowRestartOn416 = true,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: SecurityException) {
                throw e
            } catch (e: Throwable) {
                // Records source position, host and message, e.g. "[源 2/3] host: HTTP 503 …", for
                // the combined error.
                val reason = "[源 ${index + 1}/${candidateUrls.size}] ${url.host}: ${e.message ?: e.javaClass.simpleName}"
                LocalAiLog.w("Model download attempt failed: $reason")
                failures += reason
            }
        }
        // This line is reached only after every candidate has failed.
        throw IOException(
            "模型下载失败（已尝试 ${candidateUrls.size} 个 HTTPS 源）：${failures.joinToString("; ")}"
        )
    }

    /**
     * Sends one GET, resuming from the current part-file length, and handles 200 (full body), 206
     * (partial body) and 416 (range error). It returns the total size from
     * streamResponseToPartFile or from the 416 header.
     */
    private suspend fun downloadSingleUrl(
        url: HttpUrl,
        partFile: File,
        fallbackTotalBytes: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        allowRestartOn416: Boolean,
    ): Long {
        currentCoroutineContext().ensureActive()
        // A missing part file, or a path that is not a regular file, counts as 0 bytes, and then
        // no Range header is sent.
        val existingBytes = partFile.takeIf { it.isFile }?.length()?.coerceAtLeast(0L) ?: 0L
        // The identity encoding keeps the body and the Content-Length and Content-Range offsets in
        // terms of the raw file bytes, which the resume logic relies on.
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", USER_AGENT)
            .header("Accept-Encoding", "identity")
            .apply {
                if (existingBytes > 0L) header("Range", "bytes=$existingBytes-")
            }
            .build()

        val call = okHttpClient.newCall(request)
        // execute() blocks and does not see coroutine cancellation, so the call is cancelled as
        // soon as the job is cancelled. The handle is disposed in finally so finished downloads
        // leave no handler on the job.
        val coroutineJob = currentCoroutineContext()[Job]
        @OptIn(InternalCoroutinesApi::class)
        val handle = coroutineJob?.invokeOnCompletion(onCancelling = true) { cause ->
            if (cause != null) call.cancel()
        }
        try {
            call.execute().use { response ->
                if (!response.request.url.isHttps) {
                    throw SecurityException(
                        "检测到非 HTTPS 降级重定向，已中断下载: ${response.request.url}"
                    )
                }
                return when (response.code) {
                    // The server sent the whole file, either because no Range was sent or because
                    // it was ignored, so append=false truncates the part file and writing restarts
                    // at 0.
                    200 -> {
                        val body = response.body ?: throw IOException("响应体为空 (HTTP 200)")
                        val contentLen = body.contentLength()
                        val totalHint = if (contentLen > 0L) contentLen else fallbackTotalBytes
                        streamResponseToPartFile(
                            bodyStream = body.byteStream(),
                            partFile = partFile,
                            append = false,
                            initialBytes = 0L,
                            expectedTotalBytes = totalHint,
                            onProgress = onProgress,
                        )
                    }

                    // Decides whether to append. For example, with 1000 local bytes, "bytes
                    // 1000-4999/5000" appends, "bytes 0-4999/5000" overwrites, and "bytes 500-…"
                    // is rejected. A missing or unparsable header is treated as a matching resume.
                    206 -> {
                        val rangeHeader = response.header("Content-Range")
                        val contentRange = parseContentRange(rangeHeader)
                        val append = if (contentRange == null) {
                            true
                        } else if (contentRange.start == existingBytes) {
                            true
                        } else if (contentRange.start == 0L) {
                            false
                        } else {
                            throw IOException(
                                "服务端返回了不匹配的断点范围 Content-Range=$rangeHeader (local=$existingBytes)"
                            )
                        }
                        val body = response.body ?: throw IOException("响应体为空 (HTTP 206)")
                        val contentLen = body.contentLength()
                        // The total from Content-Range comes first. Otherwise the body length is
                        // used, plus the existing bytes when appending, and finally the fallback
                        // hint.
                        val totalHint = contentRange?.total ?: run {
                            if (contentLen > 0L) {
                                if (append) existingBytes + contentLen else contentLen
                            } else {
                                fallbackTotalBytes
                            }
                        }
                        val initial = if (append) existingBytes else 0L
                        streamResponseToPartFile(
                            bodyStream = body.byteStream(),
                            partFile = partFile,
                            append = append,
                            initialBytes = initial,
                            expectedTotalBytes = totalHint,
                            onProgress = onProgress,
                        )
                    }

                    416 -> {
                        val totalFromRangeError = parseTotalFrom416(response.header("Content-Range"))
                        if (totalFromRangeError != null && totalFromRangeError > 0L && existingBytes == totalFromRangeError) {
                            onProgress(existingBytes, totalFromRangeError)
                            return totalFromRangeError
                        }
                        if (allowRestartOn416 && partFile.exists()) {
                            partFile.delete()
                            return downloadSingleUrl(
                                url = url,
                                partFile = partFile,
                                fallbackTotalBytes = fallbackTotalBytes,
                                onProgress = onProgress,
                                allowRestartOn416 = false,
                            )
                        }
                        throw IOException("HTTP 416 Range Not Satisfiable (${response.header("Content-Range")})")
                    }

                    else -> throw IOException("HTTP ${response.code} ${response.message}")
                }
            }
        } finally {
            // Removes the cancellation handler from the job whether the call succeeded or threw.
            handle?.dispose()
        }
    }

    /**
     * Copies the body into the part file, truncating when append is false, and reports throttled
     * progress. It returns max(expectedTotalBytes, bytes on disk), so a missing or understated
     * hint never falls below the real count.
     */
    private suspend fun streamResponseToPartFile(
        bodyStream: InputStream,
        partFile: File,
        append: Boolean,
        initialBytes: Long,
        expectedTotalBytes: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Long {
        val buffer = ByteArray(IO_BUFFER_SIZE)
        var downloadedBytes = initialBytes
        var lastProgressBytes = initialBytes
        var lastProgressTs = 0L

        FileOutputStream(partFile, append).use { output ->
            bodyStream.use { input ->
                if (initialBytes > 0L) {
                    // On a resume, reports the bytes already present before the first chunk
                    // arrives.
                    onProgress(initialBytes, maxOf(expectedTotalBytes, initialBytes))
                }
                while (true) {
                    // Cancellation is checked for every chunk, in addition to the call
                    // cancellation in downloadSingleUrl.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    downloadedBytes += read

                    val now = System.currentTimeMillis()
                    // Reports when 120 ms have passed or 256 KiB have arrived since the last
                    // report. lastProgressTs starts at 0, so the first chunk always reports.
                    if (now - lastProgressTs >= PROGRESS_THROTTLE_MS ||
                        downloadedBytes - lastProgressBytes >= PROGRESS_BYTE_STEP
                    ) {
                        lastProgressTs = now
                        lastProgressBytes = downloadedBytes
                        val totalBytes = maxOf(expectedTotalBytes, downloadedBytes)
                        onProgress(downloadedBytes, totalBytes)
                    }
                }
                output.flush()
            }
        }
        // A final report always follows, even if the last chunks fell inside the throttle window.
        val totalBytes = maxOf(expectedTotalBytes, downloadedBytes)
        onProgress(downloadedBytes, totalBytes)
        return totalBytes
    }

    /**
     * Parsed Content-Range. total is null when the header's total is "*".
     */
    private data class ContentRangeInfo(
        val start: Long,
        val end: Long,
        val total: Long?,
    )

    companion object {
        private const val USER_AGENT = "TypeFree-Android/3.7"
        private const val IO_BUFFER_SIZE = 32 * 1024
        private const val PROGRESS_BYTE_STEP = 256 * 1024L
        private const val PROGRESS_THROTTLE_MS = 120L

        private val CONTENT_RANGE_REGEX = Regex("^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$", RegexOption.IGNORE_CASE)
        private val CONTENT_RANGE_416_REGEX = Regex("^bytes\\s+\\*/(\\d+)$", RegexOption.IGNORE_CASE)

        /**
         * Redirects are followed only when the scheme stays the same. The interceptor rejects any
         * request whose original URL is not HTTPS.
         */
        fun createDefaultHttpsClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                if (!request.url.isHttps) {
                    throw SecurityException("安全策略禁止非 HTTPS 模型下载请求: ${request.url}")
                }
                chain.proceed(request)
            })
            .build()

        fun validateHttpsUrl(rawUrl: String): HttpUrl {
            val normalized = rawUrl.trim()
            if (normalized.isEmpty()) {
                throw SecurityException("下载地址为空")
            }
            if (!normalized.startsWith("https://", ignoreCase = true)) {
                throw SecurityException("仅允许 HTTPS 下载地址，已拒绝: $normalized")
            }
            val httpUrl = normalized.toHttpUrlOrNull()
                ?: throw SecurityException("无效的 HTTPS 下载地址: $normalized")
            if (!httpUrl.isHttps || httpUrl.host.isBlank()) {
                throw SecurityException("仅允许有效的 HTTPS 下载地址，已拒绝: $normalized")
            }
            return httpUrl
        }

        /**
         * Puts the primary URL first, drops blank entries, trims each entry and removes duplicates
         * while keeping first-seen order. An empty result throws IllegalArgumentException, and any
         * invalid entry throws from validateHttpsUrl.
         */
        fun buildValidatedHttpsCandidateUrls(
            primaryUrl: String,
            mirrorUrls: List<String>,
            label: String,
        ): List<HttpUrl> {
            val raw = buildList {
                if (primaryUrl.isNotBlank()) add(primaryUrl.trim())
                mirrorUrls.forEach { candidate -> candidate.trim().takeIf { it.isNotEmpty() }?.let(::add) }
            }.distinct()
            if (raw.isEmpty()) {
                throw IllegalArgumentException("模型未配置下载地址: $label")
            }
            return raw.map(::validateHttpsUrl)
        }

        /**
         * Reads a bzip2 stream, including concatenated bzip2 members, as a tar archive. Link
         * entries, absolute paths and paths that resolve outside targetDir are rejected with
         * SecurityException. Directory and regular-file entries are written, other entry types are
         * skipped, and a lone top-level folder is then flattened.
         */
        fun extractTarBz2Safely(
            archiveFile: File,
            targetDir: File,
            isCancelled: () -> Boolean = { false },
        ) {
            if (!archiveFile.isFile) {
                throw IOException("待解压的压缩包不存在: ${archiveFile.absolutePath}")
            }
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw IOException("无法创建解压目标目录: ${targetDir.absolutePath}")
            }
            val rootCanonical = targetDir.canonicalFile
            // The trailing separator stops a sibling such as "/x/stage2" from passing as inside
            // "/x/stage".
            val rootPrefix = rootCanonical.path + File.separator
            val buffer = ByteArray(IO_BUFFER_SIZE)

            archiveFile.inputStream().buffered(IO_BUFFER_SIZE).use { fileInputStream ->
                BZip2CompressorInputStream(fileInputStream, true).use { bzip2Stream ->
                    TarArchiveInputStream(bzip2Stream).use { tarStream ->
                        while (true) {
                            // isCancelled is polled before each entry and before each buffer read,
                            // so cancellation interrupts large files mid-entry.
                            if (isCancelled()) {
                                throw CancellationException("解压已取消")
                            }
                            val entry: TarArchiveEntry = tarStream.nextEntry ?: break
                            val rawName = entry.name.orEmpty()
                            // Entries with blank names are skipped and produce no file.
                            if (rawName.isBlank()) continue
                            if (entry.isSymbolicLink || entry.isLink) {
                                throw SecurityException("拒绝解压含符号链接/硬链接的归档条目: $rawName")
                            }
                            // Backslashes become slashes before the checks, so Windows-style names
                            // are checked the same way.
                            val normalizedRelative = rawName.replace('\\', '/').also { relative ->
                                if (relative.startsWith("/")) {
                                    throw SecurityException("检测到绝对路径归档条目（Zip-Slip）: $rawName")
                                }
                            }
                            // canonicalFile resolves "..", so "../x" points outside the root and
                            // fails the prefix test below.
                            val outFile = File(rootCanonical, normalizedRelative).canonicalFile
                            val outPath = outFile.path
                            if (outPath != rootCanonical.path && !outPath.startsWith(rootPrefix)) {
                                throw SecurityException("检测到路径穿越（Zip-Slip）条目: $rawName")
                            }
                            if (entry.isDirectory) {
                                if (!outFile.exists() && !outFile.mkdirs()) {
                                    throw IOException("无法创建解压子目录: ${outFile.absolutePath}")
                                }
                                continue
                            }
                            // Entries that are neither directories nor regular files fall through
                            // and are not written.
                            if (entry.isFile) {
                                val parent = outFile.parentFile
                                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                                    throw IOException("无法创建父目录: ${parent.absolutePath}")
                                }
                                FileOutputStream(outFile).use { output ->
                                    while (true) {
                                        if (isCancelled()) {
                                            throw CancellationException("解压已取消")
                                        }
                                        val read = tarStream.read(buffer)
                                        if (read <= 0) break
                                        output.write(buffer, 0, read)
                                    }
                                    output.flush()
                                }
                            }
                        }
                    }
                }
            }

            // Runs only after the archive streams have closed.
            flattenSingleTopLevelDirectory(rootCanonical)
        }

        /**
         * When the only entry left after ignoring ".DS_Store" and "._*" is one directory, moves
         * that directory's children up into targetDir. The ignored metadata files stay where they
         * are.
         */
        private fun flattenSingleTopLevelDirectory(targetDir: File) {
            val children = targetDir.listFiles()?.filterNot {
                it.name == ".DS_Store" || it.name.startsWith("._")
            } ?: emptyList()
            if (children.size != 1 || !children[0].isDirectory) return
            val onlyDir = children[0]
            // The wrapper is renamed first so that a child with the same name as the wrapper, such
            // as "model/model", can be moved into place. The nanoTime suffix keeps the temporary
            // name apart from existing entries.
            val tmpDir = File(targetDir, ".__flatten_wrapper_${System.nanoTime()}")
            if (!onlyDir.renameTo(tmpDir)) {
                throw IOException("无法重命名顶层目录以展平归档: ${onlyDir.name}")
            }
            try {
                val nestedChildren = tmpDir.listFiles().orEmpty()
                nestedChildren.forEach { child ->
                    val target = File(targetDir, child.name)
                    // An existing entry at the destination is replaced.
                    if (target.exists()) {
                        target.deleteRecursively()
                    }
                    if (!child.renameTo(target)) {
                        child.copyRecursively(target, overwrite = true)
                        child.deleteRecursively()
                    }
                }
            } finally {
                // The temporary wrapper is removed even if moving a child fails.
                tmpDir.deleteRecursively()
            }
        }

        /**
         * Returns null for a missing or unmatched header, or for numbers too large for Long.
         * downloadSingleUrl treats null as a matching resume.
         */
        private fun parseContentRange(header: String?): ContentRangeInfo? {
            val normalized = header?.trim().orEmpty()
            if (normalized.isEmpty()) return null
            val match = CONTENT_RANGE_REGEX.matchEntire(normalized) ?: return null
            val start = match.groupValues[1].toLongOrNull() ?: return null
            val end = match.groupValues[2].toLongOrNull() ?: return null
            val totalRaw = match.groupValues[3]
            val total = if (totalRaw == "*") null else totalRaw.toLongOrNull()
            return ContentRangeInfo(start = start, end = end, total = total)
        }

        /** SLM LoRA 归档落盘的临时文件（与底座 part 文件同目录）。 */
        fun siblingLoraPartFile(basePartFile: File): File =
            File(basePartFile.parentFile, "${basePartFile.name}.lora")

        private fun parseTotalFrom416(header: String?): Long? {
            val normalized = header?.trim().orEmpty()
            if (normalized.isEmpty()) return null
            val match = CONTENT_RANGE_416_REGEX.matchEntire(normalized) ?: return null
            return match.groupValues[1].toLongOrNull()
        }
    }
}
