/*
 * Commits a downloaded model: unless the downloader already staged it, the part file becomes
 * model.bin in a fresh staging directory, then any old target is deleted and staging is renamed
 * onto it, with exceptions returned as a failed Result.
 */
package com.elsalin.ime.localai

import java.io.File
import java.io.IOException

/**
 * 将已下载的临时文件提交到目标模型目录。
 * - stagedByDownloader=true：downloader 已 rename 进 staging
 * - stagedByDownloader=false：在此完成 staging + rename
 */
fun committedStageOk(
  stagedByDownloader: Boolean,
  stagingDir: File,
  partFile: File,
  targetDir: File,
): Result<Unit> {
  return runCatching {
    if (!stagedByDownloader) {
      if (stagingDir.exists()) {
        stagingDir.deleteRecursively()
      }
      stagingDir.mkdirs()
      val staged = File(stagingDir, "model.bin")
      // When rename fails, the part file is copied with overwrite, then deleted.
      if (!partFile.renameTo(staged)) {
        partFile.copyTo(staged, overwrite = true)
        partFile.delete()
      }
    }
    if (targetDir.exists()) {
      targetDir.deleteRecursively()
    }
    if (!stagingDir.renameTo(targetDir)) {
      throw IOException("无法原子提交模型目录到 ${targetDir.absolutePath}")
    }
  }
}
