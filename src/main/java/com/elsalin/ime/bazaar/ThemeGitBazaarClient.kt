/*
 * Loads theme and layout catalogs from a cached copy, a bundled asset, the official index endpoint
 * or a user-given Git source, and turns them into audited catalog results. Every payload goes
 * through parseFetchedPayload, which accepts a plain-text repo list, a JSON index with themes and
 * layouts arrays, or a single manifest. It fetches referenced files through an injectable
 * urlFetcher, so callers and tests can replace the networking. Each accepted item is decoded by
 * ThemeJsonCodec, hashed with SHA-256, checked against any declared hash and given a warning count
 * from the contrast or topology auditor. Market stats come from index entries or a separate stats
 * endpoint, and sortByMarketMode and formatCompactCount prepare them for display.
 */
package com.elsalin.ime.bazaar

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.core.theme.LayoutTopologyValidator
import com.elsalin.core.theme.ThemeAuditIssue
import com.elsalin.core.theme.ThemeContrastAuditor
import com.elsalin.ime.theme.ThemeJsonCodec

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds no state besides constants and the lazy HTTP client; the suspend functions switch to
 * Dispatchers.IO themselves, so callers need not pick a dispatcher.
 */
object ThemeGitBazaarClient {
    const val OFFICIAL_BAZAAR_REPO = "bazaar-owner/theme-bazaar"

    const val OFFICIAL_BAZAAR_INDEX_URL = "https://bazaar.example/bazaar/index.json"
    /**
     * Asset read by loadBundledOfficialCatalog as the last-resort source when no usable cache
     * exists.
     */
    private const val BUNDLED_OFFICIAL_ASSET = "bazaar_demo_index.json"
    /**
     * Lives in filesDir; persistOfficialCatalogCache writes it (via a ".tmp" sibling) and
     * loadCachedOrBundledCatalog reads it back.
     */
    private const val LOCAL_OFFICIAL_CACHE_FILE = "bazaar_official_cache.json"

    /** Upper bound for any index or manifest payload. */
    private const val MAX_JSON_BYTES = 384 * 1024

    /**
     * Returns the last stored official index, or the bundled one when the cache is missing,
     * outside the size range, unreadable, unparsable or empty. The urlFetcher that always returns
     * null keeps this path offline, so index entries that only reference a path or url are dropped
     * and only inline entries survive.
     */
    fun loadCachedOrBundledCatalog(context: Context): BazaarFetchedCatalog? {
        val cacheFile = File(context.filesDir, LOCAL_OFFICIAL_CACHE_FILE)
        // The upper bound equals MAX_JSON_BYTES; files under 16 bytes are treated as absent.
        if (cacheFile.isFile && cacheFile.length() in 16L..384 * 1024L) {
            val cachedJson = runCatching { cacheFile.readText(Charsets.UTF_8) }.getOrNull()
            if (!cachedJson.isNullOrBlank()) {
                val cached = parseFetchedPayload(
                    sourceLabel = OFFICIAL_BAZAAR_REPO,
                    body = cachedJson,
                    urlFetcher = { _ -> null },
                )
                // Only a catalog with at least one theme or layout is accepted; anything else
                // falls through to the bundled asset.
                if (cached is BazaarFetchResult.Success &&
                    (cached.catalog.themes.isNotEmpty() || cached.catalog.layouts.isNotEmpty())
                ) {
                    return cached.catalog
                }
            }
        }
        return loadBundledOfficialCatalog(context)
    }

