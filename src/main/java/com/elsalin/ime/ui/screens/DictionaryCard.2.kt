package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings

/**
 * The LazyItemScope receiver means this card can only be placed inside a lazy list item, such as a
 * LazyColumn entry.
 */
@Composable
fun LazyItemScope.DictionaryCard(
    repository: AppRepository,
    isDark: Boolean,
    settings: State<AppSettings>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.52f))
    ) {
        DictionaryCardContent(repository, isDark, settings)
    }
}
