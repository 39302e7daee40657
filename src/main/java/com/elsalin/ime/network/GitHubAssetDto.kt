/*
 * Gson model of a GitHub release asset holding its nullable name and browser download URL.
 */
package com.elsalin.ime.network

import com.google.gson.annotations.SerializedName

internal data class GitHubAssetDto(
    @SerializedName("name") val name: String? = null,
    @SerializedName("browser_download_url") val browserDownloadUrl: String? = null,
)
