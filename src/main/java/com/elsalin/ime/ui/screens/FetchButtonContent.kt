/*
 * Draws the inside of a fetch button. While the shared flag is true it shows a small white
 * spinner, otherwise a refresh icon, and either one is followed by a gap and the same label.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.FetchButtonContent(isFetching: MutableState<Boolean>) {
    // Reading the state's value here makes the row recompose whenever the flag flips.
    if (isFetching.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(15.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // The spinner and its gap take 21 dp, while the icon and its gap take 19 dp, so the label
        // shifts 2 dp when fetching toggles.
        Spacer(Modifier.width(6.dp))
    } else {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
    }
    Text(tr("拉取附加仓库", "Fetch Repository", "拉取附加倉庫"))
}
