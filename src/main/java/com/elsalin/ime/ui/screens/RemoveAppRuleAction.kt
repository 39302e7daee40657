/*
 * Deletes one app rule when invoked: it resolves a display name, hands the repository a reducer
 * that drops the rule, then shows a short localized toast.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** 删除应用规则:reducer 剔除 id 命中项 + Toast 反馈。 */
internal class RemoveAppRuleAction(
    private val rule: AppToneRule,
    private val appLang: AppLang,
    private val repository: AppRepository,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The name is resolved before the update; a blank localized name falls back to the package
        // name, so the toast never shows empty quotes.
        val appName = localizedRuleAppName(rule, appLang)
            .toString()
            .ifBlank { rule.packageName }
        repository.updateSettings(RemoveAppRuleUpdate(rule))
        Toast.makeText(
            context,
            AppStrings.pick(appLang, "已移除「$appName」规则", "Removed rule for \"$appName\"", "已移除「$appName」規則"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
