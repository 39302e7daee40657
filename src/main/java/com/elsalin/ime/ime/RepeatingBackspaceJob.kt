package com.elsalin.ime.ime

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.repeatingBackspaceJob(
    currentOnBackspace: State<() -> Unit>,
) {
  // Wait for the initial hold delay, then repeat until the job is cancelled.
  delay(380)
  // Reads the State on every tick so the latest callback runs; 55 ms gives about 18 deletions per
  // second.
  while (isActive) {
    currentOnBackspace.value()
    delay(55)
  }
}
