package com.elsalin.ime.home

import androidx.compose.ui.semantics.getOrNull
import com.elsalin.ime.audio.WavAudioRecorder
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Test speech for the microphone: espeak-ng says [text], sox makes it 16 kHz mono 16-bit. */
fun speechWav(text: String, dir: File): File {
    val raw = File(dir, "speech-raw.wav")
    val wav = File(dir, "speech-16k.wav")
    fun run(vararg cmd: String) = check(ProcessBuilder(*cmd).redirectErrorStream(true).start().waitFor() == 0) { cmd.joinToString(" ") }
    run("espeak-ng", "-w", raw.path, text)
    run("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path)
    return wav
}

/**
 * Feeds a WAV's samples to AudioRecord.read at real-time pace (after [leadMs] of silence), then
 * silence. [done] turns true once the whole speech was read.
 */
class WavMicSource(wav: File, leadMs: Int = 300) : ShadowAudioRecord.AudioRecordSource {
    private val samples: ShortArray = WavAudioRecorder.extractPcmFromWav(wav).let { pcm ->
        val data = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShortArray(16 * leadMs + data.remaining()).also { data.get(it, 16 * leadMs, data.remaining()) }
    }
    private var pos = 0
    @Volatile var done = false

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInShorts / 16L)
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos < samples.size) samples[pos++] else 0
        if (pos >= samples.size) done = true
        return sizeInShorts
    }
}

/** Scrolls the Home list so that item [index] (5 = the history header) comes to the top. */
fun scrollHomeTo(root: android.view.View, index: Int) {
    val list = com.elsalin.ime.testing.ComposeTree.nodes(root).first {
        it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.ScrollToIndex) != null
    }
    list.config[androidx.compose.ui.semantics.SemanticsActions.ScrollToIndex].action?.invoke(index)
    com.elsalin.ime.testing.ComposeTree.idle()
}
