package com.elsalin.ime.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/**
 * Active app language read by any Compose the IME renders. It defaults to the language resolved
 * from the "system" setting; a provider can override it with the user's choice.
 */
val LocalAppLanguage = compositionLocalOf<AppLang> { AppStrings.resolveLang("system") }

/**
 * Pick the string for the active language via [AppStrings.pick]. [zhHant] defaults to [zhCn].
 */
@Composable
fun tr(zhCn: String, en: String, zhHant: String = zhCn): String =
    AppStrings.pick(LocalAppLanguage.current, zhCn, en, zhHant)
