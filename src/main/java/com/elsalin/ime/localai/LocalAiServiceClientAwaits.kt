/*
 * Suspends until the given deferred completes and returns its value. If it completed
 * exceptionally, await rethrows.
 */
package com.elsalin.ime.localai

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitLocalAiService(deferred: CompletableDeferred<ILocalAiService>): ILocalAiService {
    return deferred.await()
}

/**
 * A failure can arrive either as a Result.failure value or as an exception thrown from await.
 */
internal suspend fun awaitGenerateResult(resultDeferred: CompletableDeferred<Result<LocalSlmRuntimeResult>>): Result<LocalSlmRuntimeResult> {
    return resultDeferred.await()
}
