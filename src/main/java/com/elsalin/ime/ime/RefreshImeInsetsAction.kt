/*
 * Exposes the service's IME inset refresh as a no-argument function value.
 */
package com.elsalin.ime.ime

internal class RefreshImeInsetsAction(
    private val service: TypeFreeInputMethodService,
) : Function0<kotlin.Unit> {
    override operator fun invoke() {
        service.requestRefreshImeInsets()
    }
}
