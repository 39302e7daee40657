/*
 * Draws the label inside a row for the lifetime Pro activation button, switching between a busy
 * look and an idle look based on a MutableState<Boolean> passed in by the caller. The label reads
 * .value during composition, so when other code flips that state, this label recomposes with the
 * other branch.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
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

private class ProPaywallActivateLabel(private val isActivating: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // When true, it shows a 16dp spinner tinted onPrimary with the verifying text. When false,
        // it shows a lock icon with the call to activate.
        if (isActivating.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            // The gap differs by branch: 8dp after the 16dp spinner, and 6dp after the 15dp lock
            // icon.
            Spacer(Modifier.width(8.dp))
            Text(
                tr("正在校验激活码…", "Verifying license…", "正在校驗啟用碼…"),
                fontWeight = FontWeight.Bold,
            )
        } else {
            // The contentDescription is null, so the icon adds no spoken label of its own. Only
            // the adjacent text describes the button.
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                tr("立即激活永久 Pro", "Activate Lifetime Pro", "立即啟用永久 Pro"),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
