/*
 * Switch callback for one app rule; each call passes the repository a reducer built from the
 * captured rule and the new flag.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppToneRule

/** 切换应用规则启用状态。 */
internal class SetAppRuleEnabledAction(
    private val repository: AppRepository,
    private val rule: AppToneRule,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        repository.updateSettings(SetAppRuleEnabledUpdate(rule, enabled))
    }
}
