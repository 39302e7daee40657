package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelDescriptor
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Downloader that mimics the lifecycle of a model download without touching the network,
 * so error handling, resume bookkeeping, and integrity verification can be exercised
 * locally.
 *
 * The bytes it produces are deterministic for a given [LocalModelDescriptor].
 */
class SimulatedLocalModelDownloader(
    private val steps: Int = 5,
    private val stepDelayMs: Long = 20L,
    private val payloadSizeBytes: Int = 4096,
) : LocalModelDownloader {

    override suspend fun downloadToPartFile(
        descriptor: LocalModelDescriptor,
        partFile: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): Result<DownloadedArtifact> = withContext(Dispatchers.IO) {
        runCatching {
            partFile.parentFile?.mkdirs()
            // Progress totals are never below the payload size, even for zero or negative
            // descriptor sizes.
            val total = descriptor.sizeBytes.coerceAtLeast(payloadSizeBytes.toLong())
            val totalSteps = steps.coerceAtLeast(1)
            FileOutputStream(partFile).use { stream ->
                var written = 0
                val payload = "TYPEFREE_MOCK_MODEL:${descriptor.id}:v${descriptor.minEngineVersion}\n"
                    .toByteArray(Charsets.UTF_8)
                    .let { header ->
                        // Prepend header, then fill to reach payloadSizeBytes.
                        val safePayloadSize = payloadSizeBytes.coerceAtLeast(header.size)
                        ByteArray(safePayloadSize).also { buffer ->
                            header.copyInto(buffer, 0, 0, header.size)
                            for (i in header.size until buffer.size) {
                                buffer[i] = ((i * 31 + descriptor.id.hashCode()) and 0xff).toByte()
                            }
                        }
                    }

                for (step in 1..totalSteps) {
                    // The last step targets the whole payload so integer-division remainders are
                    // still written: 4096 bytes over 5 steps gives 819, 1638, 2457, 3276, then
                    // 4096.
                    val chunkTarget = if (step == totalSteps) payload.size else (payload.size * step) / totalSteps
                    // With more steps than payload bytes, a step's target can equal what is
                    // already written, so empty writes are skipped.
                    if (chunkTarget > written) {
                        stream.write(payload, written, chunkTarget - written)
                        written = chunkTarget
                    }
                    // We use the full total bytes for the progress callback so the caller
                    // sees a consistent percentage even if the on-disk payload is bounded by
                    // [payloadSizeBytes].
                    val progressBytes = if (step == totalSteps) total else (total * step) / totalSteps
                    onProgress(progressBytes, total)
                    // No delay follows the final step.
                    if (stepDelayMs > 0L && step < totalSteps) {
                        delay(stepDelayMs)
                    }
                }
                stream.flush()
            }
            // The on-disk length is the payload size, which is smaller than expectedSizeBytes
            // whenever descriptor.sizeBytes exceeds it.
            DownloadedArtifact(
                bytesWritten = partFile.length(),
                reportedTotalBytes = total,
            )
        }
    }
}
