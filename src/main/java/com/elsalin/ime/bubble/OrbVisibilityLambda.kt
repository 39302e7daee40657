/*
 * Suspend callback that sets the view's visibility from the showOrb flag fixed at construction.
 */
package com.elsalin.ime.bubble

import android.view.View
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.CoroutineScope

internal class OrbVisibilityLambda(private val view: ComposeView, private val showOrb: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        view.visibility = if (showOrb) View.VISIBLE else View.GONE
    }
}
