/*
 * Builds a new model directory from one or two streams and then swaps it into place by renames.
 * The main .gguf and an optional LoRA .gguf are copied into a fresh staging directory. The old
 * target is moved aside as a backup before the staging directory is renamed onto the target. The
 * byte total and the main SHA-256 are written to the Ref holders, so the caller can read them even
 * if a later step fails. Any exception becomes a failed Result.
 */
package com.elsalin.ime.localai

import java.io.File
import java.io.IOException
import java.io.InputStream

import kotlin.jvm.internal.Ref

suspend fun LocalModelRegistry.copyModelResult(
    stagingDir: File,
    ggufStreamProvider: () -> InputStream,
    ggufSha256: Ref.ObjectRef<String?>,
    totalCopiedBytes: Ref.LongRef,
    loraStreamProvider: (() -> InputStream)?,
    backupDir: File,
    targetDir: File
): Result<Unit> = runCatching {
    if (stagingDir.exists()) {
        stagingDir.deleteRecursively()
    }
    // mkdirs returns false if the directory already exists, so isDirectory decides whether
    // creation really failed.
    if (!stagingDir.mkdirs() && !stagingDir.isDirectory) {
        throw IOException("无法创建模型导入暂存目录: ${stagingDir.absolutePath}")
    }
    val outFile = File(stagingDir, "model.gguf")
    
    val (mainBytes, mainSha256) = copyStreamAndSha256(ggufStreamProvider(), outFile)
    if (mainBytes <= 0L) {
        throw ModelIntegrityException("导入的主模型 .gguf 文件为空")
    }
    // These are set before the LoRA copy, so a LoRA failure leaves the caller with the main file's
    // totals only.
    ggufSha256.element = mainSha256
    totalCopiedBytes.element = mainBytes
    
    if (loraStreamProvider != null) {
        val outLoraFile = File(stagingDir, "lora.gguf")
        val (loraBytes, _) = copyStreamAndSha256(loraStreamProvider(), outLoraFile)
        if (loraBytes <= 0L) {
            throw ModelIntegrityException("导入的 LoRA .gguf 文件为空")
        }
        totalCopiedBytes.element += loraBytes
    }
    
    // Clearing any older backup first leaves the rename below a free destination.
    if (backupDir.exists()) {
        backupDir.deleteRecursively()
    }
    if (targetDir.exists()) {
        if (!targetDir.renameTo(backupDir)) {
            throw IOException("无法备份原模型目录: ${targetDir.absolutePath}")
        }
    }
    
    if (!stagingDir.renameTo(targetDir)) {
        // On a failed commit the old model is put back before the exception is thrown, and the
        // staging copy is left in place.
        if (backupDir.exists()) {
            backupDir.renameTo(targetDir)
        }
        throw IOException("无法原子提交导入的模型目录到 ${targetDir.absolutePath}")
    }
}
