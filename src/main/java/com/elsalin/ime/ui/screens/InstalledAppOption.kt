/*
 * Pairs a display name with its package name for one installed app.
 */
package com.elsalin.ime.ui.screens

internal data class InstalledAppOption(
    val appName: String,
    val packageName: String
)
