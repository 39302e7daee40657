/*
 * Click action that copies a chosen installed app's package and name into the form state.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.AppToneRule

internal data class AddAppRuleSelectAppAction(
    private val app: InstalledAppOption,
    private val existing: AppToneRule?,
    private val packageNameDelegate: MutableState<String>,
    private val appNameDelegate: MutableState<String>,
    private val selectedStyleIdDelegate: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        packageNameDelegate.value = app.packageName
        appNameDelegate.value = app.appName
        // Style changes only when a rule already exists; otherwise the current selection is kept.
        existing?.let { selectedStyleIdDelegate.value = it.styleId }
    }
}
