package com.elsalin.ime.ime.jev.memory

/**
 * Provides a per-device salt.
 */
interface AnchorSaltProvider {
    /**
     * The name implies the same salt is returned until it is rotated.
     */
    fun getOrCreateDeviceSalt(): ByteArray
    /**
     * Returns the new salt that takes the place of the current one.
     */
    fun rotateDeviceSalt(): ByteArray
}
