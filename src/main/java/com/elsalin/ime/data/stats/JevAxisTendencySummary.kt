package com.elsalin.ime.data.stats

import com.elsalin.ime.ime.jev.memory.JevAxisGroup

/** 某轴上各特征占比的汇总 */
data class JevAxisTendencySummary(
    val group: JevAxisGroup,
    val groupTitle: String,
    val sampleCount: Int,
    val labels: List<String>,
    val percents: List<Int>,
)
