/*
 * Runs one catalog fetch from the typed git source and clears the fetching flag. On success it
 * passes the catalog up and closes; on failure it shows the message instead.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.bazaar.BazaarFetchResult
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.bazaar.ThemeGitBazaarClient

internal suspend fun fetchCustomCatalog(
    onFetchedCustomCatalog: (String, BazaarFetchedCatalog) -> Unit,
    onDismiss: () -> Unit,
    customGitInput: MutableState<String>,
    isFetching: MutableState<Boolean>,
    statusMsg: MutableState<String>
) {
    // The value is read once before suspending, so text typed during the fetch doesn't change what
    // is passed on.
    val input = customGitInput.value
    val result = ThemeGitBazaarClient.fetchFromGitSource(input)
    // The flag is cleared before branching, so the spinner stops on success and failure alike.
    isFetching.value = false
    when (result) {
        is BazaarFetchResult.Success -> {
            // The value captured before the suspend call is trimmed here, while the fetch
            // used it untrimmed.
            onFetchedCustomCatalog(input.trim(), result.catalog)
            onDismiss()
        }
        is BazaarFetchResult.Failure -> {
            // The dismiss callback isn't called here, so the input stays open with the error
            // shown.
            statusMsg.value = result.message
        }
    }
}
