package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.bazaar.BazaarMarketStats
import com.elsalin.ime.bazaar.ThemeGitBazaarClient
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

suspend fun syncOfficialBazaar(
    context: Context,
    lang: AppLang,
    isRefreshingOfficial: MutableState<Boolean>,
    officialOrCustomCatalog: MutableState<BazaarFetchedCatalog?>,
    liveServerStats: MutableState<Map<String, BazaarMarketStats>>
) {
    val fresh = ThemeGitBazaarClient.refreshOfficialCatalog(context)
    val freshStats = ThemeGitBazaarClient.fetchLiveMarketStats()
    // Cleared only after both fetches finish, and whatever they return, so the spinner stays up
    // for the whole sync.
    isRefreshingOfficial.value = false
    // A null catalog or empty stats keeps the previous value instead of blanking the screen; the
    // success toast is shown only when a catalog came back.
    if (fresh != null) officialOrCustomCatalog.value = fresh
    if (freshStats.isNotEmpty()) liveServerStats.value = freshStats
    if (fresh != null) {
        Toast.makeText(
            context,
            AppStrings.pick(lang, "✓ 已同步官方集市", "✓ Synced Official Bazaar", "✓ 已同步官方集市"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
