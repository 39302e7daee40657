/*
 * Defines four editor shortcut actions, each with a wire identifier equal to its constant name and
 * a fixed default label.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

enum class EditorShortcutOption(
    val wireName: String,
    val label: String,
) {
    SELECT_ALL("SELECT_ALL", "全选"),
    CUT("CUT", "剪切"),
    COPY("COPY", "复制"),
    PASTE("PASTE", "粘贴");

    /**
     * Labels come from lang, not from the label property, so editing label alone leaves this
     * result unchanged.
     */
    fun labelFor(lang: AppLang): String = when (this) {
        SELECT_ALL -> AppStrings.pick(lang, "全选", "Select All", "全選")
        CUT -> AppStrings.pick(lang, "剪切", "Cut", "剪下")
        COPY -> AppStrings.pick(lang, "复制", "Copy", "複製")
        PASTE -> AppStrings.pick(lang, "粘贴", "Paste", "貼上")
    }
}
