/*
 * Settings reducer that sets the enabled flag of the rule whose id matches.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule

/** enabled reducer——精准 copy 目标规则(id 匹配)，其余不动。 */
internal class SetAppRuleEnabledUpdate(
    private val rule: AppToneRule,
    private val enabled: Boolean,
) : (AppSettings) -> AppSettings {
    /**
     * Rules that do not match keep their instances; if no id matches, the list keeps the same
     * contents.
     */
    override fun invoke(current: AppSettings): AppSettings =
        current.copy(
            appRules = current.appRules.map { if (it.id == rule.id) it.copy(enabled = enabled) else it },
        )
}
