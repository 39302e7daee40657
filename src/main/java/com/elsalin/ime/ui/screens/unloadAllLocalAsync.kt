/*
 * Asks the local AI client to unload all models, ignoring failures.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.TypeFreeApp

internal suspend fun unloadAllLocalAsync() {
    runCatching { TypeFreeApp.instance.localAiClient.unloadAll() }
}
