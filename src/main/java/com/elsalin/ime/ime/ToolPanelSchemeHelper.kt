/*
 * Builds the ordered scheme list for the tool panel. Three fixed schemes always come first.
 * FLYPY_TABLE and then RIME_CUSTOM are added only when enabled or currently selected.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.InputScheme

object ToolPanelSchemeHelper {
    /**
     * 主方案列表：全拼、九宫格拼音、小鹤双拼始终显示；
     * - 启用内置 Flypy 码表、或当前正选该方案时加入 FLYPY_TABLE；
     * - 装过自定义方案、或当前正选 Rime 自定义方案时加入 RIME_CUSTOM。
     */
    fun visiblePrimarySchemes(
        hasCustomSchema: Boolean,
        includeBuiltinFlypyTable: Boolean = false,
        currentScheme: InputScheme? = null,
    ): List<InputScheme> =
        buildList {
            add(InputScheme.RIME_PINYIN)
            add(InputScheme.RIME_T9_PINYIN)
            add(InputScheme.RIME_DOUBLE_PINYIN_FLYPY)
            // Checking currentScheme keeps the active scheme visible even when its flag is false.
            if (includeBuiltinFlypyTable || currentScheme == InputScheme.FLYPY_TABLE) {
                add(InputScheme.FLYPY_TABLE)
            }
            if (hasCustomSchema || currentScheme == InputScheme.RIME_CUSTOM) {
                add(InputScheme.RIME_CUSTOM)
            }
        }
}
