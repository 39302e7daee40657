/*
 * Starts one prewarmOrigin call per origin concurrently and returns their results in input order.
 * Every origin is stamped with the same now value.
 */
package com.elsalin.ime.network

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient

internal suspend fun AiPipelineEngine.prewarmOrigins(
    originsToWarm: List<String>,
    now: Long,
    warmClient: OkHttpClient,
): List<Result<Unit>> {
    return coroutineScope {
        originsToWarm.map { origin ->
            async { prewarmOrigin(origin = origin, now = now, warmClient = warmClient) }
        }.awaitAll()
    }
}
