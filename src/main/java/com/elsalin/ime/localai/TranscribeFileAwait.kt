package com.elsalin.ime.localai

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待非流式 transcribeFile 结果。
 */
internal suspend fun awaitTranscribeFileResult(
    resultDeferred: CompletableDeferred<Result<String>>
): Result<String> = resultDeferred.await()
