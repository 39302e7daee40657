/*
 * Gives screens a non-null entry point for phrase code derivation.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.enhancer.CodetableCodeDeriver

/**
 * 基于反查表推导词语的 4 码小鹤编码。
 * 委托给 [com.elsalin.core.ime.enhancer.CodetableCodeDeriver]。
 */
object XiaohePhraseCodeHelper {
    /**
     * A null result from the deriver becomes an empty string, so callers test for emptiness, not
     * null.
     */
    fun deriveXiaohe4Code(phrase: String, reverseLookupMap: Map<String, List<String>>): String =
        CodetableCodeDeriver.deriveXiaohe4Code(phrase, reverseLookupMap).orEmpty()
}
