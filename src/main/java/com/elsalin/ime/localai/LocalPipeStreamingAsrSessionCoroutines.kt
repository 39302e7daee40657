package com.elsalin.ime.localai

// Body of the coroutine launched when the session starts: drives the pipe writer.
internal suspend fun LocalAiServiceClient.LocalPipeStreamingAsrSession.runPipeWriterLoopBody() {
    runPipeWriterLoop()
}

// Body used by finishAndAwaitFinal to wait for the final transcription result.
internal suspend fun LocalAiServiceClient.LocalPipeStreamingAsrSession.awaitFinalResult(): Result<String> {
    // Suspends until finalDeferred completes, or until the caller is cancelled.
    return finalDeferred.await()
}
