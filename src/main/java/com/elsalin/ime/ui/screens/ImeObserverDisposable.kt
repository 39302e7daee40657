/*
 * Dispose hook for an effect that watches both the lifecycle and the default-IME setting. It
 * removes the lifecycle observer and then unregisters the content observer.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ImeObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val disposableEffectScope: DisposableEffectScope,
    private val context: Context,
    private val defaultImeObserver: ContentObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // runCatching swallows any exception from unregistering, so it cannot escape dispose.
        runCatching { context.contentResolver.unregisterContentObserver(defaultImeObserver) }
    }
}
