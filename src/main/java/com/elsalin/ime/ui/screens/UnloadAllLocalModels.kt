/*
 * Suspending wrapper over the app-wide local AI client's unloadAll call; returns nothing.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.TypeFreeApp

internal suspend fun unloadAllLocalModels() {
    // 释放所有本地模型，失败时忽略。
    runCatching { TypeFreeApp.instance.localAiClient.unloadAll() }
}
