package com.elsalin.ime.voice

import android.Manifest
import android.app.Application
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.testing.KeyboardHarness
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Points speech-to-text and the LLM at the ai-provider stand-in (a local base needs no key). */
fun KeyboardHarness.useStandIn(baseUrl: String, transform: (AppSettings) -> AppSettings = { it }): KeyboardHarness = settings {
    transform(
        it.copy(
            sttConfig = SttConfig(presetId = "custom", baseUrl = "$baseUrl/v1", model = "whisper-1", language = "en"),
            llmConfig = LlmConfig(presetId = "custom", baseUrl = "$baseUrl/v1", model = "chat-model"),
            appLanguage = "en",
        ),
    )
}

/** Holds the mic (RECORD_AUDIO granted) while [words] are spoken into it, then releases: returns once all was played. */
fun KeyboardHarness.speak(words: String, press: ImeUiAction, release: ImeUiAction?): KeyboardHarness {
    shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val mic = Mic(speech(words))
    ShadowAudioRecord.setSource(mic)
    act(press)
    waitUntil(60_000) { mic.done }
    if (release != null) act(release)
    return this
}

/** Plays the samples at 16 kHz in real time (AudioRecord.read blocks), then silence. */
class Mic(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    @Volatile private var pos = 0
    val done: Boolean get() = pos >= samples.size

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInShorts * 1000L / WavAudioRecorder.SAMPLE_RATE)
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos < samples.size) samples[pos++] else 0
        return sizeInShorts
    }
}

/** espeak-ng speech resampled by sox to 16 kHz mono, padded with 0.4 s of silence on both sides. */
fun speech(words: String): ShortArray {
    val raw = File.createTempFile("say", ".wav")
    val wav = File.createTempFile("say16k", ".wav")
    run("espeak-ng", "-w", raw.path, words)
    run("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path)
    val pcm = WavAudioRecorder.extractPcmFromWav(wav)
    raw.delete(); wav.delete()
    val pad = WavAudioRecorder.SAMPLE_RATE * 4 / 10
    val out = ShortArray(pad + pcm.size / 2 + pad)
    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, pad, pcm.size / 2)
    return out
}

private fun run(vararg cmd: String) {
    val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    p.inputStream.readBytes()
    check(p.waitFor() == 0) { "${cmd[0]} failed" }
}
