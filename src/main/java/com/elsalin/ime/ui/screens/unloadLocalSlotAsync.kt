/*
 * Asks the local AI client to unload one slot, discarding any thrown exception.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.ime.TypeFreeApp

internal suspend fun unloadLocalSlotAsync(slot: LocalModelSlot) {
    runCatching { TypeFreeApp.instance.localAiClient.unloadSlot(slot) }
}
