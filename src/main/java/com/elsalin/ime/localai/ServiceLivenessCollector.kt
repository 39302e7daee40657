package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelRegistrySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ServiceLivenessCollector(
    private val registry: LocalModelRegistry,
) : FlowCollector<Boolean> {
    /**
     * Copies the snapshot, changing only localServiceAlive and keeping the other fields.
     */
    override suspend fun emit(value: Boolean) {
        registry.updateSnapshot { it: LocalModelRegistrySnapshot -> it.copy(localServiceAlive = value) }
    }
}
