package com.elsalin.ime.theme

/**
 * 扫一扫触发器：分别启动相机扫描与相册扫描。
 */
data class ThemeQrScanController(
    val launchCameraScan: () -> Unit,
    val launchGalleryScan: () -> Unit,
)
