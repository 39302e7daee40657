/*
 * These are the primitive choices the planner ranks per tier on API 30 and above.
 */
package com.elsalin.ime.ime

/**
 * 振动硬件原语类型：LOW_TICK、TICK、CLICK。
 */
enum class HardwarePrimitiveKind {
    LOW_TICK,
    TICK,
    CLICK,
}
