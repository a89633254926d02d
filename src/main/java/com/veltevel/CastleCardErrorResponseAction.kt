/*
 * Shows the declined dialog for a failed Castle Pay request, with a retry that restarts the card
 * payment for the same total and items.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

/** Castle Pay error flow. */
class CastleCardErrorResponseAction(
    private val activity: MainActivity,
    private val e: Throwable,
    private val host: String,
    private val port: Int?,
    private val total: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        // When the exception has no message, the text falls back to the unreachable-socket message
        // built from host and port, which may be null.
        activity.showPaymentDeclinedDialog(
            e.message ?: activity.castlePaySocketUnreachableMessage(host, port),
            CastleCardPaymentRetryAfterErrorAction(activity, total, items),
        )
    }
}
