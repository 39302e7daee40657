/*
 * Supplies the device's wall-clock milliseconds as the JevClock time source.
 */
package com.elsalin.ime.ime.jev.memory

object JevSystemClock : JevClock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
