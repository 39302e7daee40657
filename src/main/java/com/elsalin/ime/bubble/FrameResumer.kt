/*
 * Frame callback that resumes the waiting coroutine with Unit on the next frame, but only while it
 * is still active.
 */
package com.elsalin.ime.bubble

import android.view.Choreographer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FrameResumer(private val cont: CancellableContinuation<Unit>) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        if (cont.isActive) cont.resume(Unit)
    }
}
