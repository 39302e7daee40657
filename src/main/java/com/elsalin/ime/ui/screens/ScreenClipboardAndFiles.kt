package com.elsalin.ime.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast

/** The display name of a document picked through the system file picker, if it has one. */
internal fun resolveDocumentDisplayName(context: Context, uri: Uri): String? =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')

/** Puts plain text on the system clipboard under the given label. */
internal fun writeToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** Copies text to the clipboard and confirms with a short toast. */
internal fun Context.copyTextToClipboard(label: String, text: String, toastMessage: String) {
    writeToClipboard(this, label, text)
    Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
}
