package com.elsalin.ime.theme

import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun takePictureQrScan(
    file: File,
    currentOnFailed: State<(String) -> Unit>,
    currentOnDecoded: State<(ThemeJsonCodec.DecodedThemeOrLayout) -> Unit>,
) {
    handleRawQrString(
        currentOnFailed,
        currentOnDecoded,
        withContext(Dispatchers.Default) {
            // This call always deletes the capture file, so it cannot be scanned again afterwards.
            decodeQrTextFromCapture(
                file,
            )
        },
    )
}
