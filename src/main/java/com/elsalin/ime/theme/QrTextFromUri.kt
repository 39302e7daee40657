package com.elsalin.ime.theme

import android.content.Context
import android.net.Uri

/**
 * Delegates to ThemeQrBitmapKit; null means no text was returned.
 */
internal fun qrTextFromUri(context: Context, uri: Uri): String? =
    ThemeQrBitmapKit.decodeQrTextFromUri(context, uri)
