/*
 * Shows the localized label for a keycap badge mode in the card's language, on one 11.5sp line
 * that ends in an ellipsis when it does not fit.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.AppStrings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.KeycapBadgeMode
import com.elsalin.ime.i18n.AppLang

@Composable
internal fun KeycapBadgeLabel(mode: KeycapBadgeMode, cardLang: AppLang) {
    Text(
        AppStrings.keycapBadgeModeLabel(mode, cardLang),
        fontSize = 11.5.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
