/*
 * Shows an acknowledgement text from tr and can only be called within a Row's scope.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.KeyboardGotItLabel() {
    Text(tr("知道了", "Got it", "知道了"))
}
