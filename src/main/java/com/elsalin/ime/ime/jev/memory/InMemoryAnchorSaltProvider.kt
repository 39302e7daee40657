/*
 * Keeps a device salt only in memory, guarded by one lock. Both reads and rotations return copies,
 * so callers can't alter the held salt.
 */
package com.elsalin.ime.ime.jev.memory

import java.security.SecureRandom

/** 仅存于内存的设备盐（不持久化）。 */
class InMemoryAnchorSaltProvider(
    initialSalt: ByteArray? = null,
) : AnchorSaltProvider {
    private val lock = Any()
    private val random = SecureRandom()
    /**
     * A supplied initial salt is copied and kept at its given length; otherwise 32 random bytes
     * are drawn.
     */
    private var salt: ByteArray =
        initialSalt?.copyOf() ?: ByteArray(32).also { random.nextBytes(it) }

    override fun getOrCreateDeviceSalt(): ByteArray = synchronized(lock) { salt.copyOf() }

    override fun rotateDeviceSalt(): ByteArray =
        synchronized(lock) {
            val n = ByteArray(32)
            random.nextBytes(n)
            salt = n
            n.copyOf()
        }
}
