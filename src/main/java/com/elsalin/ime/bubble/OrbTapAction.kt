/*
 * Callback that forwards each call to the service's handleBubbleTap.
 */
package com.elsalin.ime.bubble

internal class OrbTapAction(private val service: TypeFreeBubbleService) : () -> Unit {
    override fun invoke() {
        service.handleBubbleTap()
    }
}
