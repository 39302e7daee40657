/*
 * Refreshes the official catalog through the bazaar client and writes it into the shared catalog
 * state.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.bazaar.ThemeGitBazaarClient

internal suspend fun loadOfficialCatalog(
    context: Context,
    officialOrCustomCatalog: MutableState<BazaarFetchedCatalog?>,
) {
    val official = ThemeGitBazaarClient.refreshOfficialCatalog(context)
    // A null result keeps whatever catalog the state already held.
    if (official != null) officialOrCustomCatalog.value = official
}
