/*
 * Settings reducer that binds the matching app rule to a new style id.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule

/** apply reducer——精准 copy 目标规则(id 匹配)，其余不动。 */
internal class SetAppRuleStyleUpdate(
    private val rule: AppToneRule,
    private val newStyleId: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings =
        current.copy(
            appRules = current.appRules.map {
                // Only styleId changes on the match, and the new id is stored as given, with no
                // check against the style list.
                if (it.id == rule.id) it.copy(styleId = newStyleId) else it
            },
        )
}
