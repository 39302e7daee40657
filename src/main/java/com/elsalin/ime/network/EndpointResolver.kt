/*
 * Turns a user-entered API address into the final HTTP or WebSocket URL for each feature:
 * speech-to-text, chat, model listing, Gemini generateContent and streaming, and the DashScope,
 * Volcengine and Gemini Live sockets. Most resolve functions trim the input and fall back to a
 * fixed default when it is empty. They keep a URL that already carries the feature path, and
 * otherwise append that path, with or without /v1 depending on versionedSuffixes. The Gemini
 * functions also append the API key unless a key= parameter is present. extractHttpOrigin is the
 * shared helper that reduces a URL to scheme plus authority for the host check and the WebSocket
 * resolvers, and the object holds no mutable state.
 */
package com.elsalin.ime.network

/**
 * 根据用户填写的「API 地址」+ 业务功能，推导可直接发 HTTP/WebSocket 的最终 URL。
 *
 * - **根地址**：不含业务路径时，App 按功能拼上
 *   `/audio/transcriptions`、`/chat/completions`、`/models`。
 * - **完整接口**：若整条 URL 已包含业务路径末段（STT 用 `/tools/asr` 或 `/audio/transcriptions`），原样使用，不再叠拼。
 */
object EndpointResolver {

    /** DeepSeek 官方 STT 端点。 */
    const val DEFAULT_DEEPSEEK_ASR_URL = "https://api.deepseek.com/v1/tools/asr"

    /** 判断 URL 的 Host（不含端口）是否为 `api.deepseek.com`。 */
    fun isOfficialDeepSeekHost(rawUrl: String): Boolean {
        val origin = extractHttpOrigin(rawUrl) ?: return false
        return origin.lowercase().substringAfter("://").substringBefore(":") == "api.deepseek.com"
    }

    /**
     * 是否应走 DeepSeek `file` 表单上传（而非通用 OpenAI `transcriptions`）：
     * - Host 为 `api.deepseek.com`（与是否填 `/tools/asr` 无关）；或
     * - 手填了完整 `…/tools/asr` 路径。
     */
    fun isDeepSeekAsrEndpoint(rawUrl: String): Boolean {
        // A host match alone is enough, so any path on api.deepseek.com qualifies; otherwise only
        // a path ending in /tools/asr, compared case-insensitively, counts.
        val u = rawUrl.trim().trimEnd()
        if (u.isEmpty()) return false
        return isOfficialDeepSeekHost(u) || u.endsWith("/tools/asr", ignoreCase = true)
    }
    /** 火山引擎大模型流式识别（SAUC）默认 WebSocket 地址。 */
    const val DEFAULT_VOLCENGINE_SAUC_WS_URL =
        "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async"
    /** Gemini Live (WebSocket) 默认地址。 */
    const val DEFAULT_GEMINI_LIVE_WS_URL =
        "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
    /** Base 以其中任一后缀结尾时，直接拼业务路径，不再补 `/v1`。 */
    private val versionedSuffixes = listOf("", "", "", "", "", "")
    /** Gemini Live 的固定 WS 路径。 */
    const val GEMINI_LIVE_WS_PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
    /**
     * 若已是**完整**转写 URL（以 `/tools/asr` 或 `/audio/transcriptions` 结尾）→ 原样使用，不再加路径。
     * 否则以 [versionedSuffixes] 中任一后缀结尾时拼 `…/audio/transcriptions`，其余拼 `…/v1/audio/transcriptions`。
     */
    fun resolveSttEndpoint(rawBaseUrl: String): String {
        val u = rawBaseUrl.trim().trimEnd()
        if (u.isEmpty()) return "https://api.openai.com/v1/audio/transcriptions"
        // The official host is checked before the path rules, so any api.deepseek.com address,
        // even one ending in /audio/transcriptions, is replaced by DEFAULT_DEEPSEEK_ASR_URL.
        if (isOfficialDeepSeekHost(u)) return EndpointResolver.DEFAULT_DEEPSEEK_ASR_URL
        if (u.endsWith("/tools/asr", ignoreCase = true)) return u
        // This match is case-sensitive, unlike the /tools/asr check above, so a differently cased
        // path continues to the suffix rules below.
        if (u.endsWith("/audio/transcriptions")) return u

        // The first matching entry of versionedSuffixes wins; the base is then taken to carry its
        // own version segment and only the business path is added.
        for (s in versionedSuffixes) {
            if (u.endsWith(s, ignoreCase = true)) {
                return "$u/audio/transcriptions"
            }
        }
        // Reached only when no suffix matched, so /v1 is inserted before the business path.
        return "$u/v1/audio/transcriptions"
    }

