/*
 * Keeps only the most recent audio bytes in a fixed circular array, overwriting the oldest once
 * full. write, snapshot and clear share writePos and storedBytes under one lock, and
 * snapshotChunks splits a snapshot.
 */
package com.elsalin.ime.network.asr

/** 线程安全 PCM 环形缓冲区，保留最后 capacityBytes 字节。 */
class PcmRingBuffer(
    val capacityBytes: Int = DEFAULT_CAPACITY_BYTES,
) {
    init {
        require(capacityBytes > 0) { "capacityBytes must be positive" }
    }

    private val lock = Any()
    private val buffer = ByteArray(capacityBytes)
    /**
     * writePos is where the next byte goes; storedBytes counts valid bytes and is capped at
     * capacity.
     */
    private var writePos = 0
    private var storedBytes = 0

    val size: Int
        get() = synchronized(lock) { storedBytes }

    fun write(pcmBytes: ByteArray) {
        if (pcmBytes.isEmpty()) return
        synchronized(lock) {
            // Input at least as long as the buffer replaces everything with its last capacityBytes
            // bytes, starting at index 0.
            if (pcmBytes.size >= capacityBytes) {
                val tail = pcmBytes.copyOfRange(pcmBytes.size - capacityBytes, pcmBytes.size)
                System.arraycopy(tail, 0, buffer, 0, capacityBytes)
                writePos = 0
                storedBytes = capacityBytes
                return
            }

            // Fills to the array end, then wraps the rest to the start. For example, with capacity
            // 10, writePos 8 and 5 bytes, 2 bytes go to 8–9 and 3 to 0–2, and writePos becomes 3.
            val firstPart = minOf(pcmBytes.size, capacityBytes - writePos)
            System.arraycopy(pcmBytes, 0, buffer, writePos, firstPart)
            val secondPart = pcmBytes.size - firstPart
            if (secondPart > 0) {
                System.arraycopy(pcmBytes, firstPart, buffer, 0, secondPart)
            }
            writePos = (writePos + pcmBytes.size) % capacityBytes
            storedBytes = minOf(capacityBytes, storedBytes + pcmBytes.size)
        }
    }

    fun snapshot(): ByteArray = synchronized(lock) {
        if (storedBytes == 0) return ByteArray(0)
        val out = ByteArray(storedBytes)
        // The oldest byte sits storedBytes behind writePos; adding the capacity keeps the index
        // non-negative before the modulo.
        val readPos = (writePos - storedBytes + capacityBytes) % capacityBytes
        val firstPart = minOf(storedBytes, capacityBytes - readPos)
        System.arraycopy(buffer, readPos, out, 0, firstPart)
        val secondPart = storedBytes - firstPart
        if (secondPart > 0) {
            System.arraycopy(buffer, 0, out, firstPart, secondPart)
        }
        out
    }

    /** 将环形快照按固定帧大小拆分。 */
    fun snapshotChunks(chunkSizeBytes: Int = 6400): List<ByteArray> {
        val pcm = snapshot()
        if (pcm.isEmpty()) return emptyList()
        // A size below 1 becomes 1 so the loop always advances; the last chunk may be shorter.
        val safeChunk = chunkSizeBytes.coerceAtLeast(1)
        val chunks = ArrayList<ByteArray>((pcm.size + safeChunk - 1) / safeChunk)
        var offset = 0
        while (offset < pcm.size) {
            val end = minOf(offset + safeChunk, pcm.size)
            chunks.add(pcm.copyOfRange(offset, end))
            offset = end
        }
        return chunks
    }

    /**
     * The old bytes stay in the array but are never read, because storedBytes is 0.
     */
    fun clear() {
        synchronized(lock) {
            writePos = 0
            storedBytes = 0
        }
    }

    companion object {
        /** 约 2.0 秒 PCM16 mono 16kHz（16000 * 2 * 2.0 = 64000B）。 */
        const val DEFAULT_CAPACITY_BYTES = 64000
    }
}
