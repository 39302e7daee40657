/*
 * Confirm action for resetting statistics. It clears the repository's daily stats, hides the
 * confirmation by clearing the shared flag, and shows a short localized toast. It uses the error
 * colour with white text to mark the action as destructive.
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
import androidx.compose.ui.graphics.Color
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

@Composable
internal fun ResetStatsConfirmButton(
    repository: AppRepository,
    context: Context,
    appLang: AppLang,
    showResetStatsConfirm: MutableState<Boolean>
) {
    // The steps run in order on click: reset the data, close the dialog, then show the toast. The
    // toast text comes from AppStrings.pick using the explicit appLang.
    Button(
        onClick = {
            repository.resetDailyStats()
            showResetStatsConfirm.value = false
            Toast.makeText(
                context,
                AppStrings.pick(appLang, "已重置累计纯数字统计与里程碑", "Numeric stats & milestones reset", "已重置累計純數字統計與里程碑"),
                Toast.LENGTH_SHORT
            ).show()
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = Color.White
        )
    ) {
        // The button label comes from tr, not from appLang, so it can resolve its language
        // differently from the toast.
        Text(tr("确认清除", "Confirm & Reset", "確認清除"))
    }
}
