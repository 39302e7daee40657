package com.elsalin.ime.ime.panels

import androidx.compose.runtime.State
import com.elsalin.ime.ime.VoicePhase

/**
 * Reading value here still registers the read in the caller's snapshot scope, so callers recompose
 * on changes.
 */
private fun readRadarProgress(state: State<Float>): Float = state.value

private fun readPhase(state: State<VoicePhase>): VoicePhase = state.value

private fun readFirstCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun readSecondCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun readThirdCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun readBarProgress(state: State<Float>): Float = state.value
