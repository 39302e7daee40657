/*
 * Exposes the model-hosting service's liveness as a StateFlow, plus suspending calls to unload
 * slots and probe a model directory.
 */
package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelSlot
import kotlinx.coroutines.flow.StateFlow

interface LocalModelRuntimeBridge {
    val isServiceAlive: StateFlow<Boolean>
    suspend fun unloadSlot(slot: LocalModelSlot)
    suspend fun unloadAll()
    suspend fun probeModel(slot: LocalModelSlot, modelId: String, dirPath: String): Result<Unit>
}
