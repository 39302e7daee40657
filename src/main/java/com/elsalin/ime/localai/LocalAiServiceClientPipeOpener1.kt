package com.elsalin.ime.localai

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the companion's openAndroidPipe; each invoke opens a new pipe.
 */
private class LocalAiServiceClientPipeOpener1(private val companion: LocalAiServiceClient.Companion) :
    FunctionReferenceImpl(0, companion, LocalAiServiceClient.Companion::class.java, "openAndroidPipe", "openAndroidPipe\$app_cnDirectRelease()Lcom/elsalin/ime/localai/LocalAiServiceClient\$PipeHandle;", 0),
    () -> LocalAiServiceClient.PipeHandle {

    override fun invoke(): LocalAiServiceClient.PipeHandle = companion.openAndroidPipe()
}
