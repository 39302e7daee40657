/*
 * Carries the resolved theme and layout, both nullable, with the live-trial flag, remaining trial
 * seconds and an optional frozen Pro theme name.
 */
package com.elsalin.ime.theme

import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.KeyboardThemeSpec

data class ResolvedThemeRuntimeState(
    val effectiveTheme: KeyboardThemeSpec?,
    val effectiveLayout: CustomKeyboardLayoutSpec?,
    val isLiveTrialActive: Boolean,
    val liveTrialRemainingSec: Long,
    val frozenProThemeName: String?
)
