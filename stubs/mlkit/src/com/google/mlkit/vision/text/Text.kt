// Stand-in for ML Kit's recognised Text (Google's ML Kit is not served by Maven Central): blocks
// of lines with their text and bounding boxes, as ViewportOcrExtractor reads them.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
