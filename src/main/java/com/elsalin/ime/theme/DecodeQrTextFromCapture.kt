package com.elsalin.ime.theme

import java.io.File

/**
 * 解码拍照生成的文件，无论成功与否都会删除该文件。
 */
internal fun decodeQrTextFromCapture(file: File): String =
    try {
        ThemeQrBitmapKit.decodeQrTextFromFile(file)
    } finally {
        // runCatching keeps a delete failure from hiding the decode outcome.
        runCatching { file.delete() }
    }
