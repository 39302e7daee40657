/*
 * Holds the inline UI versions and style marker sent to a host; toWireMetadataMap nests them and
 * leaves isDarkTheme out.
 */
package com.elsalin.ime.ime.autofill

/**
 * AndroidX(Jetpack) inline 呈现规范占位。
 *
 * 说明：
 * - 规范“版本声明 + 样式标记位”
 */
data class JetpackInlineStyleSpec(
    val supportedVersions: List<String> = listOf(INLINE_UI_VERSION_V1),
    val styleMarkerKey: String = KEY_STYLE_V1,
    val isDarkTheme: Boolean = false,
) {
    /**
     * 转换为可透传给宿主的规范占位信息。
     *
     * 只透传版本信息和样式标记位。
     */
    fun toWireMetadataMap(): Map<String, Any> = mapOf(
        KEY_INLINE_UI_VERSIONS to supportedVersions,
        INLINE_UI_VERSION_V1 to mapOf(styleMarkerKey to true),
    )

    /**
     * With defaults the map is {KEY_INLINE_UI_VERSIONS: [v1], v1: {style_v1: true}}, so the v1
     * string is both a listed version and a key.
     */
    companion object {
        const val KEY_INLINE_UI_VERSIONS = "androidx.autofill.inline.ui.version:key"
        const val INLINE_UI_VERSION_V1 = "androidx.autofill.inline.ui.version:v1"
        const val KEY_STYLE_V1 = "style_v1"
    }
}
