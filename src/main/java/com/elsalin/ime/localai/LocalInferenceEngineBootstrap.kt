/*
 * Registers real inference engines in LocalInferenceEngineRegistry once per process by probing the
 * classpath at runtime. On an Android device runtime, if the Sherpa recognizer class is found, an
 * ASR factory is registered. If the baseline SLM engine class is found, an SLM factory and one
 * download source are registered. The Pro registrar is then invoked reflectively with the Context
 * whenever its class can be loaded. Two volatile flags record what was loaded; otherwise the
 * registry keeps its mock and no-op defaults.
 */
package com.elsalin.ime.localai

import android.content.Context
import android.os.Build
import com.elsalin.pro.localai.LlamaCppLocalSlmEngine
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本地推理引擎引导入口。
 *
 * 开源构建缺少 Sherpa 或 Pro 模块时保持 Mock；仅当对应运行时可见时注册真实引擎和扩展能力。
 */
object LocalInferenceEngineBootstrap {
    /**
     * Only the presence of this class is checked; it is never instantiated here.
     */
    const val SHERPA_CLASS_NAME = "com.k2fsa.sherpa.onnx.OfflineRecognizer"
    const val PRO_REGISTRAR_CLASS_NAME = "com.elsalin.pro.localai.ProLocalAiRegistrar"
    /**
     * Guards initialize so that repeated or concurrent calls run the probes once; resetForTesting
     * clears it.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Volatile so that threads other than the initializing one read the latest value.
     */
    @Volatile
    var isSherpaAsrRegistered: Boolean = false
        private set

    @Volatile
    var isProRegistrarLoaded: Boolean = false
        private set

    fun initialize(context: Context) {
        // compareAndSet lets exactly one caller through, and later callers return at once even
        // while the first is still probing.
        if (!initialized.compareAndSet(false, true)) return
        initializeInternal(
            context = context,
            isAndroidRuntime = isAndroidDeviceRuntime(),
            sherpaClassName = SHERPA_CLASS_NAME,
            proRegistrarClassName = PRO_REGISTRAR_CLASS_NAME
        )
    }

    /**
     * Parameters are injectable so tests can pass a runtime flag, other class names or another
     * class loader. A null context is passed on unchanged to the Pro registrar.
     */
    internal fun initializeInternal(
        context: Context?,
        isAndroidRuntime: Boolean,
        sherpaClassName: String = SHERPA_CLASS_NAME,
        proRegistrarClassName: String = PRO_REGISTRAR_CLASS_NAME,
        classLoader: ClassLoader = LocalInferenceEngineBootstrap::class.java.classLoader
            ?: Thread.currentThread().contextClassLoader
    ) {
        // Both conditions must hold, so on a plain JVM the Sherpa factory is never registered and
        // the flag is reset to false.
        if (isAndroidRuntime && isClassPresent(sherpaClassName, classLoader)) {
            LocalInferenceEngineRegistry.registerAsrFactory {
                SherpaOnnxLocalAsrEngine()
            }
            isSherpaAsrRegistered = true
            LocalAiLog.i("LocalInferenceEngineBootstrap registered SherpaOnnxLocalAsrEngine")
        } else {
            isSherpaAsrRegistered = false
        }

        // 按精确类名探测基线 SLM 引擎，与 Pro 注册器相互独立。
        if (isAndroidRuntime && isClassPresent("com.elsalin.pro.localai.LlamaCppLocalSlmEngine", classLoader)) {
            // Passing available = true makes isSlmEngineAvailable report true from now on.
            LocalInferenceEngineRegistry.registerSlmFactory(available = true) {
                LlamaCppLocalSlmEngine()
            }
            // Registers a base model with mirror URLs, byte size and SHA-256, plus an adapter with
            // its own size and hash, under a fixed model id.
            LocalInferenceEngineRegistry.registerSlmDownloadSource(
                "slm_core_0_8b",
                SlmDownloadSource(
                    baseUrl = "https://modelscope.cn/models/unsloth/Qwen3.5-0.8B-GGUF/resolve/master/Qwen3.5-0.8B-Q4_K_M.gguf",
                    baseMirrorUrls = listOf(
                        "https://hf-mirror.com/unsloth/Qwen3.5-0.8B-GGUF/resolve/main/Qwen3.5-0.8B-Q4_K_M.gguf",
                        "https://huggingface.co/unsloth/Qwen3.5-0.8B-GGUF/resolve/main/Qwen3.5-0.8B-Q4_K_M.gguf"
                    ),
                    baseSizeBytes = 532_517_120L,
                    baseExpectedSha256 = "bd258782e35f7f458f8aced1adc053e6e92e89bc735ba3be89d38a06121dc517",
                    loraUrl = "https://downloads.example/downloads/models/typefree_slm_0_8b_v3-lora.gguf",
                    loraSizeBytes = 12_793_440L,
                    loraExpectedSha256 = "d4af48a389b25057ad69830142e1275f6ce87aeba861b1560108085e8d94f0cf"
                )
            )
            LocalAiLog.i("LocalInferenceEngineBootstrap registered baseline 0.8B LlamaCppLocalSlmEngine")
        }

        // Runs regardless of the probes above. Because registry register calls overwrite, any
        // factory the Pro registrar registers replaces the ones set above.
        isProRegistrarLoaded = tryInvokeProRegistrar(context, proRegistrarClassName, classLoader)
    }

