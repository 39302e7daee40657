/*
 * Callback for choosing a style for one app rule; each chosen style id is wrapped in a reducer and
 * passed to the repository.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppToneRule

/** 切换应用规则绑定的风格。 */
internal class SetAppRuleStyleAction(
    private val repository: AppRepository,
    private val rule: AppToneRule,
) : (String) -> Unit {
    override fun invoke(newStyleId: String) {
        repository.updateSettings(SetAppRuleStyleUpdate(rule, newStyleId))
    }
}
