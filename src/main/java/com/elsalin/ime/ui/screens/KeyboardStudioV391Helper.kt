/*
 * Turns keyboard-studio choices into updated AppSettings copies and builds the localized labels
 * the studio shows. The apply and reset functions never change their input; each returns a copy()
 * that keeps keyboardHeightMode, keyboardLiftLevel and keyboardBottomLiftDp consistent with the
 * height level and bottom lift. The label functions clamp their inputs the same way the setters
 * do, so the options shown and the values stored agree.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.KeyboardMetrics

object KeyboardStudioV391Helper {
    /**
     * Lift choices in 8dp steps. The top value of 56 matches the clamp in applyBottomLiftDp and
     * bottomLiftOptionLabel, and each entry divided by 8 gives 0 to 7 before the lift level is
     * capped at 4.
     */
    val BOTTOM_LIFT_STEP_OPTIONS_DP: List<Int> = listOf(0, 8, 16, 24, 32, 40, 48, 56)

    fun applyKeyHeightLevel(current: AppSettings, level: Int): AppSettings {
        // Levels outside -2..2 are clamped, so 3 is stored as 2. Level 0 selects LIFT mode and any
        // other level selects STRETCH.
        val resolvedLevel = level.coerceIn(-2, 2)
        // The current resolved bottom lift is stored again along with its derived lift level, so
        // changing the height does not change the lift.
        val resolvedBottomLiftDp = current.resolvedBottomLiftDp()
        return current.copy(
            keyboardHeightLevel = resolvedLevel,
            keyboardHeightMode = if (resolvedLevel == 0) KeyboardHeightMode.LIFT else KeyboardHeightMode.STRETCH,
            keyboardLiftLevel = (resolvedBottomLiftDp / 8).coerceIn(0, 4),
            keyboardBottomLiftDp = resolvedBottomLiftDp
        )
    }

    fun applyBottomLiftDp(current: AppSettings, bottomLiftDp: Int): AppSettings {
        // Clamped to 0..56. The lift level is dp/8 capped at 4, so 20dp gives 2 and 56dp gives 7,
        // which is capped to 4. The mode follows the stored height level, by the same rule as
        // applyKeyHeightLevel.
        val resolvedBottomLiftDp = bottomLiftDp.coerceIn(0, 56)
        return current.copy(
            keyboardBottomLiftDp = resolvedBottomLiftDp,
            keyboardLiftLevel = (resolvedBottomLiftDp / 8).coerceIn(0, 4),
            keyboardHeightMode = if (current.keyboardHeightLevel == 0) KeyboardHeightMode.LIFT else KeyboardHeightMode.STRETCH
        )
    }

    fun resetHeightAndBottomLift(current: AppSettings): AppSettings {
        return current.copy(
            keyboardHeightLevel = 0,
            keyboardHeightMode = KeyboardHeightMode.LIFT,
            keyboardLiftLevel = 0,
            keyboardBottomLiftDp = 0
        )
    }

    fun isHeightOrBottomLiftCustomized(settings: AppSettings): Boolean {
        // Only the height level and the resolved lift are checked; the mode and lift level are
        // not.
        return settings.keyboardHeightLevel != 0 || settings.resolvedBottomLiftDp() != 0
    }

    fun keyHeightOptionLabel(level: Int, lang: AppLang): String {
        // Uses the same clamp as applyKeyHeightLevel, so an out-of-range level such as 5 gets the
        // level-2 label. Each branch passes simplified Chinese, English and traditional Chinese
        // text to AppStrings.pick.
        return when (level.coerceIn(-2, 2)) {
            -2 -> AppStrings.pick(lang, "紧凑 88%", "Compact 88%", "緊湊 88%")
            -1 -> AppStrings.pick(lang, "偏低 94%", "Low 94%", "偏低 94%")
            1 -> AppStrings.pick(lang, "偏高 107%", "Tall 107%", "偏高 107%")
            2 -> AppStrings.pick(lang, "舒适 114%", "Comfort 114%", "舒適 114%")
            else -> AppStrings.pick(lang, "标准 100%", "Standard 100%", "標準 100%")
        }
    }

    fun bottomLiftOptionLabel(dp: Int): String = "${dp.coerceIn(0, 56)}dp"

    fun candidateFontScaleOptionLabel(scale: CandidateFontScale, lang: AppLang): String {
        return when (scale) {
            CandidateFontScale.STANDARD -> AppStrings.pick(lang, "标准 (15sp)", "Standard (15sp)", "標準 (15sp)")
            CandidateFontScale.LARGE -> AppStrings.pick(lang, "偏大 (17sp)", "Large (17sp)", "偏大 (17sp)")
            CandidateFontScale.EXTRA_LARGE -> AppStrings.pick(lang, "超大 (19.5sp)", "Extra Large (19.5sp)", "超大 (19.5sp)")
        }
    }

    fun spaceLongPressOptionLabel(action: SpaceLongPressAction, lang: AppLang): String {
        return when (action) {
            SpaceLongPressAction.VOICE_HOLD ->
                AppStrings.pick(
                    lang,
                    "按住说话（松手上屏）",
                    "Hold to Speak",
                    "按住說話（放開上屏）"
                )
            SpaceLongPressAction.TOGGLE_LANGUAGE ->
                AppStrings.pick(
                    lang,
                    "切换中英文",
                    "Switch Language",
                    "切換中英文"
                )
        }
    }

    /**
     * The two subtitles differ only in that TOGGLE_LANGUAGE also lists holding Space as a way to
     * switch between Chinese and English.
     */
    fun fiveKeyBottomRowSubtitle(spaceLongPressAction: SpaceLongPressAction, lang: AppLang): String {
        return when (spaceLongPressAction) {
            SpaceLongPressAction.VOICE_HOLD ->
                AppStrings.pick(
                    lang,
                    "开启后隐藏独立「中/EN」键，底排变为「123 · ，次选 · 空格 · 。三选 · 回车」；可通过上滑空格键 ↑（或中文空闲态点按 ⇧ Shift）切换中英文",
                    "Hides the standalone '中/EN' key ('123 · , 2nd · Space · . 3rd · Enter'); swipe up ↑ on Space (or tap ⇧ Shift when idle in Chinese) to switch Chinese/English",
                    "開啟後隱藏獨立「中/EN」鍵，底排變為「123 · ，次選 · 空白鍵 · 。三選 · 換行」；可透過上滑空白鍵 ↑（或中文空閒態點按 ⇧ Shift）切換中英文"
                )
            SpaceLongPressAction.TOGGLE_LANGUAGE ->
                AppStrings.pick(
                    lang,
                    "开启后隐藏独立「中/EN」键，底排变为「123 · ，次选 · 空格 · 。三选 · 回车」；可通过上滑空格键 ↑、长按空格键（或中文空闲态点按 ⇧ Shift）切换中英文",
                    "Hides the standalone '中/EN' key ('123 · , 2nd · Space · . 3rd · Enter'); swipe up ↑ on Space, hold Space (or tap ⇧ Shift when idle in Chinese) to switch Chinese/English",
                    "開啟後隱藏獨立「中/EN」鍵，底排變為「123 · ，次選 · 空白鍵 · 。三選 · 換行」；可透過上滑空白鍵 ↑、長按空白鍵（或中文空閒態點按 ⇧ Shift）切換中英文"
                )
        }
    }

    fun formatLiveHeightSummary(metrics: KeyboardMetrics, lang: AppLang): String {
        // The Dp values are truncated by toInt, so 243.6dp shows as 243, while fixedChromeDp is
        // used as it is.
        val frameHeight = metrics.frameHeight.value.toInt()
        val topBar = metrics.fixedChromeDp
        val keyArea = metrics.keyAreaHeight.value.toInt()
        val bottomLift = metrics.liftHeight.value.toInt()
        return AppStrings.pick(
            lang,
            "实时总高度 ${frameHeight}dp（顶栏 ${topBar}dp + 按键区 ${keyArea}dp + 底部垫高 ${bottomLift}dp）",
            "Total Height ${frameHeight}dp (Top Bar ${topBar}dp + Keys ${keyArea}dp + Bottom Lift ${bottomLift}dp)",
            "即時總高度 ${frameHeight}dp（頂欄 ${topBar}dp + 按鍵區 ${keyArea}dp + 底部墊高 ${bottomLift}dp）"
        )
    }
}
