// Stand-in for ML Kit's Chinese text recognizer options (Google's ML Kit is not served by Maven
// Central). The recognizer built from it reads Simplified Chinese and Latin text through
// tesseract's chi_sim + eng models.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(internal val tesseractLanguages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
