package com.elsalin.ime.localai

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound reference as the other opener; every invoke returns a new PipeHandle.
 */
private class LocalAiServiceClientPipeOpener2(private val companion: LocalAiServiceClient.Companion) :
    FunctionReferenceImpl(0, companion, LocalAiServiceClient.Companion::class.java, "openAndroidPipe", "openAndroidPipe\$app_cnDirectRelease()Lcom/elsalin/ime/localai/LocalAiServiceClient\$PipeHandle;", 0),
    () -> LocalAiServiceClient.PipeHandle {

    override fun invoke(): LocalAiServiceClient.PipeHandle = companion.openAndroidPipe()
}
