/*
 * Holds one update-check result and derives a download link and a highlight summary from it.
 */
package com.elsalin.ime.network

/**
 * 更新信息聚合。
 */
data class UpdateCheckInfo(
    val currentVersion: String,
    val latestTag: String,
    val latestVersion: String,
    val releaseName: String,
    val releaseNotes: String,
    val htmlUrl: String,
    val apkDownloadUrl: String?,
    val publishedAt: String,
    val hasUpdate: Boolean,
    val requiresPrivateDictWarning: Boolean
) {
    /**
     * Uses htmlUrl when no APK download URL was found.
     */
    val preferredDownloadUrl: String
        get() = apkDownloadUrl ?: htmlUrl

    /**
     * Recomputed by AppUpdateChecker on every read, not cached.
     */
    val keyHighlightSummary: String
        get() = AppUpdateChecker.extractKeyHighlightSummary(releaseNotes, releaseName)
}
