/*
 * Loads the JNI library at most once and exposes the native calls, most of which take the handle
 * returned by nativeLoadModel. ensureLoaded must succeed before any external function is called. A
 * failed load is kept for lastLoadError and is tried again on the next ensureLoaded call.
 */
package com.elsalin.pro.localai

/**
 * JNI bridge to `libtypefree_slm_jni.so`.
 */
object LlamaNativeBridge {

    @Volatile
    private var libraryLoaded = false

    @Volatile
    private var loadError: Throwable? = null

    /**
     * Double-checked locking: the volatile flag gives a lock-free fast path, and the second check
     * inside synchronized stops two threads from both calling loadLibrary.
     */
    fun ensureLoaded(): Result<Unit> {
        if (libraryLoaded) return Result.success(Unit)
        synchronized(this) {
            if (libraryLoaded) return Result.success(Unit)
            val r = runCatching { System.loadLibrary("typefree_slm_jni") }
            r.onSuccess {
                libraryLoaded = true
                loadError = null
            }
            r.onFailure { loadError = it }
            return r.map { }
        }
    }

    fun isLibraryLoaded(): Boolean = libraryLoaded

    fun lastLoadError(): Throwable? = loadError

    @JvmStatic external fun nativeInitBackend()
    @JvmStatic external fun nativeFreeBackend()

    @JvmStatic
    external fun nativeLoadModel(
        modelPath: String,
        loraPath: String?,
        nCtx: Int,
        nThreads: Int,
        useMmap: Boolean
    ): Long

    @JvmStatic external fun nativeUnloadModel(handle: Long)

    @JvmStatic external fun nativeClearKvCache(handle: Long)

    @JvmStatic
    external fun nativeGenerate(
        handle: Long,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        temperature: Float,
        allowPrefixCache: Boolean,
        callback: TokenCallback
    ): GenerateStats

    @JvmStatic external fun nativeAbort(handle: Long)
}
