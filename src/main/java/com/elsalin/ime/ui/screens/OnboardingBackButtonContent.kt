/*
 * Puts a left arrow and a Back label side by side as the content of an onboarding back control; as
 * a RowScope extension it must be called inside a Row-like scope.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.OnboardingBackButtonContent() {
    // The auto-mirrored arrow flips in right-to-left layouts, and its content description repeats
    // the label text.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tr("上一步", "Back", "上一步"), modifier = Modifier.size(18.dp))
    Text(tr("上一步", "Back", "上一步"), style = MaterialTheme.typography.labelLarge)
}
