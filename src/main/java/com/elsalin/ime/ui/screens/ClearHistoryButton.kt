/*
 * Renders the button that confirms a full history clear. On click it calls repository.clearHistory
 * with the checkbox choice, clears the confirm flag, unticks the checkbox and shows a toast
 * matching the choice. Both flags are MutableStates shared with the surrounding screen.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

@Composable
internal fun ClearHistoryButton(
    repository: AppRepository,
    context: Context,
    appLang: AppLang,
    alsoResetStats: MutableState<Boolean>,
    showClearAllConfirm: MutableState<Boolean>
) {
    // The click lambda is rebuilt only when repository, context or appLang change. The two
    // MutableStates are read through .value at click time, so they always give current values
    // without being keys.
    Button(
        onClick = remember(repository, context, appLang) {
            {
                // The choice is captured before it is reset below, because the toast text depends
                // on it. Reading it after the reset would always pick the stats-preserved message.
                val clearStats = alsoResetStats.value
                repository.clearHistory(clearStats)
                // Clearing this flag lets the surrounding confirm UI close once the clear is done.
                showClearAllConfirm.value = false
                // Resetting the choice means the next clear starts unticked, so stats are kept
                // unless the user opts in again.
                alsoResetStats.value = false
                Toast.makeText(
                    context,
                    if (clearStats) AppStrings.pick(appLang, "已清空全部历史记录并清零累计统计", "Cleared all history and reset cumulative stats", "已清空全部歷史記錄並清零累計統計")
                    else AppStrings.pick(appLang, "已清空全部历史记录（已保留纯数字统计）", "Cleared all history (numeric stats preserved)", "已清空全部歷史記錄（已保留純數字統計）"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = Color.White
        )
    ) { Text(AppStrings.pick(appLang, "确认清空", "Clear all", "確認清空")) }
}
