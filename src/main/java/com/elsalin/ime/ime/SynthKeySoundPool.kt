/*
 * Builds each synthesized sound pack on first use and plays its key sounds through one shared
 * SoundPool. warmPackAsync writes the pack's WAV files from SynthWaveGenerator into a per-pack
 * cache folder on an IO coroutine, loads them, and records the resulting sound IDs in loadedPacks.
 * loadingPacks stops two warm-ups of the same pack from running at once. playCustomSound only
 * reads that map, so a pack makes sound only after its background load has finished.
 */
package com.elsalin.ime.ime

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.elsalin.core.theme.CustomSoundPackId
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 内置合成音包：首次选用时将 WAV 写入 cacheDir 并交给 [SoundPool]。
 */
class SynthKeySoundPool(
    private val context: Context,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This map is written from the IO coroutine and read on the caller's thread, which is why it
     * is a concurrent map.
     */
    private val loadedPacks = ConcurrentHashMap<CustomSoundPackId, LoadedSoundPack>()
    private val loadingPacks = ConcurrentHashMap.newKeySet<CustomSoundPackId>()

    /**
     * This is null if building the pool throws, and then both public methods return early. Eight
     * streams let rapid keystrokes overlap.
     */
    private val soundPool: SoundPool? =
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(attrs)
                .build()
        }.getOrNull()

    fun warmPackAsync(packId: CustomSoundPackId) {
        if (packId == CustomSoundPackId.SYSTEM || soundPool == null) return
        if (loadedPacks.containsKey(packId)) return
        // add returns false while another warm-up of this pack is running, so each pack has at
        // most one loading coroutine.
        if (!loadingPacks.add(packId)) return
        scope.launch {
            runCatching {
                // The files stay in cacheDir, so a later warm-up reuses any it finds instead of
                // synthesizing them again.
                val dir = File(context.cacheDir, "tf_synth_packs_v1/${packId.wireCode}").apply { mkdirs() }
                val alphaIds = IntArray(4) { variant ->
                    val f = File(dir, "alpha_$variant.wav")
                    // A generated clip is thousands of bytes (a 45 ms clip is 4012), so a file
                    // under 64 bytes is treated as truncated and written again.
                    if (!f.exists() || f.length() < 64L) {
                        f.writeBytes(SynthWaveGenerator.generateWav(packId, KeySoundType.STANDARD, variant))
                    }
                    // SoundPool decodes asynchronously, so these IDs may not be playable yet when
                    // the map entry appears.
                    soundPool.load(f.absolutePath, 1)
                }
                val spaceFile = File(dir, "space.wav")
                if (!spaceFile.exists() || spaceFile.length() < 64L) {
                    spaceFile.writeBytes(SynthWaveGenerator.generateWav(packId, KeySoundType.SPACEBAR, 0))
                }
                val deleteFile = File(dir, "delete.wav")
                if (!deleteFile.exists() || deleteFile.length() < 64L) {
                    deleteFile.writeBytes(SynthWaveGenerator.generateWav(packId, KeySoundType.DELETE, 0))
                }
                val returnFile = File(dir, "return.wav")
                if (!returnFile.exists() || returnFile.length() < 64L) {
                    returnFile.writeBytes(SynthWaveGenerator.generateWav(packId, KeySoundType.RETURN, 0))
                }
                // The entry is published only after all seven loads are queued. An exception skips
                // this step, so a later call tries again.
                loadedPacks[packId] = LoadedSoundPack(
                    alphaIds = alphaIds,
                    spaceId = soundPool.load(spaceFile.absolutePath, 1),
                    deleteId = soundPool.load(deleteFile.absolutePath, 1),
                    returnId = soundPool.load(returnFile.absolutePath, 1),
                )
            }
            // This runs after both success and a caught failure, which frees the pack for another
            // warm-up.
            loadingPacks.remove(packId)
        }
    }

    fun playCustomSound(
        packId: CustomSoundPackId,
        soundType: KeySoundType,
        volume: Float,
    ): Boolean {
        if (packId == CustomSoundPackId.SYSTEM || soundType == KeySoundType.NONE) return false
        val pool = soundPool ?: return false
        // A miss starts loading and returns false, so the first keystrokes after choosing a pack
        // are silent.
        val pack = loadedPacks[packId] ?: run {
            warmPackAsync(packId)
            return false
        }
        val safeVol = volume.coerceIn(0.02f, 1f)
        val rng = ThreadLocalRandom.current()
        val (soundId, rate) = when (soundType) {
            KeySoundType.STANDARD -> {
                val id = pack.alphaIds[rng.nextInt(pack.alphaIds.size)]
                // It picks one of four variants and a rate between 0.97 and 1.03 (0.98 to 1.02 for
                // SPACEBAR), so repeated presses do not sound identical.
                id to (0.97f + rng.nextFloat() * 0.06f)
            }
            KeySoundType.SPACEBAR -> pack.spaceId to (0.98f + rng.nextFloat() * 0.04f)
            KeySoundType.DELETE -> pack.deleteId to 1f
            KeySoundType.RETURN -> pack.returnId to 1f
            KeySoundType.NONE -> return false
        }
        if (soundId == 0) return false
        val streamId = pool.play(soundId, safeVol, safeVol, 1, 0, rate)
        // Priority is 1 with no looping. A stream ID of 0 means playback did not start, for
        // example while the sound is still loading, and is reported as false.
        return streamId != 0
    }

    private data class LoadedSoundPack(
        val alphaIds: IntArray,
        val spaceId: Int,
        val deleteId: Int,
        val returnId: Int,
    )
}
