package com.elsalin.ime.localai

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the deferred gets a service or the caller is cancelled.
 */
private suspend fun awaitLocalAiService(deferred: CompletableDeferred<ILocalAiService>): ILocalAiService {
    return deferred.await()
}

private suspend fun awaitGenerateResult(resultDeferred: CompletableDeferred<Result<LocalSlmRuntimeResult>>): Result<LocalSlmRuntimeResult> {
    return resultDeferred.await()
}
