package com.elsalin.ime.localai

/**
 * A function object that opens a fresh pipe through the companion on each invoke.
 */
private class LocalAiServiceClientPipeOpener1(private val companion: LocalAiServiceClient.Companion) :
    () -> LocalAiServiceClient.PipeHandle {

    override fun invoke(): LocalAiServiceClient.PipeHandle = companion.openAndroidPipe()
}
