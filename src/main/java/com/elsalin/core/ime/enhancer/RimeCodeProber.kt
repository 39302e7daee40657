package com.elsalin.core.ime.enhancer

// 按编码探测候选词的接口

interface RimeCodeProber {
    fun probeCandidates(code: String, maxCount: Int): List<String>

    /**
     * Batch probe: returns candidate texts for each code in the list.
     * Default implementation calls probeCandidates() for each code in order.
     */
    fun probeBatch(codes: List<String>, maxCount: Int): List<List<String>> {
        // One probe per code, results in input order; an empty list gives an empty result.
        return codes.map { probeCandidates(it, maxCount) }
    }
}
