/*
 * Runs the local AI process's bound service. onCreate builds a LocalAiRuntimeController, onBind
 * returns a Stub that checks the incoming AIDL arguments and forwards valid calls to that
 * controller, and onDestroy shuts the controller down. A bad request that comes with a callback is
 * answered through onError with ERR_INVALID_INPUT and the controller's current generation, and
 * never reaches the controller. The binder is built when the service object is constructed, but
 * every stub method reads controller, so each one relies on onCreate having run first.
 */
package com.elsalin.ime.localai

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor

/**
 * 本地 AI 推理进程里的 Binder 服务：校验入参后把请求转发给 [LocalAiRuntimeController]。
 */
class LocalAiInferenceService : Service() {

    /**
     * Assigned only in onCreate, so onDestroy checks isInitialized before using it.
     */
    private lateinit var controller: LocalAiRuntimeController

    override fun onCreate() {
        super.onCreate()
        controller = LocalAiRuntimeController()
        LocalAiLog.i("LocalAiInferenceService created in process=${ProcessUtil.resolveProcessName(this)}")
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        LocalAiLog.i("LocalAiInferenceService destroying")
        // Guards against onDestroy running before controller was assigned, which would otherwise
        // throw UninitializedPropertyAccessException.
        if (::controller.isInitialized) {
            controller.shutdown()
        }
        super.onDestroy()
    }

    private val binder = object : ILocalAiService.Stub() {
        override fun protocolVersion(): Int = controller.protocolVersion()

        override fun openAsrSession(
            sid: Long,
            pcmPipe: ParcelFileDescriptor?,
            params: com.elsalin.ime.localai.AsrParams?,
            cb: IAsrCallback?
        ) {
            // With no callback the error cannot be reported, so the pipe is closed anyway and the
            // request is dropped without a reply.
            if (cb == null) {
                runCatching { pcmPipe?.close() }
                return
            }
            if (pcmPipe == null || params == null) {
                runCatching { pcmPipe?.close() }
                // runCatching keeps a failing client callback, such as a RemoteException from a
                // dead client, from throwing back into this binder call.
                runCatching {
                    cb.onError(sid, ERR_INVALID_INPUT, "Missing pcmPipe or AsrParams", controller.getCurrentGeneration())
                }
                return
            }
            // After this point the controller owns the descriptor, and closing the stream also
            // closes the pipe.
            val input = ParcelFileDescriptor.AutoCloseInputStream(pcmPipe)
            controller.openAsrSession(sid, input, params, cb)
        }

        override fun transcribeFile(
            rid: Long,
            wavPath: String?,
            params: com.elsalin.ime.localai.AsrParams?,
            cb: IAsrCallback?
        ) {
            // Unlike openAsrSession there is no descriptor to release here, so a missing callback
            // just returns.
            if (cb == null) return
            if (wavPath.isNullOrBlank() || params == null) {
                runCatching {
                    cb.onError(rid, ERR_INVALID_INPUT, "Missing wavPath or AsrParams", controller.getCurrentGeneration())
                }
                return
            }
            controller.transcribeFile(rid, wavPath, params, cb)
        }

        override fun generate(rid: Long, req: com.elsalin.ime.localai.GenRequest?, cb: ITokenCallback?) {
            if (cb == null) return
            if (req == null) {
                runCatching { cb.onError(rid, ERR_INVALID_INPUT, "Missing GenRequest", controller.getCurrentGeneration()) }
                return
            }
            controller.generate(rid, req, cb)
        }

        override fun cancel(rid: Long) {
            controller.cancel(rid)
        }

        override fun prewarmSlot(slot: Int, modelId: String?, modelDirPath: String?) {
            // Invalid prewarm arguments are ignored silently because there is no callback to
            // report them to.
            if (modelId.isNullOrBlank() || modelDirPath.isNullOrBlank()) return
            controller.prewarmSlot(slot, modelId, modelDirPath)
        }

        override fun unloadSlot(slot: Int) {
            controller.unloadSlot(slot)
        }

        override fun unloadAll() {
            controller.unloadAll()
        }

        override fun probeModel(slot: Int, modelId: String?, modelDirPath: String?): String {
            if (modelId.isNullOrBlank() || modelDirPath.isNullOrBlank()) {
                // Probe failures come back as a readable message string rather than an error code.
                return "探活参数无效：modelId 或目录路径为空"
            }
            return controller.probeModel(slot, modelId, modelDirPath)
        }

        override fun getRuntimeMetrics(): com.elsalin.ime.localai.RuntimeMetrics {
            return controller.getRuntimeMetrics()
        }
    }
}
