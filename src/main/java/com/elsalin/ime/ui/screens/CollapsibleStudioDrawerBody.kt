/*
 * Lays out the expanded body of a collapsible drawer as a faint divider followed by the caller's
 * content, stacked in a full-width column. Because it extends AnimatedVisibilityScope, it can only
 * be called inside AnimatedVisibility content.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 挂到 [androidx.compose.animation.AnimatedVisibility] 展开内容区 */
@Composable
internal fun AnimatedVisibilityScope.CollapsibleStudioDrawerBody(
    content: @Composable () -> Unit,
) {
    // Top padding is zero so the divider sits right under the header, and spacedBy(12.dp) also
    // puts 12dp between the divider and the first content item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
        content = {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
            )
            content()
        },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    )
}
