package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
fun PackBadge(
    item: OnboardingStepPinyinDictPacks.PackCardItem,
    isChecked: Boolean,
) {
    // Only the color depends on isChecked; padding, weight and style stay fixed, so toggling does
    // not resize the badge.
    Text(
        item.badge,
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (isChecked) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}
