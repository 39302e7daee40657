/*
 * Looks up the newest release, decides whether it is newer than the running version, and keeps a
 * short-lived in-memory copy of the answer. fetchLatestUpdate chooses an endpoint and can fall
 * back once to GitHub. fetchFromEndpoint retries the request and hands the body to
 * parseLatestReleaseJson, which builds an UpdateCheckInfo whose hasUpdate comes from
 * compareSemanticVersions. Successful parses update cachedInfo and lastCheckedAtMs under
 * cacheLock, and peekCachedUpdate and fetchLatestUpdateSilentlyIfNeeded read them against a TTL.
 * Failures come back as Result.failure or null, while coroutine cancellation is rethrown.
 */
package com.elsalin.ime.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * 从 GitHub API 查询 TypeFree 最新 Release，并与当前版本做语义化比较。
 */
object AppUpdateChecker {
    const val GITHUB_LATEST_RELEASE_API =
        "https://api.github.com/repos/example-owner/TypeFree/releases/latest"
    /**
     * Commercial direct builds query this endpoint first when the caller keeps the default apiUrl,
     * with the GitHub API as the single fallback.
     */
    const val OFFICIAL_LATEST_RELEASE_API =
        "https://typefree.example/latest-release.json"
    const val GITHUB_RELEASES_PAGE_URL = "https://github.com/example-owner/TypeFree/releases"
    const val OFFICIAL_DOWNLOAD_PAGE_URL = "https://typefree.example/#download"
    const val OFFICIAL_SITE_ORIGIN = "https://typefree.example"

    private const val DEFAULT_EMPTY_RELEASE_NOTES = ""

    /**
     * Three attempts mean at most two waits: RETRY_BACKOFF_MS gives 250 ms before the second
     * attempt and 600 ms before the third.
     */
    private const val MAX_FETCH_ATTEMPTS = 3
    private val RETRY_BACKOFF_MS = longArrayOf(250L, 600L)
    /**
     * Only these gateway codes lead to another attempt; every other non-success code ends the loop
     * at once.
     */
    private val TRANSIENT_HTTP_CODES = setOf(502, 503, 504)
    /**
     * 15 * 60 * 1000 = 900000 ms, so a cached result counts as fresh for 15 minutes.
     */
    private const val DEFAULT_CACHE_TTL_MS = 15 * 60 * 1000L
    /**
     * cachedInfo and lastCheckedAtMs are always written together under this lock, so a reader
     * never pairs one result with another result's timestamp.
     */
    private val cacheLock = Any()

    @Volatile
    private var cachedInfo: UpdateCheckInfo? = null

    @Volatile
    private var lastCheckedAtMs: Long = 0L

    /**
     * Built lazily on first use of the default, limited to HTTP/1.1, with 10 second connect and
     * read timeouts.
     */
    private val defaultClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val gson = Gson()

    /**
     * True only when both hold, and the channel match ignores case, so "CN_DIRECT" qualifies and a
     * non-commercial build never does.
     */
    fun isCommercialDirectChannel(
        isCommercialBuild: Boolean = false,
        channelMode: String = "",
    ): Boolean =
        isCommercialBuild && channelMode.equals("cn_direct", ignoreCase = true)

    fun resolveReleasesPageUrl(
        isCommercialDirectBuild: Boolean = false,
    ): String =
        if (isCommercialDirectBuild) OFFICIAL_DOWNLOAD_PAGE_URL else GITHUB_RELEASES_PAGE_URL

    /**
     * The tag goes through normalizeVersionTag and is then placed between the fixed site prefix
     * and the "-cnDirect.apk" suffix.
     */
    fun buildOfficialCommercialApkUrl(tag: String): String {
        val normalizedTag = normalizeVersionTag(tag)
        return "$OFFICIAL_SITE_ORIGIN/downloads/TypeFree-v$normalizedTag-cnDirect.apk"
    }

