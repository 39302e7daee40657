/*
 * Callback that forwards each call to the service's cancelBubbleAction.
 */
package com.elsalin.ime.bubble

internal class CapCancelAction(private val service: TypeFreeBubbleService) : () -> Unit {
    override fun invoke() {
        service.cancelBubbleAction()
    }
}
