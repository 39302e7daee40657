/*
 * Drag callback that passes each dx, dy pair unchanged to the service's moveWindowBy.
 */
package com.elsalin.ime.bubble

internal class OrbMoveAction(private val service: TypeFreeBubbleService) : (Float, Float) -> Unit {
    override fun invoke(dx: Float, dy: Float) {
        service.moveWindowBy(dx, dy)
    }
}
