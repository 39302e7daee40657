/*
 * Shows the lifetime-promise sentence in the language given by appLang, as small, muted text with
 * 12dp padding on every side.
 */
package com.elsalin.ime.pro

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import com.elsalin.ime.i18n.AppLang

private class ProPaywallLifetimeNote(private val appLang: AppLang) {
    @Composable
    operator fun invoke() {
        // The wording for each language comes wholly from
        // ProEntitlementManager.localizedLifetimePromise rather than from tr.
        val lifetimePromise = ProEntitlementManager.localizedLifetimePromise(appLang)
        Text(
            lifetimePromise,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 17.sp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
