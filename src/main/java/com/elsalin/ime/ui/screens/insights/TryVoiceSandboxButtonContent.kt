/*
 * Fills a button inviting the user to try the voice sandbox. The Row places a 16 dp microphone
 * icon, a 6 dp gap and a bold label in sequence.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons

@Composable
fun RowScope.TryVoiceSandboxButtonContent() {
    // contentDescription is null because the label beside it already names the action, leaving the
    // icon decorative.
    Icon(
        imageVector = TypeFreeIcons.mic,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(tr("去语音沙盒试说一下", "Try Voice Sandbox", "去語音沙盒試說一下"), fontWeight = FontWeight.Bold)
}
