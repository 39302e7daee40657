/*
 * Settings reducer that deletes app rules by id.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule

/** remove reducer——filter 掉 id 命中的项。 */
internal class RemoveAppRuleUpdate(
    private val rule: AppToneRule,
) : (AppSettings) -> AppSettings {
    /**
     * Every rule with that id is removed, so ids [a, b, c] minus b leave [a, c].
     */
    override fun invoke(current: AppSettings): AppSettings =
        current.copy(appRules = current.appRules.filter { it.id != rule.id })
}
