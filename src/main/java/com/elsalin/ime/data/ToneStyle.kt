/*
 * Models a tone style, either built-in or user-defined, whose displayed name is resolved per
 * language through AppStrings.
 */
package com.elsalin.ime.data

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import java.util.UUID

data class ToneStyle(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val emoji: String,
    val summary: String,
    val promptInstruction: String,
    val isBuiltIn: Boolean = false
) {
    /** Display name in [lang]; see [AppStrings.toneStyleName]. */
    fun localizedStyleName(lang: AppLang): String = AppStrings.toneStyleName(this, lang)
}
