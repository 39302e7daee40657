/*
 * Displays an already generated QR bitmap as a Compose image; it does no encoding itself and only
 * converts the Android bitmap for drawing.
 */
package com.elsalin.ime.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
fun QrBitmapImage(qrBitmap: Bitmap) {
    // Padding is applied before size, so the picture draws at 210dp inside a 230dp footprint.
    Image(
        bitmap = qrBitmap.asImageBitmap(),
        contentDescription = "TypeFree Lossless Theme QR",
        modifier = Modifier.padding(10.dp).size(210.dp)
    )
}
