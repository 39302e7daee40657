package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.DeleteSelectedLabel(validSelectedIds: Set<String>) {
    // The count comes from validSelectedIds, not the raw selection. Keep it in all three language
    // variants.
    Text(
        text =
            tr(
                "确认删除 (${validSelectedIds.size})",
                "Delete (${validSelectedIds.size})",
                "確認刪除 (${validSelectedIds.size})",
            ),
    )
}
