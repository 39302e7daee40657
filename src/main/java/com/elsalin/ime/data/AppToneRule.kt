package com.elsalin.ime.data

import java.util.UUID

/**
 * Per-app tone override, mapping [packageName] to [styleId].
 */
data class AppToneRule(
    val id: String = UUID.randomUUID().toString(),
    val packageName: String,
    val appName: String,
    val styleId: String,
    val enabled: Boolean = true,
)
