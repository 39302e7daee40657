/*
 * Holds the result of one redaction pass: the masked text, a map used to put restorable values
 * back, and the screen bounds of hit nodes.
 */
package com.elsalin.ime.privacy

data class RedactionSession(
    val redactedText: String,
    /**
     * 占位符 -> 原始值映射。
     *
     * - value: 配对的 [PiiCategory] + 命中原文。
     */
    val placeholderToOriginal: Map<String, Pair<PiiCategory, String>>,
    /**
     * 是否包含高危凭据（验证码 / 证件号 / 银行卡 / 口令 / 密钥）。
     */
    val hasHighRiskCredentials: Boolean,
    /**
     * 命中脱敏字段总数。
     */
    val redactionCount: Int,
    /**
     * 脱敏命中节点的边界矩形列表 `[L, T, R, B]`。
     */
    val redactedNodeBounds: List<IntArray> = emptyList(),
) {
    /**
     * 把文本中可还原类别的占位符替换回原文；不可还原类别保持占位符。
     */
    fun restoreSafePlaceholders(text: String): String {
        // Empty text or an empty map returns the input as is, so EMPTY never restores anything.
        if (text.isEmpty() || placeholderToOriginal.isEmpty()) return text
        var out = text
        for ((placeholder, pair) in placeholderToOriginal) {
            val (category, original) = pair
            // Placeholders of non-restorable categories, or with empty originals, are left in the
            // output.
            if (!category.restorable) continue
            if (original.isEmpty()) continue
            if (out.contains(placeholder)) {
                // Each replacement runs on the text already changed, in map iteration order.
                out = out.replace(placeholder, original)
            }
        }
        return out
    }

    companion object {
        /**
         * A session with no hits: no redacted text, no placeholders, no high-risk flag and no
         * bounds.
         */
        val EMPTY = RedactionSession(
            redactedText = "",
            placeholderToOriginal = emptyMap(),
            hasHighRiskCredentials = false,
            redactionCount = 0,
            redactedNodeBounds = emptyList(),
        )
    }
}
