/*
 * Sealed outcomes of an update check for a dialog: update available, already current, or an error
 * message.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.network.UpdateCheckInfo

sealed interface SharedUpdateDialogState {
    data class UpdateAvailable(val info: UpdateCheckInfo) : SharedUpdateDialogState
    data class UpToDate(val info: UpdateCheckInfo) : SharedUpdateDialogState
    data class Error(val message: String) : SharedUpdateDialogState
}
