package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr

@Composable
fun RowScope.VerifyKeyButtonContent(isVerifyingKey: Boolean) {
    if (isVerifyingKey) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        // The 8 dp gap separates the spinner from the message; both branches use bold text, so the
        // label weight stays the same across states.
        Spacer(Modifier.width(8.dp))
        Text(
            tr(
                "正在校验接口连通性…",
                "Verifying API connection…",
                "正在校驗介面連通性…",
            ),
            fontWeight = FontWeight.Bold,
        )
    } else {
        Text(
            tr(
                "授权麦克风并验证启用",
                "Allow Mic & Verify Key",
                "授權麥克風並驗證啟用",
            ),
            fontWeight = FontWeight.Bold,
        )
    }
}
