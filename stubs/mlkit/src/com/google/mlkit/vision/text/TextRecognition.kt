// Stand-in for ML Kit's TextRecognition entry point (Google's ML Kit is not served by Maven
// Central).
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer =
        TextRecognizer(options.tesseractLanguages)
}
