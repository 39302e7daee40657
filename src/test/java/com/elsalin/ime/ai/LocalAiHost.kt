package com.elsalin.ime.ai

import android.content.ComponentName
import android.os.Looper
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.localai.LocalAiInferenceService
import com.elsalin.ime.localai.LocalInferenceEngineBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test host for the :local_ai service: engines registered as on a device, the service bound in-process. */
internal object LocalAiHost {
    fun bindInProcess() {
        val app = TypeFreeApp.instance
        // The bootstrap skips engines on a non-device runtime; drive it as on a device.
        LocalInferenceEngineBootstrap.initializeInternal(app, isAndroidRuntime = true)
        val binder = Robolectric.setupService(LocalAiInferenceService::class.java).onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocalAiInferenceService::class.java), binder)
    }

    /** Runs [block] on an IO thread while the main looper delivers the service connection. */
    fun <T> onIo(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val deadline = System.currentTimeMillis() + 60_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { job.await() }
    }
}
