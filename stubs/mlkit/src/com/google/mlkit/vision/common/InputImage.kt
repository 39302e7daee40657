// Stand-in for ML Kit's InputImage (Google's ML Kit is not served by Maven Central): holds the
// bitmap and rotation that TextRecognizer hands on to tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(
    internal val bitmap: Bitmap,
    internal val rotationDegrees: Int,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