    internal fun isAndroidDeviceRuntime(): Boolean {
        // 仅在 Android 运行时返回 true；Robolectric 指纹视为非设备环境。
        val runtimeName = System.getProperty("java.runtime.name").orEmpty()
        val vmName = System.getProperty("java.vm.name").orEmpty()
        // Any single marker suffices, compared case-insensitively: Android in the runtime name, or
        // Dalvik or ART in the VM name.
        val matchesRuntime = runtimeName.contains("Android", ignoreCase = true) ||
            vmName.contains("Dalvik", ignoreCase = true) ||
            vmName.contains("ART", ignoreCase = true)
        if (!matchesRuntime) return false
        // If reading Build.FINGERPRINT throws, the runtime is still treated as a device.
        return try {
            !Build.FINGERPRINT.equals("robolectric", ignoreCase = true)
        } catch (_: Throwable) {
            true
        }
    }

    internal fun isClassPresent(className: String, classLoader: ClassLoader): Boolean {
        return try {
            // Passing false skips static initializers, so only loadability is tested; any
            // Throwable, linkage errors included, counts as absent.
            Class.forName(className, false, classLoader)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun tryInvokeProRegistrar(context: Context?, className: String, classLoader: ClassLoader): Boolean {
        return try {
            // Unlike isClassPresent, this initializes the class because its method is about to
            // run.
            val bootstrapClass = Class.forName(className, true, classLoader)
            val register = bootstrapClass.getMethod("register", Context::class.java)
            // For a Kotlin object, INSTANCE supplies the receiver; if that field is missing, null
            // is passed, which works only for a static register.
            val instance = runCatching { bootstrapClass.getField("INSTANCE").get(null) }.getOrNull()
            register.invoke(instance, context)
            LocalAiLog.i("LocalInferenceEngineBootstrap loaded Pro registrar: $className")
            true
        } catch (_: ClassNotFoundException) {
            false
        } catch (throwable: Throwable) {
            LocalAiLog.w("LocalInferenceEngineBootstrap failed to invoke $className.register(Context)", throwable)
            false
        }
    }

    /** 单测进程内重置引导状态；生产路径不应调用。 */
    internal fun resetForTesting() {
        // Registry factories and download sources are left as they are; resetDefaults restores
        // those.
        initialized.set(false)
        isSherpaAsrRegistered = false
        isProRegistrarLoaded = false
    }
}