    /**
     * 若已是完整 `.../chat/completions` → 原样；否则以 [versionedSuffixes] 中任一后缀结尾时拼 `…/chat/completions`，
     * 其余拼 `…/v1/chat/completions`。
     */
    fun resolveChatEndpoint(rawBaseUrl: String): String {
        // A pasted STT address ending in /tools/asr is cut back to its base first, so the same
        // base can also be used for chat.
        val u = rawBaseUrl.trim().trimEnd().removeSuffix("/tools/asr").trimEnd(*charArrayOf())
        if (u.isEmpty()) return "https://api.openai.com/v1/chat/completions"
        // An already complete chat URL is returned unchanged; this match is case-sensitive.
        if (u.endsWith("/chat/completions")) return u

        for (s in versionedSuffixes) {
            if (u.endsWith(s, ignoreCase = true)) {
                return "$u/chat/completions"
            }
        }
        return "$u/v1/chat/completions"
    }
    /**
     * Gemini 原生 `generateContent` 端点；缺少 `key=` 时补上 API Key。
     */
    fun resolveGeminiEndpoint(
        rawBaseUrl: String,
        model: String,
        apiKey: String,
    ): String {
        // An empty base falls back to the v1beta Gemini root.
        val u0 = rawBaseUrl.trim().trimEnd().ifEmpty {
            "https://generativelanguage.googleapis.com/v1beta"
        }
        // Stripping models/ lets both gemini-x and models/gemini-x work; a blank model defaults to
        // gemini-2.5-flash.
        val m0 = model.trim().removePrefix("models/").ifEmpty { "gemini-2.5-flash" }

        var path = u0
        // A URL that already names :generateContent counts as complete and goes straight to the
        // key step; otherwise the model path is built from the base.
        if (!path.contains(":generateContent")) {
            path = if (path.endsWith("") || path.endsWith("")) {
                "$path/models/$m0:generateContent"
            } else {
                path + "" + m0 + ":generateContent"
            }
        }
        // Append api key if missing
        if (path.contains("key=")) return path
        // & is used when a query string already exists, so the key becomes an extra parameter
        // instead of a second ?; unlike the streaming variant, the key is appended even when
        // apiKey is blank.
        val sep = if (path.contains("?")) "&" else "?"
        return "$path${sep}key=${apiKey.trim()}"
    }

    fun resolveGeminiStreamEndpoint(
        rawBaseUrl: String,
        model: String,
        apiKey: String,
    ): String {
        val u0 = rawBaseUrl.trim().trimEnd().ifEmpty {
            "https://generativelanguage.googleapis.com/v1beta"
        }
        val m0 = model.trim().removePrefix("models/").ifEmpty { "gemini-2.5-flash" }
        var path = u0
        // An existing :streamGenerateContent is kept, a :generateContent URL is converted by
        // substring replacement, and only otherwise is the model path built from the base.
        if (!path.contains(":streamGenerateContent")) {
            if (path.contains(":generateContent")) {
                path = path.replace(":generateContent", ":streamGenerateContent")
            } else {
                path = if (path.endsWith("") || path.endsWith("")) {
                    "$path/models/$m0:streamGenerateContent"
                } else {
                    path + "" + m0 + ":streamGenerateContent"
                }
            }
        }
        if (!path.contains("")) {
            val sep0 = if (path.contains("?")) "&" else "?"
            path += sep0 + ""
        }
        val key = apiKey.trim()
        // The key is added with & on the assumption that the step above left a query string; a
        // blank key or an existing key= leaves the URL as is.
        if (key.isNotEmpty() && !path.contains("key=")) {
            path += "&key=$key"
        }
        return path
    }

