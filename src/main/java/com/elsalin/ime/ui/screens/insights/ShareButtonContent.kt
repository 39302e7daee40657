/*
 * Fills a RowScope as button content, showing a small spinner while isExporting is true and
 * otherwise a share icon, a gap and a bold label.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.ShareButtonContent(isExporting: MutableState<Boolean>) {
    // Reading isExporting.value makes the content recompose when an export starts or ends.
    if (isExporting.value) {
        // The spinner takes the icon's 16dp slot, so the button does not grow while exporting.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        // The icon has no content description because the label beside it names the action.
        Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // The three label strings follow the same language order that AppStrings.pick receives in
        // the action files.
        Text(tr("分享海报", "Share Poster", "分享海報"), fontWeight = FontWeight.Bold)
    }
}
