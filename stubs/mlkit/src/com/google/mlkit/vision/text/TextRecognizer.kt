// Stand-in for ML Kit's TextRecognizer (Google's ML Kit is not served by Maven Central and its
// on-device model is not available here). process() writes the bitmap as a PPM image and hands it
// to Debian's tesseract (`tesseract ... tsv`); the TSV rows become blocks and lines with boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor(private val languages: String) {

    fun process(image: InputImage): Task<Text> {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        // Pixels are read on the calling thread, before the bitmap can be recycled.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val rotation = image.rotationDegrees
        return Task.runAsync("mlkit-stub-ocr") { recognize(pixels, w, h, rotation) }
    }

    private fun recognize(source: IntArray, sw: Int, sh: Int, rotation: Int): Text {
        // The image is turned upright by rotation degrees clockwise, as ML Kit does.
        val turns = ((rotation / 90) % 4 + 4) % 4
        val w = if (turns % 2 == 0) sw else sh
        val h = if (turns % 2 == 0) sh else sw
        val pixels = IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            when (turns) {
                1 -> source[(sh - 1 - x) * sw + y]
                2 -> source[(sh - 1 - y) * sw + (sw - 1 - x)]
                3 -> source[x * sw + (sw - 1 - y)]
                else -> source[i]
            }
        }
        val ppm = File.createTempFile("mlkit_stub_", ".ppm")
        try {
            val header = "P6\n$w $h\n255\n".toByteArray()
            val body = ByteArray(w * h * 3)
            for (i in pixels.indices) {
                val p = pixels[i]
                body[i * 3] = (p shr 16).toByte()
                body[i * 3 + 1] = (p shr 8).toByte()
                body[i * 3 + 2] = p.toByte()
            }
            ppm.writeBytes(header + body)
            val process = ProcessBuilder(
                System.getenv("TESSERACT_BIN") ?: "tesseract", ppm.absolutePath, "stdout",
                "-l", languages, "tsv",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IOException("tesseract exited with $code")
            return parseTsv(tsv)
        } finally {
            ppm.delete()
        }
    }

    // Columns: level page block par line word left top width height conf text. Level 4 rows give
    // a line's box, level 5 rows its words.
    private fun parseTsv(tsv: String): Text {
        val blocks = LinkedHashMap<Int, LinkedHashMap<String, Pair<Rect, StringBuilder>>>()
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val level = c[0].toIntOrNull() ?: continue
            val block = c[2].toIntOrNull() ?: continue
            val lineKey = "${c[3]}/${c[4]}"
            val left = c[6].toInt()
            val top = c[7].toInt()
            val box = Rect(left, top, left + c[8].toInt(), top + c[9].toInt())
            val lines = blocks.getOrPut(block) { LinkedHashMap() }
            when (level) {
                4 -> lines[lineKey] = box to StringBuilder()
                5 -> {
                    val word = c[11].trim()
                    if (word.isEmpty()) continue
                    val sb = lines.getOrPut(lineKey) { box to StringBuilder() }.second
                    // Words are spaced apart except between two non-ASCII characters (CJK text).
                    if (sb.isNotEmpty() && (sb.last().code < 128 || word.first().code < 128)) sb.append(' ')
                    sb.append(word)
                }
            }
        }
        return Text(
            blocks.values.map { lines ->
                Text.TextBlock(
                    lines.values.filter { it.second.isNotEmpty() }
                        .map { (box, sb) -> Text.Line(sb.toString(), box) },
                )
            }.filter { it.lines.isNotEmpty() },
        )
    }
}
