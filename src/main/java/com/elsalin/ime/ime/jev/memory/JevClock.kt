package com.elsalin.ime.ime.jev.memory

/** Source of the current time in milliseconds. */
fun interface JevClock {
    /**
     * A fun interface, so a lambda such as `JevClock { 0L }` can supply a fixed time.
     */
    fun nowMs(): Long
}
