package com.elsalin.core.ime.coordinator

interface RimeCoreSessionPort {
    fun sendChar(ch: Char): RimeDecodeFrame
    fun sendBackspace(): RimeDecodeFrame
    /** 选中候选 */
    fun selectCandidate(index: Int): Pair<String?, RimeDecodeFrame>
    /** 清空当前输入组合 */
    fun clearComposition()
    /** 提交当前输入组合并返回其文本 */
    fun commitCurrentComposition(): String?
    fun getOption(option: String): Boolean
    fun setOption(option: String, value: Boolean)
    fun currentFrame(maxCandidates: Int = 24): RimeDecodeFrame

    /** Batch-probe multiple candidate codes. Returns per-code list of candidate words.
     *  Default: returns an empty list. */
    fun probeBatchCandidates(codes: List<String>, maxCount: Int = 2): List<List<String>> {
        // The default returns an empty outer list, not one empty list per code, so callers cannot
        // index results by code position.
        return emptyList()
    }
}
