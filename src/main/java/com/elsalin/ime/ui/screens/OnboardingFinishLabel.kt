/*
 * Shows the bold label of the onboarding finish step; as a RowScope extension it is meant for a
 * Row-like content slot such as a button's content.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.OnboardingFinishLabel() {
    Text(tr("完成，进入首页", "Finish", "完成，進入首頁"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}
