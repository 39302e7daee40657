/*
 * Renders the label for a space long-press option, taking its text from KeyboardStudioV391Helper
 * for the card language, at 12sp and bold only when the option is selected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.AppLang

@Composable
internal fun SpaceActionChipLabel(
    action: SpaceLongPressAction,
    cardLang: AppLang,
    selected: Boolean,
) {
    Text(
        KeyboardStudioV391Helper.spaceLongPressOptionLabel(action, cardLang),
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
    )
}
