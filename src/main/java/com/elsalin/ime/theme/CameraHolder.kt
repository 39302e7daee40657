package com.elsalin.ime.theme

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size

/**
 * Camera state shared by the callbacks. The nullable fields stay null until the camera opens and
 * are null again after releaseAll.
 */
internal class CameraHolder {
    var imageReader: ImageReader? = null
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    var thread: HandlerThread? = null
    var bgHandler: Handler? = null
    var previewSize: Size = Size(1280, 720)
    var sensorOrientation: Int = 90
    var previewBuilder: CaptureRequest.Builder? = null

    // Re-issues the repeating preview request with the flash switched to torch or off.
    fun updateTorch(enable: Boolean) {
        // Does nothing before a session and builder exist, or after releaseAll.
        val session = captureSession ?: return
        val builder = previewBuilder ?: return
        val h = bgHandler ?: return
        runCatching {
            builder.set(
                CaptureRequest.FLASH_MODE,
                if (enable) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
            )
            session.setRepeatingRequest(builder.build(), null, h)
        }
    }

    fun releaseAll() {
        // Closes the session, device, reader and thread in that order. Each close is guarded, so
        // one failure never skips the rest, and a second call does nothing.
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        runCatching { imageReader?.close() }
        imageReader = null
        runCatching { thread?.quitSafely() }
        thread = null
        bgHandler = null
    }
}
