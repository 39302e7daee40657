/*
 * Stamps the shared long holder with the current wall-clock milliseconds whenever an amplitude
 * frame is judged not silent.
 */
package com.elsalin.ime.ime

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class AmplitudeVoiceActivityCollector(
    private val lastVoiceActivityAtMs: Ref.LongRef
) : FlowCollector<List<Float>> {
    override suspend fun emit(value: List<Float>) {
        if (!VoiceController.isSilentAmplitudeFrame(value)) {
            // Silent frames leave the previous timestamp untouched.
            lastVoiceActivityAtMs.element = System.currentTimeMillis()
        }
    }
}
