package com.elsalin.ime.i18n

/** The languages the app renders its own text in; [AppStrings.resolveLang] maps settings to one. */
enum class AppLang {
    EN,
    ZH_CN,
    ZH_TW,
}
