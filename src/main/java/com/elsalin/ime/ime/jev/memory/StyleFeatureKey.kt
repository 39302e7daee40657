/*
 * Fixed whitelist of eight style features, each with a display title, a default rule text and
 * flags for honorific features and whether global scope is allowed.
 */
package com.elsalin.ime.ime.jev.memory

/** 显式 Whitelist：只允许这 8 个合法特征键。 */
enum class StyleFeatureKey(
    val displayTitle: String,
    val isHonorificFeature: Boolean = false,
    /** 是否允许参与全局作用域。 */
    val allowGlobalScope: Boolean = true,
    /** 该特征的默认规则文本。 */
    val defaultRuleText: String
) {
    DROP_TRAILING_PERIOD("句末不加句号", false, true, "禁用句末句号（句尾直接收束，不加“。”）"),
    DAMPEN_EXCLAMATION_TILDE("禁用感叹号与波浪号", false, true, "禁用感叹号“！”与波浪号“～”，保持平实克制语气"),
    STRIP_EMOJI("禁用表情与 Emoji", false, true, "严禁输出任何 Emoji 或表情符号"),
    /**
     * The two honorific entries are the only ones with allowGlobalScope false, and they set
     * opposite rules for 您.
     */
    HONORIFIC_NIN_TO_NI("称呼用“你”禁用“您”", true, false, "第二人称称呼强制使用“你”，严禁使用“您”"),
    HONORIFIC_NI_TO_NIN("称呼强制使用敬称“您”", true, false, "第二人称称呼强制使用敬称“您”"),
    TRIM_MODAL_PARTICLE("禁用句末软化语气词", false, true, "禁用句末软化语气词（哈/呢/呀/啦/喔）"),
    TRIM_POLITE_PREFIX("省去前置客套寒暄", false, true, "省去前置客套寒暄（如“不好意思/打扰了”），开门见山"),
    COMPRESS_LENGTH("偏好极简短句", false, true, "极简短句：每条候选严格控制在 25 字以内");
}