    fun loadBundledOfficialCatalog(context: Context): BazaarFetchedCatalog? {
        // Any failure opening or reading the asset yields null rather than an exception.
        val raw = runCatching {
            context.assets.open(BUNDLED_OFFICIAL_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull() ?: return null
        val parsed = parseFetchedPayload(
            sourceLabel = OFFICIAL_BAZAAR_REPO,
            body = raw,
            urlFetcher = { _ -> null },
        )
        // A Failure collapses to null, so callers never see its message.
        return (parsed as? BazaarFetchResult.Success)?.catalog
    }

    /**
     * Downloads the official index, caches the raw text, then parses it with the same fetcher so
     * absolute path or url entries can be fetched. No matchedBaseUrl is passed, so relative
     * references in the index are skipped.
     */
    suspend fun refreshOfficialCatalog(
        context: Context,
        httpFetcher: (url: String) -> String? = ::defaultHttpGetText,
    ): BazaarFetchedCatalog? = withContext(Dispatchers.IO) {
        val indexText = httpFetcher(OFFICIAL_BAZAAR_INDEX_URL) ?: return@withContext null
        // Length here counts UTF-16 chars, not bytes; defaultHttpGetText already caps the byte
        // size.
        if (indexText.length > MAX_JSON_BYTES) return@withContext null
        // The text is cached before parsing, so a body that later fails to parse is still stored;
        // loadCachedOrBundledCatalog then rejects it and uses the bundled asset.
        persistOfficialCatalogCache(context.filesDir, indexText)
        val parsed = parseFetchedPayload(
            sourceLabel = OFFICIAL_BAZAAR_REPO,
            body = indexText,
            urlFetcher = httpFetcher,
        )
        (parsed as? BazaarFetchResult.Success)?.catalog
    }

    /** Writes through a temp file so a partial write never replaces the cache. */
    internal fun persistOfficialCatalogCache(filesDir: File, rawIndexJson: String) {
        // Same cap as on read, so an oversized index is never written.
        if (rawIndexJson.length > MAX_JSON_BYTES) return
        // Errors from mkdirs, the write or the copy are swallowed; if the temp write fails, the
        // old cache file is left untouched.
        runCatching {
            filesDir.mkdirs()
            val tmp = File(filesDir, "$LOCAL_OFFICIAL_CACHE_FILE.tmp")
            val target = File(filesDir, LOCAL_OFFICIAL_CACHE_FILE)
            tmp.writeText(rawIndexJson, Charsets.UTF_8)
            // When the rename fails, the temp content is copied over the target and the temp file
            // is removed.
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        }
    }

    suspend fun fetchLiveMarketStats(
        httpFetcher: (url: String) -> String? = ::defaultHttpGetText,
    ): Map<String, BazaarMarketStats> = withContext(Dispatchers.IO) {
        // A null body from the fetcher gives an empty map, so callers need no error path.
        val statsJson = httpFetcher(OFFICIAL_STATS_ENDPOINT) ?: return@withContext emptyMap()
        parseLiveStatsJson(statsJson)
    }

    /** Reads `{"items": {id: stats}}`; keys are trimmed and lower-cased. */
    fun parseLiveStatsJson(rawJson: String?): Map<String, BazaarMarketStats> {
        // Blank input, invalid JSON, a non-object root, or a missing or non-object "items" all
        // yield an empty map.
        if (rawJson.isNullOrBlank()) return emptyMap()
        val root = runCatching { JsonParser.parseString(rawJson.trim()) }.getOrNull()
            ?: return emptyMap()
        if (!root.isJsonObject) return emptyMap()
        val itemsElement = root.asJsonObject.get("items")
        if (itemsElement == null || !itemsElement.isJsonObject) return emptyMap()
        // The linked map keeps server order; when two keys normalize to the same id, e.g. "Foo"
        // and " foo", the later entry wins.
        val out = linkedMapOf<String, BazaarMarketStats>()
        for ((rawKey, value) in itemsElement.asJsonObject.entrySet()) {
            // Entries whose value is not an object are skipped.
            if (!value.isJsonObject) continue
            out[rawKey.trim().lowercase(Locale.ROOT)] = parseMarketStats(value.asJsonObject)
        }
        return out
    }

    const val OFFICIAL_DOWNLOAD_REPORT_ENDPOINT =
        "https://bazaar.example/api/v1/bazaar/download"

    /**
     * Posts one download event and returns true only for a 2xx response; any exception, including
     * network errors, gives false.
     */
    suspend fun reportAnonymousDownload(
        itemId: String,
        kind: String,
        deviceHash: String,
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // itemId gets the same trim and lowercase as the keys produced by parseLiveStatsJson.
            val body = JSONObject()
                .put("kind", kind)
                .put("itemId", itemId.trim().lowercase(Locale.ROOT))
                .put("hash", deviceHash.trim())
                .toString()
            val request = Request.Builder()
                .url(OFFICIAL_DOWNLOAD_REPORT_ENDPOINT)
                .header("Accept", "application/json")
                .header("User-Agent", "TypeFree/1 (official bazaar telemetry)")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // execute blocks the thread, which is why the body runs on Dispatchers.IO; use closes
            // the response.
            defaultHttpClient.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }.getOrElse { false }
    }

    /**
     * Resolves the input into candidate bases, probes them for an index file and parses the first
     * body found. Base order sets priority: for "owner/repo" the raw main base is tried, then its
     * mirror, then master and its mirror.
     */
    suspend fun fetchFromGitSource(
        sourceInput: String,
        urlFetcher: (url: String) -> String? = ::defaultHttpGetText,
    ): BazaarFetchResult = withContext(Dispatchers.IO) {
        val tokens = resolveCandidateRawBases(sourceInput)
        if (tokens.isEmpty()) {
            // Returned when the input cannot be turned into any base URL.
            return@withContext BazaarFetchResult.Failure("æçéôÍÐê¡ îÍÒ¦±Üíë https?://... ÜÀ·³ owner/repo")
        }
        var firstHit: Triple<String, String, String>? = null
        for (base in tokens) {
            for (rel in listOf("/index.json", "/bazaar_manifest_index.json")) {
                val body = urlFetcher("$base$rel") ?: continue
                firstHit = Triple(base, rel, body)
                break
            }
            if (firstHit != null) break
        }
        // Reached only when every base returned null for both file names.
        val (baseUrl, rel, body) = firstHit ?: return@withContext BazaarFetchResult.Failure(
            "¸ûï¾ÖÉ/index.json_bazaar_manifest_index.json£ÌùÍê·§ÐÇ¼Ò¤Ìäö",
        )
        // matchedBaseUrl lets relative path entries in the index resolve against the base that
        // answered.
        parseFetchedPayload(
            sourceLabel = sourceInput.trim(),
            body = body,
            urlFetcher = urlFetcher,
            matchedBaseUrl = baseUrl,
            matchedRelPath = rel,
        )
    }

    /**
     * Turns a repo spec, repo page URL or direct file URL into raw-content base URLs.
     * GitHub sources also get a ghfast.top mirror for each candidate.
     */
    fun resolveCandidateRawBases(rawInput: String): List<String> {
        // A trailing slash is removed so "owner/repo/" splits the same as "owner/repo".
        var t = rawInput.trim().removeSuffix("/")
        if (t.isEmpty()) return emptyList()
        // Direct file URLs are returned unchanged as the only candidate.
        if ((t.startsWith("http://") || t.startsWith("https://")) &&
            (
                t.endsWith(".json", true) || t.endsWith(".tftheme", true) ||
                    t.endsWith(".tflayout", true) || t.endsWith(".txt", true)
                )
        ) {
            return listOf(t)
        }
        // For Gitee, only a "/tree/<branch>" segment pins one branch; otherwise main and master
        // are both tried. Example: "gitee.com/o/r/tree/dev" yields one base ending in "/raw/dev".
        if (t.contains("gitee.com/", true)) {
            val path = t.substringAfter("gitee.com/").removeSuffix(".git")
            val parts = path.split("/").filter { it.isNotBlank() }
            if (parts.size >= 2) {
                val owner = parts[0]
                val repo = parts[1]
                val branch = when {
                    parts.size >= 4 && parts[2] == "tree" -> parts[3]
                    else -> null
                }
                if (branch != null) {
                    return listOf("https://gitee.com/$owner/$repo/raw/$branch")
                }
                return listOf(
                    "https://gitee.com/$owner/$repo/raw/main",
                    "https://gitee.com/$owner/$repo/raw/master",
                )
            }
        }
        // GitCode candidates ignore any tree segment and always try main, then master.
        if (t.contains("gitcode.com/", true)) {
            val path = t.substringAfter("gitcode.com/").removeSuffix(".git")
            val parts = path.split("/").filter { it.isNotBlank() }
            if (parts.size >= 2) {
                val owner = parts[0]
                val repo = parts[1]
                val candidates = mutableListOf<String>()
                candidates += "https://raw.gitcode.com/$owner/$repo/raw/main"
                candidates += "https://raw.gitcode.com/$owner/$repo/raw/master"
                return candidates
            }
        }
        // GitHub URLs are reduced to their "owner/repo..." path; any other http(s) URL is returned
        // unchanged.
        if (t.contains("github.com/", true)) {
            t = t.substringAfter("github.com/").removeSuffix(".git")
        } else if (t.startsWith("http://") || t.startsWith("https://")) {
            return listOf(t)
        }
        // An "@ref" suffix pins a branch; an empty ref after "@" is ignored.
        var branch = if (t.contains("@")) t.substringAfter("@").trim().takeIf { it.isNotBlank() } else null
        val segs = t.substringBefore("@").split("/").filter { it.isNotBlank() }
        if (segs.size < 2) return emptyList()
        val owner = segs[0]
        val repo = segs[1]
        // A "/tree/<branch>" segment overrides "@ref". Example: "github.com/o/r/tree/dev/themes/x"
        // gives segs [o, r, tree, dev, themes, x], branch "dev" and subPath "/themes/x".
        if (segs.size >= 4 && segs[2] == "tree") {
            branch = segs[3]
        }
        val subPath = if (segs.size > 4 && segs[2] == "tree") "/" + segs.drop(4).joinToString("/") else ""
        val branches = if (branch != null) listOf(branch) else listOf("main", "master")
        val out = mutableListOf<String>()
        // Each branch adds the raw URL followed by its mirror URL, so two branches give four
        // candidates.
        for (b in branches) {
            val gh = "https://raw.githubusercontent.com/$owner/$repo/$b$subPath"
            val gh2 = "https://ghfast.top/$gh"
            out += gh
            out += gh2
        }
        return out
    }

    const val OFFICIAL_STATS_ENDPOINT = "https://bazaar.example/api/v1/bazaar/stats"

    /**
     * Parses a plain-text registry: one `owner/repo[@ref] [# sha256]` per line,
     * skipping blank lines and lines starting with `#` or `//`.
     */
    fun parseRegistryListText(rawText: String): List<BazaarRepoEntry> =
        rawText.lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("//") }
            .take(50)
            .mapNotNull { line ->
                val comment = if (line.contains("#")) line.substringAfter("#").trim() else null
                // Text after the first "#" counts as an expected hash only when it is exactly 64
                // chars after trimming; anything else is treated as a plain comment. It is
                // lowercased to match sha256Hex output.
                val expect = comment?.lowercase(Locale.ROOT)?.takeIf { it.length == 64 }
                val coreLeft = line.substringBefore("#").trim()
                // A missing or blank "@ref" defaults to "main". Example: "owner/repo@dev # <64
                // hex>" gives spec "owner/repo", ref "dev" and that hash.
                val branch = if (coreLeft.contains("@")) {
                    coreLeft.substringAfter("@").trim().ifBlank { "main" }
                } else {
                    "main"
                }
                // Leading and trailing slashes are stripped before the shape check.
                val spec = coreLeft.substringBefore("@").trim().removePrefix("/").removeSuffix("/")
                // Needs at least one slash and no ".."; rejected lines still count toward the
                // 50-line limit, which is applied before this mapping.
                if (spec.count { it == '/' } >= 1 && !spec.contains("..")) {
                    BazaarRepoEntry(
                        repoSpec = spec,
                        pinnedRef = branch,
                        expectedSha256 = expect,
                    )
                } else {
                    null
                }
            }
            .toList()

