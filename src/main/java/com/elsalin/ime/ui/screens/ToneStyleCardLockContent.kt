/*
 * Supplies the text of a global lock control placed in a row, choosing the wording in the current
 * language from isLocked.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

internal class ToneStyleCardLockContent(
    private val isLocked: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // The wording is the opposite of the current state: true yields the unlock text and false
        // yields the lock text.
        val s = if (isLocked) {
            tr(
                zhCn = "解除全局锁定",
                en = "Unlock Global",
                zhHant = "解除全域鎖定"
            )
        } else {
            tr(
                zhCn = "设为全局固定",
                en = "Lock Globally",
                zhHant = "設為全域固定"
            )
        }
        Text(text = s)
    }

}
