/*
 * Sets up the local AI process once. The first call to init turns on payload redaction,
 * initializes the inference engine bootstrap, records the process name and logs the protocol
 * version and engine state. Later calls return at once. resetForTesting clears both the flag and
 * the name, so the next init runs in full again.
 */
package com.elsalin.ime.localai

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本地 AI 进程的轻量初始化：开启日志脱敏、初始化推理引擎引导、
 * 记录 [initializedProcessName] 并输出包含协议版本与引擎状态的日志。
 *
 * @see com.elsalin.ime.localai.LOCAL_AI_PROTOCOL_VERSION
 */
object LocalAiProcessInit {

    /**
     * 进程名（解析不到时为 `:local_ai`）；`init()` 之前为 null。
     */
    @Volatile
    var initializedProcessName: String? = null
        private set

    private val initialized = AtomicBoolean(false)

    fun isInitialized(): Boolean = initialized.get()

    /**
     * 初始化入口；幂等，重复调用只有第一次生效。
     */
    fun init(context: Context) {
        // The flag flips before any setup runs, so a concurrent second caller returns at once
        // rather than waiting for the first call to finish.
        if (!initialized.compareAndSet(false, true)) return

        // Forces redaction on, overriding any earlier setting of the flag.
        LocalAiLog.redactPayloads = true

        LocalInferenceEngineBootstrap.initialize(context)

        // If the name cannot be resolved, ":local_ai" is recorded instead.
        val processName = ProcessUtil.resolveProcessName(context) ?: ":local_ai"
        initializedProcessName = processName
        LocalAiLog.i(
            "Initialized lightweight local AI process: process=$processName, " +
                "protocolV=${com.elsalin.ime.localai.LOCAL_AI_PROTOCOL_VERSION}, " +
                "sherpaAsr=${LocalInferenceEngineBootstrap.isSherpaAsrRegistered}, " +
                "slmAvailable=${LocalInferenceEngineRegistry.isSlmEngineAvailable}"
        )
    }

    /**
     * 测试辅助：清空初始化状态以便隔离测试。
     */
    internal fun resetForTesting() {
        initialized.set(false)
        initializedProcessName = null
    }
}
