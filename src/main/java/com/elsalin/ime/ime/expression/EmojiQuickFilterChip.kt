/*
 * Pairs a filter query string with three label texts, one per language field.
 */
package com.elsalin.ime.ime.expression

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

data class EmojiQuickFilterChip(
    val query: String,
    val labelZh: String,
    val labelEn: String,
    val labelTw: String,
) {
    /**
     * Returns whatever AppStrings.pick gives for lang and the three labels.
     */
    fun label(lang: AppLang): String = AppStrings.pick(lang, labelZh, labelEn, labelTw)
}
