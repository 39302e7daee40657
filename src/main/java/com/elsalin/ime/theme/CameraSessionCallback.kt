package com.elsalin.ime.theme

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import androidx.compose.runtime.State

internal class CameraSessionCallback(
    private val cameraHolder: CameraHolder,
    private val reqBuilder: CaptureRequest.Builder,
    private val bg: Handler,
    private val mainHandler: Handler,
    private val latestOnFallback: State<() -> Unit>,
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) {
        // Stored first so updateTorch and releaseAll can reach this session.
        cameraHolder.captureSession = session
        runCatching { session.setRepeatingRequest(reqBuilder.build(), null, bg) }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // Posted so the fallback runs on the main thread, not the camera handler.
        mainHandler.post { latestOnFallback.value() }
    }
}
