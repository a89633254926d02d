/*
 * Turns a Nearpay payment result into the till's response on the UI thread. Approved results go to
 * onApproved, cancelled ones show a cancellation dialog, and declined or failed ones show a
 * declined dialog that offers retry. The activity's cardPaymentCancelledByUser flag suppresses
 * every one of these outcomes. The flag is reset after each result, so it only affects one
 * payment.
 */
package com.veltevel

import com.veltevel.data.nearpay.NearpayPaymentUiResult

internal class BeginPurchaseResultHandler(
    private val activity: MainActivity,
    private val onApproved: (String, String, String, String?) -> Unit,
    private val onCancel: (() -> Unit)?,
    private val onRetry: () -> Unit,
) : (NearpayPaymentUiResult) -> Unit {

    override fun invoke(result: NearpayPaymentUiResult) {
        activity.runOnUiThread {
            activity.clearNearpayCheckoutPaymentStatus()
            // Only non-approved results bring the POS screen back to the front.
            if (result.kind != NearpayPaymentUiResult.Kind.APPROVED) {
                activity.bringPosToFront()
            }
            when (result.kind) {
                NearpayPaymentUiResult.Kind.APPROVED -> {
                    if (!activity.cardPaymentCancelledByUser) {
                        // With no intentUuid, the identifier falls back to "nearpay-" plus the
                        // current epoch milliseconds, and a null status becomes an empty string.
                        onApproved(
                            result.intentUuid ?: "nearpay-${System.currentTimeMillis()}",
                            result.status.orEmpty(),
                            result.message,
                            result.paymentAccountReference,
                        )
                    }
                }
                NearpayPaymentUiResult.Kind.CANCELLED -> {
                    if (!activity.cardPaymentCancelledByUser) {
                        // Without an onCancel callback, the dialog overload that takes no callback
                        // is used.
                        if (onCancel != null) {
                            activity.showPaymentCancelledDialog(onCancel)
                        } else {
                            activity.showPaymentCancelledDialog()
                        }
                    }
                }
                NearpayPaymentUiResult.Kind.DECLINED,
                NearpayPaymentUiResult.Kind.FAILED,
                -> {
                    if (!activity.cardPaymentCancelledByUser) {
                        activity.showPaymentDeclinedDialog(
                            result.message,
                            onRetry,
                            onCancel,
                        )
                    }
                }
                else -> Unit
            }
            // The reset runs for every kind, including the kinds the else branch ignores.
            activity.cardPaymentCancelledByUser = false
        }
    }
}
