/*
 * Says whether a bubble has no target, a focused one or an inferred one.
 */
package com.elsalin.ime.bubble

enum class BubbleTargetKind {
    NONE,
    FOCUSED,
    INFERRED,
}
