/*
 * Posts an anonymous download event and returns whether the response status was successful. A
 * blank id, or any exception thrown inside, yields false.
 */
package com.elsalin.ime.bazaar

import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun reportAnonymousDownloadResult(
    itemId: String,
    deviceHash: String,
    kind: String
): Boolean {
    val normalizedId = itemId.trim().lowercase()
    if (normalizedId.isEmpty()) return false
    return runCatching {
        // The device hash is SHA-256 hashed with a fixed prefix and cut to its first 32 hex
        // characters, so only the derived token goes into the body, not the raw hash.
        val token = ThemeGitBazaarClient.sha256Hex("tf_bazaar_v1:$deviceHash").take(32)
        val body = JsonObject().apply {
            addProperty("itemId", normalizedId)
            addProperty("kind", kind)
            addProperty("anonToken", token)
        }
        val request = Request.Builder()
            .url("https://typefree.example/api/v1/bazaar/download")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        ThemeGitBazaarClient.defaultHttpClient.newCall(request).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
