/*
 * Holds generated text with timing and token counts; isMock defaults to false.
 */
package com.elsalin.ime.localai

data class LocalSlmRuntimeResult(
  val text: String,
  val ttftMs: Long,
  val totalMs: Long,
  val totalTokens: Int,
  val isMock: Boolean = false,
)
