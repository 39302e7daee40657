/*
 * Decides whether the built-in QWERTY keyboard shows a semicolon key, which happens only off the
 * symbol layer, in Flypy Chinese mode, under the Flypy double-pinyin scheme, with a layout that
 * uses the key.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme

object BuiltInQwertyHelper {
    /**
     * All four checks must hold, so the symbol layer alone is enough to return false.
     */
    fun shouldShowSemicolonKey(
        isSymbolLayer: Boolean,
        isFlypyChineseMode: Boolean,
        activeInputScheme: InputScheme,
        doublePinyinLayout: DoublePinyinLayout,
    ): Boolean =
        !isSymbolLayer &&
            isFlypyChineseMode &&
            activeInputScheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY &&
            doublePinyinLayout.usesSemicolonKey
}
