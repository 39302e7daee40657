/*
 * Models the three outcomes an update check can show in a dialog.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.network.UpdateCheckInfo

sealed interface UpdateDialogState {
    /**
     * Both this case and the up-to-date case carry the full check info.
     */
    data class UpdateAvailable(val info: UpdateCheckInfo) : UpdateDialogState
    data class UpToDate(val info: UpdateCheckInfo) : UpdateDialogState
    data class Error(val message: String) : UpdateDialogState
}
