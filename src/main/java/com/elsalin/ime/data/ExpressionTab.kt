/*
 * Lists three expression categories as plain constants: emoji, kaomoji and symbol.
 */
package com.elsalin.ime.data

enum class ExpressionTab { EMOJI, KAOMOJI, SYMBOL }
