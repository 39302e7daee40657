/*
 * Holds process-wide engine factories and SLM download sources. The defaults are a mock ASR
 * engine, a no-op SLM engine and availability set to false. Each register call overwrites the
 * previous value, so the last registration wins, and the create methods call the current factory
 * every time.
 */
package com.elsalin.ime.localai

import java.util.concurrent.ConcurrentHashMap

object LocalInferenceEngineRegistry {

    /**
     * Written only by registerSlmFactory and resetDefaults, together with the SLM factory.
     */
    @Volatile
    private var slmAvailableFlag: Boolean = false

    @Volatile
    private var asrFactory: () -> LocalAsrEngine = { MockLocalAsrEngine() }

    @Volatile
    private var slmFactory: () -> LocalSlmEngine = { NoOpLocalSlmEngine }

    /**
     * A concurrent map lets registration and lookups run on different threads without extra
     * locking.
     */
    private val slmDownloadSources = ConcurrentHashMap<String, SlmDownloadSource>()

    val isSlmEngineAvailable: Boolean
        get() = slmAvailableFlag

    fun registerAsrFactory(factory: () -> LocalAsrEngine) {
        asrFactory = factory
    }

    fun registerSlmFactory(available: Boolean, factory: () -> LocalSlmEngine) {
        slmAvailableFlag = available
        slmFactory = factory
    }

    fun registerSlmDownloadSource(modelId: String, source: SlmDownloadSource) {
        // Blank ids or base URLs are ignored without error, and a repeated id replaces the earlier
        // source.
        if (modelId.isNotBlank() && source.baseUrl.isNotBlank()) {
            slmDownloadSources[modelId] = source
        }
    }

    fun getSlmDownloadSource(modelId: String): SlmDownloadSource? = slmDownloadSources[modelId]

    fun hasDownloadableSlmSource(modelId: String): Boolean = slmDownloadSources.containsKey(modelId)

    /**
     * The factory is invoked on every call, so whether instances are shared depends on the
     * factory; the default SLM factory returns the same NoOpLocalSlmEngine object each time.
     */
    fun createAsrEngine(): LocalAsrEngine = asrFactory()

    fun createSlmEngine(): LocalSlmEngine = slmFactory()

    /** 恢复默认工厂并清空下载源。 */
    fun resetDefaults() {
        asrFactory = { MockLocalAsrEngine() }
        slmFactory = { NoOpLocalSlmEngine }
        slmAvailableFlag = false
        slmDownloadSources.clear()
    }
}
