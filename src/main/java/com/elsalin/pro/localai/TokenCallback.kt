/*
 * Single-method callback passed to nativeGenerate, receiving text through onToken.
 */
package com.elsalin.pro.localai

fun interface TokenCallback {
    fun onToken(text: String)
}
