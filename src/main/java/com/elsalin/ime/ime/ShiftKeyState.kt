/*
 * Three shift states: off, once, and caps lock.
 */
package com.elsalin.ime.ime

enum class ShiftKeyState { OFF, ONCE, CAPS_LOCK }
