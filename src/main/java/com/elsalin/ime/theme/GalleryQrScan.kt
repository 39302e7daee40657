package com.elsalin.ime.theme

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun galleryQrScan(
    context: Context,
    uri: Uri,
    currentOnFailed: State<(String) -> Unit>,
    currentOnDecoded: State<(ThemeJsonCodec.DecodedThemeOrLayout) -> Unit>,
) {
    // Decoding runs on the Default dispatcher; handleRawQrString then receives the text back on
    // the caller's context.
    handleRawQrString(
        currentOnFailed,
        currentOnDecoded,
        withContext(Dispatchers.Default) {
            decodeGalleryQrText(
                context,
                uri,
            )
        },
    )
}
