/*
 * Turns a copy-feedback flag back off after a fixed pause.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopyFeedback(copyFeedback: MutableState<Boolean>) {
    // If the calling coroutine is cancelled during these 1800 ms, the flag stays true.
    delay(1800)
    copyFeedback.value = false
}
