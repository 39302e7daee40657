/*
 * Decides whether step one shows fallback links, and what to arm before sending the user to the
 * system IME settings. It also supplies the localized fallback labels through AppStrings.pick.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal object OnboardingStep1FallbackHelper {

    data class OpenImeSettingsPlan(
        val armForegroundEnableWatcher: Boolean,
        val armAutoPickerOnReturn: Boolean
    )

    fun shouldShowStep1FallbackRow(
        isImeEnabled: Boolean,
        isImeSelected: Boolean
    ): Boolean = isImeEnabled && !isImeSelected

    /**
     * Both watchers are armed together, and only when the IME is not yet enabled; otherwise
     * neither is armed.
     */
    fun resolveOpenImeSettingsPlan(isImeEnabled: Boolean): OpenImeSettingsPlan =
        if (!isImeEnabled) {
            OpenImeSettingsPlan(
                armForegroundEnableWatcher = true,
                armAutoPickerOnReturn = true
            )
        } else {
            OpenImeSettingsPlan(
                armForegroundEnableWatcher = false,
                armAutoPickerOnReturn = false
            )
        }

    fun switchInSettingsFallbackLabel(lang: AppLang): String = AppStrings.pick(
        lang,
        "未弹出菜单？去系统设置切换 ›",
        "Menu didn't appear? Switch in Settings ›",
        "未彈出選單？去系統設定切換 ›"
    )

    fun skipForNowFallbackLabel(lang: AppLang): String = AppStrings.pick(
        lang,
        "稍后切换，先进入应用 ›",
        "Skip for now ›",
        "稍後切換，先進入應用 ›"
    )
}