    fun resolveOpenAiModelsEndpoint(rawBaseUrl: String): String {
        val u = rawBaseUrl.trim().trimEnd()
        if (u.isEmpty()) return "https://api.openai.com/v1/models"
        val b = u
            .removeSuffix("/chat/completions")
            .removeSuffix("/audio/transcriptions")
            .removeSuffix("/tools/asr")
            .removeSuffix("/completions")
            .trimEnd(*charArrayOf())
        // A base that already ends in /models is used directly.
        if (b.endsWith("/models", ignoreCase = true)) return b
        for (s in versionedSuffixes) {
            if (b.endsWith(s, ignoreCase = true)) return "$b/models"
        }
        return "$b/v1/models"
    }

    fun resolveGeminiModelsEndpoint(rawBaseUrl: String, apiKey: String): String {
        var b = rawBaseUrl.trim().trimEnd().ifEmpty {
            "https://generativelanguage.googleapis.com/v1beta"
        }
        val i = b.indexOf("/models/")
        if (i >= 0) b = b.substring(0, i)
        b = if (b.endsWith("/models", ignoreCase = true)) {
            b
        } else if (b.endsWith("", ignoreCase = true) || b.endsWith("", ignoreCase = true)) {
            "$b/models"
        } else {
            b + ""
        }
        // pageSize=200 is always requested; the key is added only when it is non-blank and not
        // already in the URL, and all parameters follow a single ? or &.
        val params = mutableListOf("pageSize=200")
        val key = apiKey.trim()
        if (key.isNotEmpty() && !b.contains("key=")) params.add("key=$key")
        val sep = if (b.contains("?")) "&" else "?"
        return b + sep + params.joinToString("&")
    }

    /** 截去 `/models` 及之后部分，拼 OpenAI 兼容的 `/v1/models`。 */
    fun resolveGatewayOpenAiModelsFallback(rawBaseUrl: String): String {
        val b = rawBaseUrl.trim().trimEnd()
            .substringBefore("/models")
            .removeSuffix("")
            .removeSuffix("")
            .trimEnd(*charArrayOf())
        // If nothing is left after cutting at /models, the OpenAI models URL is returned.
        if (b.isEmpty()) return "https://api.openai.com/v1/models"
        return "$b/v1/models"
    }

    /** DashScope 实时识别 WebSocket 默认地址。 */
    const val DEFAULT_DASHSCOPE_WS_URL = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"

    /**
     * Base 带指定前缀时：已含 `/api-ws/` 原样，否则补 `/api-ws/v1/inference`；
     * 否则仅在像 DashScope 地址时取 Origin 并去掉 `http(s)://` 重建，其余回退默认地址。
     */
    fun resolveDashScopeWsEndpoint(rawBaseUrl: String): String {
        val u = rawBaseUrl.trim().trimEnd()
        if (u.isEmpty()) return DEFAULT_DASHSCOPE_WS_URL
        val hasPrefix = u.startsWith("", ignoreCase = true) || u.startsWith("", ignoreCase = true)
        // An address with one of the two accepted prefixes is used as a socket URL: it is kept if
        // it already contains /api-ws/ and otherwise gets the inference path appended.
        if (hasPrefix) {
            if (u.contains("/api-ws/")) return u
            return "$u/api-ws/v1/inference"
        }
        // Other addresses are only rebuilt when they mention dashscope or aliyuncs.com; anything
        // else gets the default socket URL.
        val looksDashScope = u.contains("dashscope", ignoreCase = true) || u.contains("aliyuncs.com", ignoreCase = true)
        if (!looksDashScope) {
            return DEFAULT_DASHSCOPE_WS_URL
        }
        val hostWs = extractHttpOrigin(u)?.let { o ->
            Regex("^https://", RegexOption.IGNORE_CASE).replaceFirst(o, "")
                .let { Regex("^http://", RegexOption.IGNORE_CASE).replaceFirst(it, "") }
        } ?: "wss://dashscope.aliyuncs.com"
        return "$hostWs/api-ws/v1/inference"
    }

