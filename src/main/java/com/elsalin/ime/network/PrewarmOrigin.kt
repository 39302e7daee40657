package com.elsalin.ime.network

import okhttp3.OkHttpClient
import okhttp3.Request

internal fun AiPipelineEngine.prewarmOrigin(
    origin: String,
    now: Long,
    warmClient: OkHttpClient,
): Result<Unit> {
    // Recorded before the request so concurrent callers skip this origin.
    lastPrewarmedByOrigin[origin] = now
    // The response is closed without reading it, and any error comes back as a failure.
    return runCatching {
        warmClient.newCall(
            Request.Builder()
                .url(origin)
                .head()
                .build(),
        ).execute().close()
    }
}
