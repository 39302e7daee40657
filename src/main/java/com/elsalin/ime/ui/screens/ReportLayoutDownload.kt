/*
 * Reports an anonymous layout download to ThemeGitBazaarClient, passing the layout id, the
 * "layout" kind and deviceHash.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.ime.bazaar.ThemeGitBazaarClient

internal suspend fun reportLayoutDownload(spec: CustomKeyboardLayoutSpec, deviceHash: String) {
    ThemeGitBazaarClient.reportAnonymousDownload(spec.id, "layout", deviceHash)
}
