package com.elsalin.ime.ui.screens

import android.net.Uri
import com.elsalin.core.offline.LocalModelDescriptor

/**
 * A null Uri with an empty name means that file has not been picked yet.
 */
internal data class LocalSlmImportDialogState(
    val targetModel: LocalModelDescriptor,
    val ggufUri: Uri? = null,
    val ggufName: String = "",
    val loraUri: Uri? = null,
    val loraName: String = ""
)
