package com.elsalin.ime.localai

/**
 * A function object whose every invoke asks the companion's openAndroidPipe for a new pipe.
 */
private class LocalAiServiceClientPipeOpener2(private val companion: LocalAiServiceClient.Companion) :
    () -> LocalAiServiceClient.PipeHandle {

    override fun invoke(): LocalAiServiceClient.PipeHandle = companion.openAndroidPipe()
}
