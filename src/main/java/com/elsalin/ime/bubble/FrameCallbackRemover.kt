/*
 * Handler that removes the frame callback whatever the cause, using the calling thread's
 * Choreographer.
 */
package com.elsalin.ime.bubble

import android.view.Choreographer

internal class FrameCallbackRemover(private val callback: Choreographer.FrameCallback) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Choreographer.getInstance().removeFrameCallback(callback)
    }
}
