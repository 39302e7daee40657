package com.elsalin.ime.ui.screens

/**
 * 进阶洞察统计
 */
data class ProductivityStats(
    val totalPolishedChars: Int,
    val voiceInputCount: Int,
    val savedMinutes: Double,
    val avgLatencyMs: Long
)
