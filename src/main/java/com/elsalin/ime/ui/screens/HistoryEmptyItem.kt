/*
 * Shows the empty-history illustration, telling it whether history retention is set to never, read
 * from the settings state on each composition.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRetention

class HistoryEmptyItem(
    private val settings: State<AppSettings>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                EmptyHistoryIllustration(settings.value.historyRetention == HistoryRetention.NEVER)
    }
}
