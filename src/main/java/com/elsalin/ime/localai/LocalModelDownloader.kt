package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelDescriptor
import java.io.File

/**
 * 本地模型下载器统一接口。
 */
interface LocalModelDownloader {

    /**
     * 将模型下载到临时 part 文件并返回可核验的产物信息。
     *
     * part 文件路径由调用方负责生成与隔离。
     */
    suspend fun downloadToPartFile(
        descriptor: LocalModelDescriptor,
        partFile: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Result<DownloadedArtifact>

    /**
     * 把已校验的 part 文件提升为 staging 目录。
     *
     * 默认实现返回 `false`。
     */
    suspend fun stageVerifiedPartFile(
        descriptor: LocalModelDescriptor,
        partFile: File,
        stagingDir: File,
        sharedCacheDir: File
    ): Result<Boolean> = Result.success(false)
}
