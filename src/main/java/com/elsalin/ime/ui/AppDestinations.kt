/*
 * Turns intent extras into a route made of a top-level tab plus keyboard and voice/AI sub-tab
 * indices. Several names alias the four tab numbers, so different destinations can share a tab.
 * resolveNavigationRoute first clamps the current values into range, then lets a settings sub-tab
 * extra take priority over a plain open-tab extra.
 */
package com.elsalin.ime.ui

object AppDestinations {
    const val TAB_HOME = 0
    const val TAB_KEYBOARD = 1
    const val TAB_VOICE_AI = 2
    const val TAB_SETTINGS = 3
    /**
     * These aliases reuse tab indices, so a check such as tab == TAB_DICTIONARY holds for every
     * route that lands on the keyboard tab.
     */
    const val TAB_DICTIONARY = TAB_KEYBOARD
    const val TAB_STYLES = TAB_VOICE_AI
    const val TAB_API = TAB_VOICE_AI
    const val TAB_GENERAL = TAB_SETTINGS
    const val TAB_HISTORY = TAB_HOME

    const val EXTRA_OPEN_TAB = "extra_open_tab"
    const val EXTRA_SETTINGS_SUBTAB = "extra_settings_subtab"

    const val SUBTAB_KB_SCHEME = 0
    const val SUBTAB_KB_GESTURE = 1
    const val SUBTAB_KB_DICT = 2
    const val SUBTAB_KB_THEME_BAZAAR = 3

    const val SUBTAB_VOICE_MAIN = 0
    const val SUBTAB_VOICE_AI_STYLE = 1
    const val SUBTAB_VOICE_API = 2

    // Settings sub-tab values read from EXTRA_SETTINGS_SUBTAB.
    const val SUBTAB_STYLES = 1
    const val SUBTAB_API = TAB_API
    const val SUBTAB_PREFERENCES = TAB_GENERAL

    data class NavigationRoute(
        val tab: Int,
        val keyboardSubTab: Int,
        val voiceAiSubTab: Int,
    )

    fun resolveNavigationRoute(
        openTabExtra: Int?,
        settingsSubTabExtra: Int?,
        currentTab: Int = TAB_HOME,
        currentKeyboardSubTab: Int = SUBTAB_KB_SCHEME,
        currentVoiceAiSubTab: Int = SUBTAB_VOICE_MAIN,
    ): NavigationRoute {
        /**
         * Clamping the current values first means an out-of-range saved index still gives a valid
         * route when neither extra is present.
         */
        var tab = currentTab.coerceIn(TAB_HOME, TAB_SETTINGS)
        var keyboardSubTab = currentKeyboardSubTab.coerceIn(SUBTAB_KB_SCHEME, SUBTAB_KB_THEME_BAZAAR)
        var voiceAiSubTab = currentVoiceAiSubTab.coerceIn(SUBTAB_VOICE_MAIN, SUBTAB_VOICE_API)

        when {
            // A settings sub-tab extra wins over a tab extra; for example, sub-tab 1 with no tab
            // extra gives tab 2 with voice sub-tab 1, while 7 is clamped to voice sub-tab 2.
            settingsSubTabExtra != null -> {
                val legacySubTab = settingsSubTabExtra
                if (legacySubTab == SUBTAB_PREFERENCES) {
                    tab = (openTabExtra ?: TAB_SETTINGS).coerceIn(TAB_HOME, TAB_SETTINGS)
                } else {
                    tab = (openTabExtra ?: TAB_API).coerceIn(TAB_HOME, TAB_SETTINGS)
                    voiceAiSubTab = legacySubTab.coerceIn(SUBTAB_VOICE_MAIN, SUBTAB_VOICE_API)
                }
            }

            openTabExtra != null -> {
                tab = openTabExtra.coerceIn(TAB_HOME, TAB_SETTINGS)
                // Opening tab 1 directly selects the dictionary sub-tab and tab 2 selects the API
                // sub-tab; tabs 0 and 3 keep the current sub-tabs.
                if (tab == TAB_DICTIONARY) {
                    keyboardSubTab = SUBTAB_KB_DICT
                }
                if (tab == TAB_API) {
                    voiceAiSubTab = SUBTAB_VOICE_API
                }
            }
        }

        return NavigationRoute(
            tab = tab,
            keyboardSubTab = keyboardSubTab,
            voiceAiSubTab = voiceAiSubTab,
        )
    }
}
