/*
 * Renders the same amber badge style as EstimatedLabelText, with a longer English wording passed
 * to tr.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber

@Composable
fun IncludesEstimateLabel() {
    // softWrap = false keeps the text on one unbroken line, so a narrow parent clips it sideways
    // instead of breaking it at a word boundary.
    Text(
        tr("含估算", "Includes Est.", "含估算"),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = TypeFreeAmber,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        softWrap = false
    )
}
