/*
 * Queries the package manager for launcher activities on the default dispatcher, away from the
 * main thread, and turns them into name and package options.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Launchable apps other than this one, one entry per package, sorted by name.
internal suspend fun loadInstalledApps(context: Context): List<InstalledAppOption> = withContext(Dispatchers.Default) {
    try {
        val pm = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfos = pm.queryIntentActivities(launcherIntent, 0)
        // A package with several launcher activities yields several entries, and distinctBy keeps
        // only the first of them.
        resolveInfos
            .mapNotNull { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName?.trim().orEmpty()
                if (packageName.isEmpty() || packageName == context.packageName) return@mapNotNull null
                // A missing or blank label falls back to the package name.
                val appName = resolveInfo.loadLabel(pm)?.toString()?.trim().orEmpty().ifBlank { packageName }
                InstalledAppOption(appName = appName, packageName = packageName)
            }
            .distinctBy { it.packageName }
            .sortedBy { it.appName.lowercase() }
    } catch (e: Exception) {
        // Any exception yields an empty list instead of propagating to the caller.
        emptyList()
    }
}
