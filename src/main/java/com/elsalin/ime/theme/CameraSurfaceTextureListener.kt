package com.elsalin.ime.theme

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Connects the TextureView lifecycle to the camera. The session starts once a surface exists, and
 * everything in cameraHolder is released when the surface is destroyed.
 */
internal class CameraSurfaceTextureListener(
    private val textureView: TextureView,
    private val cameraHolder: CameraHolder,
    private val context: Context,
    private val mainHandler: Handler,
    private val latestOnFallback: State<() -> Unit>,
    private val delivered: AtomicBoolean,
    private val latestOnDecoded: State<(ThemeJsonCodec.DecodedThemeOrLayout) -> Unit>,
    private val hintMessage: MutableState<String?>,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int,
    ) = startCameraSession(
        cameraHolder = cameraHolder,
        context = context,
        mainHandler = mainHandler,
        latestOnFallback = latestOnFallback,
        delivered = delivered,
        latestOnDecoded = latestOnDecoded,
        hintMessage = hintMessage,
        textureView = textureView,
        surfaceTexture = surfaceTexture,
        viewW = width,
        viewH = height,
    )

    /**
     * Only the preview transform is recomputed on resize. The open session and previewSize stay as
     * they are.
     */
    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int,
    ) = applyCenterCropTransform(cameraHolder, textureView, width, height)

    // Returning true lets the TextureView release the surface texture itself.
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Stops the session, device, reader and thread before the view releases this surface.
        cameraHolder.releaseAll()
        return true
    }

    /**
     * Frame updates need no handling here.
     */
    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
}
