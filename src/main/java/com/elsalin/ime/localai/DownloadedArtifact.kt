package com.elsalin.ime.localai

/** 다운로드 결과. */
data class DownloadedArtifact(
    val bytesWritten: Long,
    val reportedTotalBytes: Long,
    val computedSha256: String = "",
)
