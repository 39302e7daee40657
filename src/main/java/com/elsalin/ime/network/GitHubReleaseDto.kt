/*
 * Gson model of a GitHub release response; every field is nullable with a null default, so a
 * missing JSON key leaves that field null.
 */
package com.elsalin.ime.network

import com.google.gson.annotations.SerializedName

internal data class GitHubReleaseDto(
    @SerializedName("tag_name") val tagName: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("body") val body: String? = null,
    @SerializedName("html_url") val htmlUrl: String? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
    @SerializedName("assets") val assets: List<GitHubAssetDto?>? = null,
)
