package com.elsalin.ime.theme

import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases the camera when the effect leaves the composition.
 */
internal class CameraHolderDisposable(
    private val cameraHolder: CameraHolder,
) : DisposableEffectResult {
    override fun dispose() {
        cameraHolder.releaseAll()
    }
}
