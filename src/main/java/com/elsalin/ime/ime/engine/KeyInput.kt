/*
 * Closed set of engine key events: char and backspace carry a timestamp that defaults to creation
 * time, and comma or period carries a quick-select flag that defaults to true.
 */
package com.elsalin.ime.ime.engine

sealed interface KeyInput {
    data class CharKey(val char: Char, val nowMillis: Long = System.currentTimeMillis()) : KeyInput
    data class Backspace(val nowMillis: Long = System.currentTimeMillis()) : KeyInput
    data object Space : KeyInput
    data object Enter : KeyInput
    data class CommaOrPeriod(
        val isComma: Boolean,
        val commaPeriodQuickSelect: Boolean = true,
    ) : KeyInput
}
