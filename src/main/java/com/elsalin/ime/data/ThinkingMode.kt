/*
 * Defines the three thinking settings, each pairing a short label with a longer description for
 * display.
 */
package com.elsalin.ime.data

/**
 * 思考模式编排枚举。三档语义：
 * - AUTO：不写入任何思考相关字段，模型按其原生默认行为运行。
 * - ENABLED：显式启用思考，适合“帮我写”长文精加工，但首字延迟会变大。
 * - DISABLED：显式关闭思考，适合语音上屏极速响应。
 */
enum class ThinkingMode(val label: String, val description: String) {
    /**
     * Declared first, so DISABLED has ordinal 0 and leads entries; AUTO is 1 and ENABLED is 2.
     */
    DISABLED(
        label = "关闭思考 (极速)",
        description = "显式下发非思考指令，砍掉隐藏 CoT 推理空转，语音上屏最快"
    ),
    AUTO(
        label = "模型默认",
        description = "不额外注入思考开关字段，遵循服务端与模型原生默认行为"
    ),
    ENABLED(
        label = "开启思考",
        description = "显式启用深度推理，适合长文「帮我写」但首字延迟会增加"
    );
}
