/*
 * Suspend callback that sets the view's visibility from the showCap flag fixed at construction.
 */
package com.elsalin.ime.bubble

import android.view.View
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.CoroutineScope

internal class CapVisibilityLambda(private val view: ComposeView, private val showCap: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        view.visibility = if (showCap) View.VISIBLE else View.GONE
    }
}
