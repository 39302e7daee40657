/*
 * Holds one end of a pipe as a LocalAiServiceClient.PipeHandle: the read-side descriptor and the
 * write-side stream.
 */
package com.elsalin.ime.localai

import android.os.ParcelFileDescriptor
import java.io.OutputStream

internal class AndroidPipeHandle(
    private val readFd: ParcelFileDescriptor,
    private val out: ParcelFileDescriptor.AutoCloseOutputStream,
) : LocalAiServiceClient.PipeHandle {
    override val readPfd: ParcelFileDescriptor = readFd
    override val writeStream: OutputStream = out

    /**
     * Any Throwable from close is swallowed here and in closeWriteEnd, so a failed close never
     * reaches the caller.
     */
    override fun closeLocalReadEnd() {
        try {
            readFd.close()
        } catch (_: Throwable) {
        }
    }

    override fun closeWriteEnd() {
        try {
            out.close()
        } catch (_: Throwable) {
        }
    }
}
