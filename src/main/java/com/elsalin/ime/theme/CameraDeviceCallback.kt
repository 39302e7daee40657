package com.elsalin.ime.theme

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import androidx.compose.runtime.State

internal class CameraDeviceCallback(
    private val cameraHolder: CameraHolder,
    private val surfaceTexture: SurfaceTexture,
    private val reader: ImageReader,
    private val bg: Handler,
    private val mainHandler: Handler,
    private val latestOnFallback: State<() -> Unit>,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        // Stored before setup so releaseAll can close the device even if the steps below throw.
        cameraHolder.cameraDevice = camera
        runCatching {
            val surface = Surface(surfaceTexture)
            // Both the view surface and the reader surface are targets. Each must also be listed
            // in createCaptureSession.
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                addTarget(reader.surface)
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                )
                set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON,
                )
            }
            // Kept so updateTorch can reissue this request with a flash mode.
            cameraHolder.previewBuilder = builder
            camera.createCaptureSession(
                listOf(surface, reader.surface),
                CameraSessionCallback(
                    cameraHolder = cameraHolder,
                    reqBuilder = builder,
                    bg = bg,
                    mainHandler = mainHandler,
                    latestOnFallback = latestOnFallback,
                ),
                bg,
            )
        }.onFailure {
            // Any setup exception falls back on the main thread.
            mainHandler.post { latestOnFallback.value() }
        }
    }

    override fun onDisconnected(camera: CameraDevice) {
        // Only closes the device. No fallback is posted, and cameraHolder still holds this device
        // until releaseAll.
        runCatching { camera.close() }
    }

    override fun onError(camera: CameraDevice, error: Int) {
        runCatching { camera.close() }
        mainHandler.post { latestOnFallback.value() }
    }
}
