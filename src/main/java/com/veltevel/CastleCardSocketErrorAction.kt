/*
 * Shows the declined dialog with a message naming the unreachable Castle Pay host and port, where
 * port may be null. Its retry restarts the card payment for the same total and items.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

/** Castle Pay socket unreachable flow. */
class CastleCardSocketErrorAction(
    private val activity: MainActivity,
    private val host: String,
    private val port: Int?,
    private val total: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        activity.showPaymentDeclinedDialog(
            activity.castlePaySocketUnreachableMessage(host, port),
            CastleCardPaymentRetryAction(activity, total, items),
        )
    }
}
