/*
 * Shows the short name of the current double pinyin layout as small semibold text, colored emerald
 * when the onboarding typing choice is DOUBLE_FLYPY and muted otherwise.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun SelectedLayoutShortLabel(
    selectedDoublePinyinLayout: DoublePinyinLayout,
    appLang: AppLang,
    selectedChoice: OnboardingTypingChoice,
) {
    // The text always follows the layout argument, whatever the choice is; only the color reflects
    // the choice, so the name stays visible but muted.
    Text(
        text = AppStrings.doublePinyinLayoutShortLabel(selectedDoublePinyinLayout, appLang),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (selectedChoice == OnboardingTypingChoice.DOUBLE_FLYPY) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}
