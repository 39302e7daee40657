package com.elsalin.ime.ime

import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme

fun shortInputSchemeLabel(
    scheme: InputScheme,
    doublePinyinLayout: DoublePinyinLayout = DoublePinyinLayout.FLYPY,
    customSchemaName: String? = null,
): String = when (scheme) {
    InputScheme.RIME_PINYIN -> "雾凇全拼"
    InputScheme.RIME_T9_PINYIN -> "九键拼音"
    InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> doublePinyinLayout.labelZhCn
    InputScheme.FLYPY_TABLE -> "小鹤音形"
    // A null, empty or whitespace-only custom name falls back to the generic label.
    InputScheme.RIME_CUSTOM -> customSchemaName?.trim()?.takeIf { it.isNotEmpty() } ?: "自定义方案"
}

fun nextCycledInputScheme(
    current: InputScheme,
    hasCustomSchema: Boolean = false,
    includeBuiltinFlypyTable: Boolean = false,
): InputScheme {
    val options = ToolPanelSchemeHelper.visiblePrimarySchemes(
        hasCustomSchema,
        includeBuiltinFlypyTable,
        null,
    )
    if (options.isEmpty()) return InputScheme.RIME_PINYIN
    val idx = options.indexOf(current)
    // An unknown current scheme restarts the cycle at the first visible option.
    if (idx < 0) return options.first()
    // Wraps from the last option back to the first; with three options, index 2 yields index 0.
    return options[(idx + 1) % options.size]
}