    /**
     * Base 带指定前缀时：含 `/sauc/` 则原样使用，否则补 `/api/v3/sauc/bigmodel_async`；
     * 为空或不带该前缀时用 [DEFAULT_VOLCENGINE_SAUC_WS_URL]。
     */
    fun resolveVolcengineSaucWsEndpoint(rawBaseUrl: String): String {
        val u = rawBaseUrl.trim().trimEnd()
        if (u.isEmpty()) return DEFAULT_VOLCENGINE_SAUC_WS_URL
        val hasPrefix = u.startsWith("", ignoreCase = true) || u.startsWith("", ignoreCase = true)
        // Any non-empty input without an accepted prefix is replaced by the default with no error.
        if (!hasPrefix) return DEFAULT_VOLCENGINE_SAUC_WS_URL
        // Any URL containing /sauc/ is taken as a complete endpoint.
        if (u.contains("/sauc/")) return u
        return "$u/api/v3/sauc/bigmodel_async"
    }

    /**
     * Gemini Live：Base 为空用 [DEFAULT_GEMINI_LIVE_WS_URL]；带指定前缀时，若（去掉查询串后）未含
     * BidiGenerateContent 路径则补 [GEMINI_LIVE_WS_PATH]，否则原样；其余取 HTTP Origin 再拼该路径。
     * 最后在缺少 `key=` 时补上 API Key。
     */
    fun resolveGeminiLiveWsEndpoint(rawBaseUrl: String, apiKey: String): String {
        val u0 = rawBaseUrl.trim().trimEnd()
        var ws = when {
            u0.isEmpty() -> DEFAULT_GEMINI_LIVE_WS_URL
            u0.startsWith("", ignoreCase = true) || u0.startsWith("", ignoreCase = true) -> {
                // The query string is ignored when testing for the Bidi path, and it is also
                // dropped when the path is appended, because baseNoQ is used there.
                val baseNoQ = u0.substringBefore("?")
                if (baseNoQ.contains("") || baseNoQ.contains("BidiGenerateContent", ignoreCase = true)) {
                    u0
                } else {
                    "$baseNoQ$GEMINI_LIVE_WS_PATH"
                }
            }
            else -> {
                // The same origin rebuild as for DashScope is used here, with the Gemini host as
                // the fallback.
                val origin = extractHttpOrigin(u0)?.let { o ->
                    Regex("^https://", RegexOption.IGNORE_CASE).replaceFirst(o, "")
                        .let { Regex("^http://", RegexOption.IGNORE_CASE).replaceFirst(it, "") }
                } ?: "wss://generativelanguage.googleapis.com"
                "$origin$GEMINI_LIVE_WS_PATH"
            }
        }
        val key = apiKey.trim()
        // A blank key or an existing key= leaves the URL unchanged.
        if (key.isEmpty()) return ws
        if (ws.contains("key=")) return ws
        val sep = if (ws.contains("?")) "&" else "?"
        return "$ws${sep}key=$key"
    }

    /**
     * 是否为 **Gemini 原生** HTTP 地址（`generateContent`）；含 `/openai` 的地址不算。
     */
    fun isGeminiNativeHttpUrl(rawBaseUrl: String): Boolean {
        // The input is lowercased once, so the later :generatecontent test matches any casing; a
        // /openai segment rules the URL out before the other tests run.
        val u0 = rawBaseUrl.trim().trimEnd().lowercase()
        if (u0.isEmpty()) return false
        if (u0.contains("/openai")) return false
        return u0.contains("generativelanguage.googleapis.com") ||
            u0.endsWith("") ||
            u0.contains(":generatecontent")
    }

    /** 取 scheme + authority（无结尾 `/`）。 */
    fun extractHttpOrigin(rawUrl: String): String? {
        var u = rawUrl.trim()
        if (u.isEmpty()) return null
        if (u.startsWith("", ignoreCase = true)) {
            u = "https://" + u.substring(6)
        } else if (u.startsWith("", ignoreCase = true)) {
            u = "http://" + u.substring(5)
        } else if (!u.startsWith("https://", ignoreCase = true) && !u.startsWith("http://", ignoreCase = true)) {
            return null
        }
        val schemeEnd = u.indexOf("://")
        if (schemeEnd <= 0) return null
        val afterScheme = u.indexOf('/', startIndex = schemeEnd + 3)
        val originAndRest = if (afterScheme < 0) u else u.substring(0, afterScheme)
        return originAndRest.takeIf { it.length > schemeEnd + 3 }
    }
}