    /** Fetches only HTTPS or loopback HTTP; empty or oversized bodies yield null. */
    private fun defaultHttpGetText(url: String): String? {
        if (!url.startsWith("https://") && !url.startsWith("http://127.0.0.1") &&
            !url.startsWith("http://localhost")
        ) {
            return null
        }
        return runCatching {
            val request = Request.Builder().url(url)
                .header("Accept", "application/json, text/plain, */*").build()
            // A non-2xx status, a missing or empty body, a body over MAX_JSON_BYTES and any thrown
            // exception all give null; the whole body is read before the size check.
            defaultHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val bytes = resp.body?.bytes() ?: return@runCatching null
                if (bytes.isEmpty() || bytes.size > MAX_JSON_BYTES) return@runCatching null
                String(bytes, Charsets.UTF_8)
            }
        }.getOrNull()
    }

    /**
     * Gives null for a missing key or a non-array value, which the array parsers treat as nothing
     * to add.
     */
    private fun getAsJsonArrayOrNull(obj: JsonObject, key: String): JsonArray? {
        val value = obj.get(key)
        if (value == null || !value.isJsonArray) return null
        return value.asJsonArray
    }

    /**
     * Single entry point for every payload shape. A Success always carries at least one theme or
     * layout, and warnings collect the reasons individual items were rejected.
     */
    internal fun parseFetchedPayload(
        sourceLabel: String,
        body: String,
        urlFetcher: (url: String) -> String?,
        matchedBaseUrl: String? = null,
        matchedRelPath: String? = null,
    ): BazaarFetchResult {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return BazaarFetchResult.Failure("\u4ed3\u5e93\u8fd4\u56de\u5185\u5bb9\u4e3a\u7a7a")

        val themes = mutableListOf<BazaarThemeItem>()
        val layouts = mutableListOf<BazaarLayoutItem>()
        val warnings = mutableListOf<String>()

        // Anything not starting with "{" or "[" is read as a registry list.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            val entries = parseRegistryListText(trimmed)
            if (entries.isEmpty()) {
                return BazaarFetchResult.Failure("\u6587\u672c\u5217\u8868\u672a\u5305\u542b\u5408\u6cd5\u7684 owner/repo \u6761\u76ee")
            }
            // At most 20 entries are fetched. For each one, the bases are tried in order with
            // theme.json before layout.json; the first file found decides the entry, and a hash
            // mismatch ends the entry without trying other bases.
            entryLoop@ for (entry in entries.take(20)) {
                val base = resolveCandidateRawBases("${entry.repoSpec}@${entry.pinnedRef}")
                for (b in base) {
                    val themeTxt = urlFetcher("$b/theme.json")
                    if (themeTxt != null) {
                        // The hash covers the fetched text as UTF-8 and is stored with the item.
                        val exact = sha256Hex(themeTxt)
                        if (entry.expectedSha256 != null && !entry.expectedSha256.equals(exact, true)) {
                            warnings += "${entry.repoSpec}: SHA256 \u6307\u7eb9\u4e0d\u5339\u914d\uff0c\u5df2\u5b89\u5168\u62e6\u622a"
                            continue@entryLoop
                        }
                        // A theme that fails to decode is skipped without a warning, unlike a
                        // layout.
                        val spec = ThemeJsonCodec.decodeThemeSafe(themeTxt) ?: continue@entryLoop
                        val wc = ThemeContrastAuditor.auditSpec(spec).count {
                            it.severity == ThemeAuditIssue.Severity.WARNING
                        }
                        themes += BazaarThemeItem(spec, entry.repoSpec, exact, wc)
                        continue@entryLoop
                    }
                    val layoutTxt = urlFetcher("$b/layout.json")
                    if (layoutTxt != null) {
                        val exact = sha256Hex(layoutTxt)
                        if (entry.expectedSha256 != null && !entry.expectedSha256.equals(exact, true)) {
                            warnings += "${entry.repoSpec}: SHA256 \u6307\u7eb9\u4e0d\u5339\u914d\uff0c\u5df2\u5b89\u5168\u62e6\u622a"
                            continue@entryLoop
                        }
                        val spec = ThemeJsonCodec.decodeLayoutSafe(layoutTxt, true)
                        if (spec == null) {
                            warnings += "${entry.repoSpec}: \u914d\u5217\u672a\u901a\u8fc7\u62d3\u6251\u5b89\u5168\u6821\u9a8c\uff0c\u5df2\u8df3\u8fc7"
                            continue@entryLoop
                        }
                        // The warning count includes only WARNING-severity audit issues.
                        val wc = LayoutTopologyValidator.auditLayout(spec).count {
                            it.severity == ThemeAuditIssue.Severity.WARNING
                        }
                        layouts += BazaarLayoutItem(spec, entry.repoSpec, exact, wc)
                        continue@entryLoop
                    }
                }
                // Reached only when no base returned either theme.json or layout.json.
                warnings += "${entry.repoSpec}: \u62c9\u53d6\u8d85\u65f6\u6216\u7f3a\u5c11\u6e05\u5355\u6587\u4ef6"
            }
            // When nothing is accepted, the first warning becomes the failure message, so the user
            // sees a concrete reason.
            return if (themes.isEmpty() && layouts.isEmpty()) {
                BazaarFetchResult.Failure(
                    warnings.firstOrNull() ?: "\u672a\u80fd\u4ece\u5217\u8868\u4ed3\u5e93\u62c9\u53d6\u5230\u6709\u6548\u4e3b\u9898\u6216\u914d\u5217",
                )
            } else {
                BazaarFetchResult.Success(
                    BazaarFetchedCatalog(
                        sourceLabel = sourceLabel,
                        themes = themes,
                        layouts = layouts,
                        auditWarnings = warnings,
                    ),
                )
            }
        }

        // JSON syntax errors become a Failure rather than an exception.
        val parsed = runCatching { JsonParser.parseString(trimmed) }.getOrNull()
            ?: return BazaarFetchResult.Failure("JSON \u8bed\u6cd5\u89e3\u6790\u5931\u8d25")

        // A top-level array passes the text check above but is neither index nor manifest, so it
        // ends in the final Failure.
        if (parsed.isJsonObject) {
            val o = parsed.asJsonObject
            // An object with either key is treated as an index even if one of the arrays is
            // missing or not an array.
            if (o.has("themes") || o.has("layouts")) {
                parseJsonThemeArray(
                    arr = getAsJsonArrayOrNull(o, "themes"),
                    sourceLabel = sourceLabel,
                    baseUrl = matchedBaseUrl,
                    urlFetcher = urlFetcher,
                    out = themes,
                    warnings = warnings,
                )
                parseJsonLayoutArray(
                    arr = getAsJsonArrayOrNull(o, "layouts"),
                    sourceLabel = sourceLabel,
                    baseUrl = matchedBaseUrl,
                    urlFetcher = urlFetcher,
                    out = layouts,
                    warnings = warnings,
                )
                return if (themes.isEmpty() && layouts.isEmpty()) {
                    BazaarFetchResult.Failure(
                        warnings.firstOrNull() ?: "\u96c6\u5e02\u7d22\u5f15\u4e2d\u6ca1\u6709\u901a\u8fc7\u5b89\u5168\u6821\u9a8c\u7684\u4e3b\u9898\u6216\u914d\u5217",
                    )
                } else {
                    BazaarFetchResult.Success(
                        BazaarFetchedCatalog(
                            sourceLabel = sourceLabel,
                            themes = themes,
                            layouts = layouts,
                            auditWarnings = warnings,
                        ),
                    )
                }
            }
            // A single manifest is a theme unless it carries key rows, a layout schema or came from layout.json.
            val looksTheme = !o.has("rows") && !o.has("positionedKeys") &&
                o.get("schema")?.takeIf { it.isJsonPrimitive }?.asString?.contains("layout", true) != true &&
                matchedRelPath != "layout.json"
            // Theme manifest: the whole body is decoded and hashed as one item.
            if (looksTheme) {
                val spec = ThemeJsonCodec.decodeThemeSafe(trimmed)
                    ?: return BazaarFetchResult.Failure("\u4e3b\u9898\u6e05\u5355\u683c\u5f0f\u65e0\u6548")
                val wc = ThemeContrastAuditor.auditSpec(spec).count {
                    it.severity == ThemeAuditIssue.Severity.WARNING
                }
                themes += BazaarThemeItem(spec, sourceLabel, sha256Hex(trimmed), wc)
                // When the match was theme.json, a sibling layout.json under the same base is also
                // tried. It is added with a warning count of 0 because it is not audited, and a
                // decode failure drops it silently.
                if (matchedBaseUrl != null && matchedRelPath == "theme.json") {
                    urlFetcher("$matchedBaseUrl/layout.json")?.let { l ->
                        ThemeJsonCodec.decodeLayoutSafe(l, true)?.let { ax ->
                            layouts += BazaarLayoutItem(ax, sourceLabel, sha256Hex(l), 0)
                        }
                    }
                }
            } else {
                // A layout that fails decoding turns the whole result into a Failure.
                val spec = ThemeJsonCodec.decodeLayoutSafe(trimmed, true)
                    ?: return BazaarFetchResult.Failure("\u8be5\u4ed3\u5e93\u914d\u5217\u5b58\u5728\u5750\u6807\u91cd\u53e0\u6216\u7f3a\u5931\u9000\u683c\u952e\uff0c\u5df2\u88ab\u5b89\u5168\u6c99\u7bb1\u62e6\u622a")
                val wc = LayoutTopologyValidator.auditLayout(spec).count {
                    it.severity == ThemeAuditIssue.Severity.WARNING
                }
                layouts += BazaarLayoutItem(spec, sourceLabel, sha256Hex(trimmed), wc)
                // Mirrors the theme case: a sibling theme.json is added unaudited with a warning
                // count of 0.
                if (matchedBaseUrl != null && matchedRelPath == "layout.json") {
                    urlFetcher("$matchedBaseUrl/theme.json")?.let { t ->
                        ThemeJsonCodec.decodeThemeSafe(t)?.let { ax ->
                            themes += BazaarThemeItem(ax, sourceLabel, sha256Hex(t), 0)
                        }
                    }
                }
            }
            return BazaarFetchResult.Success(
                BazaarFetchedCatalog(
                    sourceLabel = sourceLabel,
                    themes = themes,
                    layouts = layouts,
                    auditWarnings = warnings,
                ),
            )
        }

        return BazaarFetchResult.Failure("\u4e0d\u652f\u6301\u7684\u6e05\u5355\u7ed3\u6784")
    }

    /**
     * Adds up to 40 theme entries from an index array to out and appends rejection reasons to
     * warnings. An entry with "colors" is inline and its own JSON is decoded; otherwise "path",
     * then "url", names a file to fetch.
     */
    private fun parseJsonThemeArray(
        arr: JsonArray?,
        sourceLabel: String,
        baseUrl: String?,
        urlFetcher: (String) -> String?,
        out: MutableList<BazaarThemeItem>,
        warnings: MutableList<String>,
    ) {
        arr?.take(40)?.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            val inlineColors = o.has("colors")
            val ref = when {
                inlineColors -> null
                else -> o.get("path")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: o.get("url")?.takeIf { it.isJsonPrimitive }?.asString
            }
            val raw = when {
                !ref.isNullOrBlank() -> {
                    val url = when {
                        // Refs starting with "http" are used as is; relative refs are joined to
                        // baseUrl with one slash, e.g. base "B" and path "/t/a.json" give
                        // "B/t/a.json". Without a baseUrl the entry is skipped.
                        ref.startsWith("http") -> ref
                        baseUrl != null -> "$baseUrl/${ref.removePrefix("/")}"
                        else -> null
                    }
                    // A fetch returning null drops the entry without a warning.
                    url?.let { urlFetcher(it) }
                }
                else -> o.toString()
            } ?: return@forEach
            // A declared sha256 counts only when it is a primitive of exactly 64 chars after
            // trimming.
            val expectFromJson = o.get("sha256")?.takeIf { it.isJsonPrimitive }?.asString
                ?.trim()?.takeIf { it.length == 64 }
            // For inline entries, a declared hash is stored as the item hash in place of one
            // computed from o.toString(), and it is not compared.
            val riskHash = if (inlineColors && expectFromJson != null) {
                expectFromJson
            } else {
                sha256Hex(raw)
            }
            // A referenced entry with a declared hash must match the fetched text's hash, ignoring
            // case; a mismatch adds a warning and skips the entry.
            if (!inlineColors && expectFromJson != null &&
                !expectFromJson.equals(riskHash, ignoreCase = true)
            ) {
                warnings += "${o["id"]?.asString ?: "theme"}: SHA256 \u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u5df2\u62e6\u622a"
                return@forEach
            }
            // A "repo" field overrides the source label as the item's origin.
            val repo = (o["repo"]?.takeIf { it.isJsonPrimitive }?.asString ?: sourceLabel)
            val stats = parseMarketStats(o)
            val spec = ThemeJsonCodec.decodeThemeSafe(raw) ?: return@forEach
            val wc = ThemeContrastAuditor.auditSpec(spec).count {
                it.severity == ThemeAuditIssue.Severity.WARNING
            }
            // Only a blank updatedAt is filled from the preset for the decoded spec id; the counts
            // come from the entry alone.
            val statsMerged = stats.copy(
                updatedAt = stats.updatedAt.ifBlank { defaultOfficialStatsForTheme(spec.id).updatedAt },
            )
            out += BazaarThemeItem(spec, repo, riskHash, wc, statsMerged)
        }
    }

    /**
     * Follows the same flow as parseJsonThemeArray with a limit of 30, where "rows" or
     * "positionedKeys" mark an entry as inline. Unlike themes, a layout that fails decoding leaves
     * a warning.
     */
    private fun parseJsonLayoutArray(
        arr: JsonArray?,
        sourceLabel: String,
        baseUrl: String?,
        urlFetcher: (String) -> String?,
        out: MutableList<BazaarLayoutItem>,
        warnings: MutableList<String>,
    ) {
        arr?.take(30)?.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            val inlineRows = o.has("rows") || o.has("positionedKeys")
            val ref = when {
                inlineRows -> null
                else -> o.get("path")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: o.get("url")?.takeIf { it.isJsonPrimitive }?.asString
            }
            val raw = when {
                !ref.isNullOrBlank() -> {
                    val url = when {
                        ref.startsWith("http") -> ref
                        baseUrl != null -> "$baseUrl/${ref.removePrefix("/")}"
                        else -> null
                    }
                    url?.let { urlFetcher(it) }
                }
                else -> o.toString()
            } ?: return@forEach
            val expectFromJson = o.get("sha256")?.takeIf { it.isJsonPrimitive }?.asString
                ?.trim()?.takeIf { it.length == 64 }
            val riskHash = if (inlineRows && expectFromJson != null) {
                expectFromJson
            } else {
                sha256Hex(raw)
            }
            if (!inlineRows && expectFromJson != null &&
                !expectFromJson.equals(riskHash, ignoreCase = true)
            ) {
                warnings += "${o["id"]?.asString ?: "layout"}: SHA256 \u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u5df2\u62e6\u622a"
                return@forEach
            }
            val repo = (o["repo"]?.takeIf { it.isJsonPrimitive }?.asString ?: sourceLabel)
            val stats = parseMarketStats(o)
            val spec = ThemeJsonCodec.decodeLayoutSafe(raw, true)
                ?: run {
                    warnings += "${o["id"]?.asString ?: "layout"}: \u62d3\u6251\u91cd\u53e0\u6216\u7f3a\u5c11\u5fc5\u9009\u9000\u683c\u952e\uff0c\u5df2\u62e6\u622a"
                    return@forEach
                }
            val wc = LayoutTopologyValidator.auditLayout(spec).count {
                it.severity == ThemeAuditIssue.Severity.WARNING
            }
            val statsMerged = stats.copy(
                updatedAt = stats.updatedAt.ifBlank { defaultOfficialStatsForLayout(spec.id).updatedAt },
            )
            out += BazaarLayoutItem(spec, repo, riskHash, wc, statsMerged)
        }
    }

    /**
     * Returns the first key whose value is a primitive readable as Int, clamped to at least 0; an
     * unreadable value moves on to the next key. Example: {"downloads": -5, "downloadsTotal": 9}
     * gives 0, since -5 is read first and clamped.
     */
    private fun intField(obj: JsonObject, vararg keys: String): Int {
        for (key in keys) {
            val prim = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: continue
            val v = runCatching { prim.asInt }.getOrNull() ?: continue
            return v.coerceAtLeast(0)
        }
        return 0
    }

    /**
     * Returns the first non-blank trimmed string among the keys, cut to 16 chars, or "" when there
     * is none.
     */
    private fun strField(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            val prim = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: continue
            val v = runCatching { prim.asString.trim() }.getOrNull().orEmpty()
            if (v.isNotEmpty()) return v.take(16)
        }
        return ""
    }

    /**
     * Each stat accepts two key names, and the first one listed takes priority.
     */
    private fun parseMarketStats(obj: JsonObject): BazaarMarketStats = BazaarMarketStats(
        downloadsTotal = intField(obj, "downloads", "downloadsTotal"),
        downloads7d = intField(obj, "downloads7d", "recentDownloads7d"),
        stars = intField(obj, "stars", "likes"),
        updatedAt = strField(obj, "updatedAt", "updated"),
    )

    /**
     * Preset stats by lowercased id that set only updatedAt; unknown ids get the else value. Used
     * to fill a blank updatedAt in theme index entries.
     */
    fun defaultOfficialStatsForTheme(id: String): BazaarMarketStats =
        when (id.lowercase(Locale.ROOT)) {
            "obsidian_dark" -> BazaarMarketStats(updatedAt = "2026-11-01")
            "classic_light" -> BazaarMarketStats(updatedAt = "2026-11-01")
            "mecha-cyber-edgerunner" -> BazaarMarketStats(updatedAt = "2026-11-28")
            "gmk-9009-retro" -> BazaarMarketStats(updatedAt = "2026-11-18")
            "sakura-cat-paw" -> BazaarMarketStats(updatedAt = "2026-11-26")
            "oled-void-keyless" -> BazaarMarketStats(updatedAt = "2026-11-24")
            "kyoto-matcha-ink" -> BazaarMarketStats(updatedAt = "2026-11-22")
            "rime-ink-underline" -> BazaarMarketStats(updatedAt = "2026-11-29")
            "brass-steampunk-typewriter" -> BazaarMarketStats(
                updatedAt = "2026-11-15",
            )
            "material_you" -> BazaarMarketStats(updatedAt = "2026-11-10")
            else -> BazaarMarketStats(updatedAt = "2026-11-25")
        }

    /**
     * Layout counterpart of defaultOfficialStatsForTheme, used the same way by
     * parseJsonLayoutArray.
     */
    fun defaultOfficialStatsForLayout(id: String): BazaarMarketStats =
        when (id.lowercase(Locale.ROOT)) {
            "colemak-dh-matrix" -> BazaarMarketStats(updatedAt = "2026-11-16")
            "lang-left-standard" -> BazaarMarketStats(updatedAt = "2026-11-29")
            "ergo-split-ortho" -> BazaarMarketStats(updatedAt = "2026-11-25")
            "hacker-5row-vim" -> BazaarMarketStats(updatedAt = "2026-11-20")
            "iso-tall-enter-2d" -> BazaarMarketStats(updatedAt = "2026-11-27")
            else -> BazaarMarketStats(updatedAt = "2026-11-24")
        }

    /** Compact count label, e.g. 10420 -> "1.0w", 1500 -> "1.5k". */
    fun formatCompactCount(count: Int): String {
        // Example: 10420 / 10000 = 1.042, shown as "1.0w". String.format uses the default locale's
        // decimal separator.
        if (count >= 10_000) {
            val w = count / 10_000.0
            return String.format("%.1fw", w)
        }
        if (count >= 1_000) {
            // count / 10000 * 10 equals count / 1000, so 1500 gives "1.5k", while 9999 gives
            // 9.999, which %.1f rounds to "10.0k".
            val k = count / 10_000.0 * 10.0
            return String.format("%.1fk", k)
        }
        // Values under 1000 print as integers, and negatives become "0".
        return count.coerceAtLeast(0).toString()
    }

    /**
     * Returns a new list; sortedWith is stable, so items tied on every key keep their input order.
     * statsSelector is called for each comparison.
     */
    fun <T> sortByMarketMode(
        items: List<T>,
        mode: BazaarSortMode,
        statsSelector: (T) -> BazaarMarketStats,
    ): List<T> {
        return when (mode) {
            BazaarSortMode.MOST_DOWNLOADS -> {
                items.sortedWith(
                    compareByDescending<T> { statsSelector(it).downloadsTotal }
                        .thenByDescending { statsSelector(it).stars }
                        .thenByDescending { statsSelector(it).downloads7d },
                )
            }
            BazaarSortMode.TRENDING_7D -> {
                items.sortedWith(
                    compareByDescending<T> { statsSelector(it).downloads7d }
                        .thenByDescending { statsSelector(it).downloadsTotal }
                        .thenByDescending { statsSelector(it).stars },
                )
            }
            // updatedAt is compared as plain strings, so text order decides, and blank values sort
            // last in descending order.
            BazaarSortMode.RECENTLY_UPDATED -> {
                items.sortedWith(
                    compareByDescending<T> { statsSelector(it).updatedAt }
                        .thenByDescending { statsSelector(it).downloadsTotal },
                )
            }
        }
    }

    /**
     * Built lazily on first use and shared by defaultHttpGetText and reportAnonymousDownload; the
     * 7 s connect and 9 s read timeouts bound each call, and redirects are followed.
     */
    internal val defaultHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(7L, TimeUnit.SECONDS)
            .readTimeout(9L, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * Produces lowercase hex of the UTF-8 bytes; "%02x" prints each byte as two digits, so the
     * result is always 64 chars, the length the sha256 checks above require.
     */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