    fun normalizeVersionTag(raw: String): String {
        val trimmed = raw.trim()
        return if (trimmed.startsWith("", ignoreCase = true)) {
            trimmed.substring(1).trim()
        } else {
            trimmed
        }
    }

    /**
     * 比较语义化版本：current 较旧时返回负数，相同返回 0，较新返回正数。
     */
    fun compareSemanticVersions(current: String, remoteTag: String): Int {
        val a = parseSemVer(current)
        val b = parseSemVer(remoteTag)
        // Missing core parts count as 0, so the core lists [1, 2] and [1, 2, 0] compare equal. [1,
        // 2] against [1, 2, 1] returns negative at index 2, because 0 < 1.
        val maxCore = maxOf(a.core.size, b.core.size)
        for (i in 0 until maxCore) {
            val av = a.core.getOrElse(i) { 0 }
            val bv = b.core.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        // 无预发布后缀大于带预发布后缀（1.2.0 > 1.2.0-beta.1）
        val aPre = a.preRelease
        val bPre = b.preRelease
        if (aPre.isEmpty() && bPre.isEmpty()) return 0
        if (aPre.isEmpty()) return 1
        if (bPre.isEmpty()) return -1
        // Shared identifiers are compared in order. If they all match, the longer list sorts
        // higher, so [beta] is older than [beta, 1].
        for (i in 0 until minOf(aPre.size, bPre.size)) {
            val cmp = comparePreReleaseIdentifier(aPre[i], bPre[i])
            if (cmp != 0) return cmp
        }
        return aPre.size.compareTo(bPre.size)
    }

    /**
     * @throws IllegalArgumentException JSON 损坏或缺少 tag_name
     */
    fun parseLatestReleaseJson(
        json: String,
        currentVersion: String,
        isPrivateDictBuild: Boolean,
        isCommercialDirectBuild: Boolean = false,
    ): UpdateCheckInfo {
        // Parsing to a tree first turns any malformed text into IllegalArgumentException before
        // Gson maps the fields.
        val element = try {
            JsonParser.parseString(json)
        } catch (e: Exception) {
            throw IllegalArgumentException("GitHub Release JSON 格式无效", e)
        }
        // A valid JSON value that is not an object, such as "[]", is rejected here.
        if (!element.isJsonObject) {
            throw IllegalArgumentException("GitHub Release 响应格式无效：非 JSON 对象")
        }
        val dto = gson.fromJson(element, GitHubReleaseDto::class.java)
        // A blank tag_name is treated the same as a missing one.
        val tag = dto.tagName?.trim().takeIf { !it.isNullOrEmpty() }
            ?: throw IllegalArgumentException("GitHub Release 响应缺少 tag_name")
        val normalizedCurrent = normalizeVersionTag(currentVersion)
        val normalizedLatest = normalizeVersionTag(tag)
        val htmlUrl = dto.htmlUrl?.trim().takeIf { !it.isNullOrEmpty() }
        // For commercial direct builds, a missing or github.com release page is replaced by the
        // official download page. Otherwise html_url is used, and a missing one falls back to
        // resolveReleasesPageUrl.
        val releasePageUrl = if (
            isCommercialDirectBuild && (htmlUrl.isNullOrEmpty() || htmlUrl.contains("github.com", ignoreCase = true))
        ) {
            OFFICIAL_DOWNLOAD_PAGE_URL
        } else {
            htmlUrl ?: resolveReleasesPageUrl(isCommercialDirectBuild)
        }
        // Release notes that are absent or only whitespace become DEFAULT_EMPTY_RELEASE_NOTES.
        val body = dto.body?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_EMPTY_RELEASE_NOTES
        val publishedAt = dto.publishedAt?.trim().orEmpty()
        // A null assets list, null entries and blank download URLs are all skipped.
        val assetUrls = (dto.assets ?: emptyList()).mapNotNull { asset ->
            asset?.browserDownloadUrl?.trim()?.takeIf { it.isNotEmpty() }
        }
        // The extension is checked after cutting off the query and fragment, so
        // ".../app.apk?raw=1" still counts as an APK.
        val apkCandidates = assetUrls.filter { url ->
            val path = url.substringBefore('?').substringBefore('#')
            path.endsWith(".apk", ignoreCase = true)
        }
        // Commercial builds prefer an APK on the official origin or one whose path contains
        // "-cnDirect", and otherwise build the official URL from the tag. Other builds take the
        // first APK, or null when there is none.
        val preferredApk = if (isCommercialDirectBuild) {
            apkCandidates.firstOrNull { url ->
                url.startsWith(OFFICIAL_SITE_ORIGIN, ignoreCase = true) ||
                    url.substringBefore('?').substringBefore('#').contains("-cnDirect", ignoreCase = true)
            } ?: buildOfficialCommercialApkUrl(tag)
        } else {
            apkCandidates.firstOrNull()
        }
        // parseSemVer normalizes the raw tag again. hasUpdate is true only when the current
        // version is strictly older, so equal or newer versions give false.
        val cmp = compareSemanticVersions(normalizedCurrent, tag)
        val hasUpdate = cmp < 0
        return UpdateCheckInfo(
            currentVersion = normalizedCurrent,
            latestVersion = normalizedLatest,
            latestTag = tag,
            releaseName = dto.name?.trim().takeIf { !it.isNullOrEmpty() } ?: tag,
            releaseNotes = body,
            htmlUrl = releasePageUrl,
            apkDownloadUrl = preferredApk,
            publishedAt = publishedAt,
            hasUpdate = hasUpdate,
            requiresPrivateDictWarning = hasUpdate && isPrivateDictBuild,
        )
    }

    /**
     * 拉取最新 Release；网络失败兜底，不抛异常给 UI。
     */
    suspend fun fetchLatestUpdate(
        currentVersion: String,
        isPrivateDictBuild: Boolean,
        client: OkHttpClient = defaultClient,
        apiUrl: String = GITHUB_LATEST_RELEASE_API,
        isCommercialDirectBuild: Boolean = false,
    ): Result<UpdateCheckInfo> = withContext(Dispatchers.IO) {
        // The swap happens only for the default GitHub URL. Any custom apiUrl is queried as given,
        // even for commercial builds.
        val primaryUrl = if (isCommercialDirectBuild && apiUrl == GITHUB_LATEST_RELEASE_API) {
            OFFICIAL_LATEST_RELEASE_API
        } else {
            apiUrl
        }
        val officialResult = fetchFromEndpoint(
            currentVersion = currentVersion,
            isPrivateDictBuild = isPrivateDictBuild,
            isCommercialDirectBuild = isCommercialDirectBuild,
            client = client,
            endpointUrl = primaryUrl,
        )
        // GitHub is tried only after the official endpoint failed for a commercial build. That
        // second result is returned whether it succeeds or fails.
        if (officialResult.isSuccess ||
            !isCommercialDirectBuild ||
            primaryUrl != OFFICIAL_LATEST_RELEASE_API
        ) {
            return@withContext officialResult
        }
        fetchFromEndpoint(
            currentVersion = currentVersion,
            isPrivateDictBuild = isPrivateDictBuild,
            isCommercialDirectBuild = true,
            client = client,
            endpointUrl = GITHUB_LATEST_RELEASE_API,
        )
    }

    private suspend fun fetchFromEndpoint(
        currentVersion: String,
        isPrivateDictBuild: Boolean,
        isCommercialDirectBuild: Boolean,
        client: OkHttpClient,
        endpointUrl: String,
    ): Result<UpdateCheckInfo> {
        val userAgent = "TypeFree-Android/${normalizeVersionTag(currentVersion)}"
        // Holds the most recent retryable failure, so running out of attempts reports that error
        // instead of a generic one.
        var lastIo: IllegalStateException? = null
        for (attempt in 0 until MAX_FETCH_ATTEMPTS) {
            if (attempt > 0) {
                // Attempt 1 reads index 0 (250 ms) and attempt 2 reads index 1 (600 ms). getOrElse
                // reuses the last delay if there are more attempts than entries.
                val delayMs = RETRY_BACKOFF_MS.getOrElse(attempt - 1) { RETRY_BACKOFF_MS.last() }
                delay(delayMs)
                // Dropping pooled connections, together with "Connection: close" below, makes each
                // retry open a fresh connection. Any failure while evicting is ignored.
                runCatching { client.connectionPool.evictAll() }
            }
            // api.github.com receives its JSON media type, and other endpoints receive plain
            // application/json.
            val request = Request.Builder()
                .url(endpointUrl)
                .header(
                    "Accept",
                    if (endpointUrl.contains("api.github.com", ignoreCase = true)) {
                        "application/vnd.github+json"
                    } else {
                        "application/json"
                    },
                )
                .header("User-Agent", userAgent)
                .apply {
                    if (attempt > 0) {
                        header("Connection", "close")
                    }
                }
                .get()
                .build()
            val result = try {
                // use closes the response on every branch, including when parsing throws.
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        // Parsing can throw IllegalArgumentException, which the generic catch
                        // turns into an immediate failure with no retry. The cache is written only
                        // after a successful parse.
                        response.isSuccessful && body.isNotBlank() -> {
                            val info = parseLatestReleaseJson(
                                json = body,
                                currentVersion = currentVersion,
                                isPrivateDictBuild = isPrivateDictBuild,
                                isCommercialDirectBuild = isCommercialDirectBuild,
                            )
                            cacheUpdateResult(info)
                            Result.success(info)
                        }
                        // A successful status with a blank body fails straight away and is not
                        // retried.
                        response.isSuccessful -> {
                            Result.failure(IllegalStateException(""))
                        }
                        // Returning null makes the loop try again. On the last attempt a gateway
                        // code falls through to the final branch and becomes a failure.
                        response.code in TRANSIENT_HTTP_CODES && attempt < MAX_FETCH_ATTEMPTS - 1 -> {
                            lastIo = IllegalStateException("${response.code})")
                            null
                        }
                        else -> {
                            // 404 and 403/429 get their own messages. Every other code is reported
                            // by its number alone.
                            val message = when {
                                response.code == 404 -> "未找到已发布的 Release 版本 (HTTP 404)，可前往 Releases 页面查看"
                                response.code == 403 || response.code == 429 ->
                                    "${response.code})，请稍后重试或前往 Releases 页面手动查看"
                                else -> "${response.code})"
                            }
                            Result.failure(IllegalStateException(message))
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // I/O errors such as timeouts are retried, and the mapped message is kept in case
                // every attempt fails.
                lastIo = mapIoException(e)
                null
            } catch (e: Exception) {
                return Result.failure(IllegalStateException(e.message ?: "", e))
            }
            // A null result means this attempt should be retried.
            if (result != null) return result
        }
        return Result.failure(lastIo ?: IllegalStateException(""))
    }

    private val MARKDOWN_LINK_REGEX = Regex("")
    private val LEADING_LIST_PREFIX_REGEX = Regex("")
    private val NON_HIGHLIGHT_HEADINGS = setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /**
     * 从 Release Notes 中前几条有意义的更新内容生成提示摘要，跳过代码块、分隔线以及链接/校验行。
     */
    fun extractKeyHighlightSummary(
        releaseNotes: String,
        releaseName: String = "",
        maxChars: Int = 56,
    ): String {
        // At most two lines are collected. Collection also stops after one line whose cleaned
        // length is at least maxChars - 8, which is 48 with the default 56.
        val highlights = mutableListOf<String>()
        var inCodeFence = false
        for (rawLine in releaseNotes.lineSequence()) {
            val line = rawLine.trim()
            // A fence line toggles the state and is itself skipped, and so is every line between
            // an opening fence and its closing fence.
            if (line.startsWith("```")) {
                inCodeFence = !inCodeFence
                continue
            }
            if (inCodeFence) continue
            if (line.isEmpty()) continue
            // Drops separator lines made only of -, =, _ or *, such as "---" or "***".
            if (line.all { it == '-' || it == '=' || it == '_' || it == '*' }) continue
            // Bare links, changelog footers and checksum lines carry no highlight, so they are
            // skipped.
            if (line.startsWith("http://", ignoreCase = true) ||
                line.startsWith("https://", ignoreCase = true) ||
                line.startsWith("**Full Changelog**", ignoreCase = true) ||
                line.startsWith("Full Changelog", ignoreCase = true) ||
                line.startsWith("SHA-256", ignoreCase = true) ||
                line.startsWith("SHA256", ignoreCase = true)
            ) {
                continue
            }
            val cleaned = cleanMarkdownLine(line)
            // Lines shorter than three characters after cleaning are dropped.
            if (cleaned.length < 3) continue

            val headingKey = cleaned.trimEnd(*charArrayOf()).lowercase()
            if (headingKey in NON_HIGHLIGHT_HEADINGS || cleaned == "") continue

            highlights.add(cleaned)
            if (highlights.size >= 2 || cleaned.length >= maxChars - 8) break
        }
        // The fallback order is the collected highlights, then the cleaned release name, then a
        // fixed prompt.
        val summary = when {
            highlights.isNotEmpty() -> highlights.joinToString("")
            releaseName.isNotBlank() -> cleanMarkdownLine(releaseName)
            else -> "点击查看新版本更新说明"
        }
        // Overlong summaries keep maxChars - 1 characters, but never fewer than one, so the
        // default keeps 55.
        return if (summary.length > maxChars) {
            summary.take((maxChars - 1).coerceAtLeast(1)).trimEnd(*charArrayOf()) + ""
        } else {
            summary
        }
    }

    private fun cleanMarkdownLine(line: String): String {
        var s = line.trim().trimStart(*charArrayOf()).trim()
        s = s.replace(LEADING_LIST_PREFIX_REGEX, "")
        s = MARKDOWN_LINK_REGEX.replace(s, "$1")
        // Strips bold, underline and inline-code markers.
        s = s.replace("**", "").replace("__", "").replace("`", "")
        return s.replace(Regex(""), " ").trim()
    }

    /** 仅读取仍有效的内存缓存（不发起网络）。 */
    fun peekCachedUpdate(
        currentVersion: String,
        nowMs: Long = System.currentTimeMillis(),
        cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS,
    ): UpdateCheckInfo? {
        // Returns a value only when the cache is within the TTL, was built for the same normalized
        // current version, and reports an update.
        val normalizedCurrent = normalizeVersionTag(currentVersion)
        val cached = synchronized(cacheLock) {
            // After resetCacheForTest cachedInfo is null, so this yields null whatever nowMs is.
            cachedInfo?.takeIf { nowMs - lastCheckedAtMs <= cacheTtlMs }
        } ?: return null
        return cached.takeIf { it.currentVersion == normalizedCurrent && it.hasUpdate }
    }

    /**
     * 静默检查更新（输入法启动等场景）；失败或无更新时返回 null，成功结果带轻量内存缓存。
     */
    suspend fun fetchLatestUpdateSilentlyIfNeeded(
        currentVersion: String,
        isPrivateDictBuild: Boolean,
        client: OkHttpClient = defaultClient,
        apiUrl: String = GITHUB_LATEST_RELEASE_API,
        cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS,
        nowProvider: () -> Long = System::currentTimeMillis,
        isCommercialDirectBuild: Boolean = false,
    ): UpdateCheckInfo? {
        val now = nowProvider()
        val normalizedCurrent = normalizeVersionTag(currentVersion)
        // A fresh cache entry for this version returns without any network call, even when it says
        // there is no update, so "no update" answers also hold off requests until the TTL expires.
        synchronized(cacheLock) {
            cachedInfo?.let { cached ->
                if (
                    cached.currentVersion == normalizedCurrent &&
                    now - lastCheckedAtMs <= cacheTtlMs
                ) {
                    return cached.takeIf { it.hasUpdate }
                }
            }
        }
        // Failures return null and leave the cache untouched.
        val fetched = fetchLatestUpdate(
            currentVersion = currentVersion,
            isPrivateDictBuild = isPrivateDictBuild,
            client = client,
            apiUrl = apiUrl,
            isCommercialDirectBuild = isCommercialDirectBuild,
        ).getOrNull() ?: return null
        // fetchFromEndpoint already cached the result with the system clock. Storing it again with
        // nowProvider keeps the TTL on the injected clock.
        cacheUpdateResult(fetched, nowProvider())
        return fetched.takeIf { it.hasUpdate }
    }

    /** 测试用：重置静默检查缓存。 */
    fun resetCacheForTest() {
        synchronized(cacheLock) {
            cachedInfo = null
            lastCheckedAtMs = 0L
        }
    }

    /**
     * Callers rely on both fields changing together under cacheLock, as peekCachedUpdate and the
     * silent check read them as a pair.
     */
    private fun cacheUpdateResult(info: UpdateCheckInfo, checkedAtMs: Long = System.currentTimeMillis()) {
        synchronized(cacheLock) {
            cachedInfo = info
            lastCheckedAtMs = checkedAtMs
        }
    }

    /**
     * Timeouts and unknown hosts get their own messages. Other I/O errors append the exception
     * message, or a retry hint when there is none.
     */
    private fun mapIoException(e: IOException): IllegalStateException = when (e) {
        is SocketTimeoutException -> IllegalStateException("", e)
        is UnknownHostException -> IllegalStateException("", e)
        else -> IllegalStateException("" + (e.message ?: "请检查网络后重试"), e)
    }

    private fun parseSemVer(raw: String): ParsedSemVer {
        val normalized = normalizeVersionTag(raw)
        // After normalization, anything after '+' is dropped and the first '-' splits core from
        // pre-release, so "1.2.0-beta.1+45" gives core "1.2.0" and pre-release "beta.1".
        val withoutBuild = normalized.substringBefore('+')
        val dashIndex = withoutBuild.indexOf('-')
        val core = if (dashIndex >= 0) withoutBuild.substring(0, dashIndex) else withoutBuild
        val preRelease = if (dashIndex >= 0) withoutBuild.substring(dashIndex + 1) else ""
        // A blank core becomes [0]. A non-numeric part keeps its leading digits, so "3rc" becomes
        // 3 and "x" becomes 0.
        val coreParts = if (core.isBlank()) {
            listOf(0)
        } else {
            core.split(*charArrayOf()).map { part ->
                part.trim().toIntOrNull() ?: part.trim().takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            }
        }
        val preIds = preRelease.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        return ParsedSemVer(coreParts, preIds)
    }

    /**
     * Numeric identifiers compare as numbers and sort below alphanumeric ones, while the rest
     * compare as strings, so "2" < "10" and "10" < "alpha".
     */
    private fun comparePreReleaseIdentifier(a: String, b: String): Int {
        val an = a.toIntOrNull()
        val bn = b.toIntOrNull()
        return when {
            an != null && bn != null -> an.compareTo(bn)
            an != null -> -1
            bn != null -> 1
            else -> a.compareTo(b)
        }
    }

    /**
     * Holds the numeric core parts and the pre-release identifiers that compareSemanticVersions
     * walks through.
     */
    private data class ParsedSemVer(val core: List<Int>, val preRelease: List<String>)
}
