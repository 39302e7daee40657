/*
 * Runs one model probe through engine.probeModelLatency while holding a semaphore permit, so no
 * more probes run at once than the semaphore has permits.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.ThinkingMode
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 单个模型的探测：在信号量内执行，完成后回调结果并释放锁。
 */
internal class ProbeModelAndReport(
    private val engine: AiPipelineEngine,
    private val semaphore: Semaphore,
    private val slot: ModelCapabilitySlot,
    private val baseUrl: String,
    private val apiKey: String,
    private val modelId: String,
    private val protocol: MultimodalProtocol,
    private val thinkingMode: ThinkingMode,
    private val onEachResult: (ModelProbeResult) -> Unit,
) {
    suspend operator fun invoke(): ModelProbeResult {
        semaphore.withPermit {
            val result = engine.probeModelLatency(slot, baseUrl, apiKey, modelId, protocol, thinkingMode)
            // The callback runs before the permit is released, so callback work also counts
            // against the concurrency limit; withPermit releases the permit even when the probe or
            // the callback throws.
            onEachResult(result)
            return result
        }
    }
}
