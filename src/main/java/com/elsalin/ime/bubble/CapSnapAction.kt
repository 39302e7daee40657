/*
 * Callback that forwards each call to the service's snapWindowToEdge.
 */
package com.elsalin.ime.bubble

internal class CapSnapAction(private val service: TypeFreeBubbleService) : () -> Unit {
    override fun invoke() {
        service.snapWindowToEdge()
    }
}
