/*
 * Uses the same wordings as KeyboardGotItLabel, except that its English wording capitalizes It.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.OfflineGotItLabel() {
    Text(tr("知道了", "Got It", "知道了"))
}
