/*
 * Finishes a split-payment sale after every part payment has been collected, on one of two paths.
 * When `deferredTableSplit` is set, the view model completes a pending table split. Otherwise it
 * saves a new split transaction. A successful path kicks the cash drawer, clears the basket and
 * any open-amount numpad, updates the table state, and then shows the success dialog with a
 * receipt print action on the UI thread. Whatever happens, the processing dialog `procDialog` is
 * dismissed at the end.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.compliance.ComplianceGate
import com.veltevel.data.log.TillToast
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.ProductListViewModel
import com.veltevel.ui.showWithPaymentTheme

/**
 * All inputs are fixed when the object is built, so the receipt and dialog use these `items` and
 * `payments` values, not the basket as it is after `clearBasket` runs. `table` holds a stored sale
 * id as `first` and a table name as `second`.
 */
class SplitPaymentCompletion(
    private val deferredTableSplit: Boolean,
    private val activity: MainActivity,
    private val payments: List<com.veltevel.ui.PartPayment>,
    private val change: Double,
    private val saleUuid: String,
    private val items: List<com.veltevel.ui.BasketItem>,
    private val payableTotal: Double,
    private val table: Pair<String, String>?,
    private val tableSplitPay: Boolean,
    private val keepSourceTableOpen: Boolean,
    private val dialog: Dialog,
    private val procDialog: Dialog?
) {
    /**
     * Suspends while the view model records the sale. Work that touches views is posted with
     * `runOnUiThread`, so the caller's coroutine does not need to be on the main thread.
     */
    suspend fun completeSaleAndClose() {
        try {
                            // The deferred path hands the payments to the view model's pending
                            // table split and reacts to a Success or Error result. The other path
                            // always goes on to the success flow once `saveSplitTransaction`
                            // returns.
                            if (deferredTableSplit) {
                                // The reference is the current epoch milliseconds with a "TXN-"
                                // prefix, for example "TXN-1700000000000".
                                val clientTxnId = "TXN-${System.currentTimeMillis()}"
                                // A negative `change` is clamped to 0.0 before it is recorded, for
                                // example -0.50 becomes 0.0. The same clamp is applied on the
                                // receipt.
                                when (
                                    val tableResult = activity.viewModel.completePendingTableSplitPay(
                                        reference = clientTxnId,
                                        payments = payments,
                                        changeGiven = change.coerceAtLeast(0.0),
                                        saleUuid = saleUuid
                                    )
                                ) {
                                    is ProductListViewModel.TableSplitCompleteResult.Success -> {
                                        // Drawer kick, basket clear and table sync all happen
                                        // before any UI work is posted.
                                        activity.requestCashDrawerKickIfEligible("split", items, payments)
                                        activity.viewModel.clearBasket(false)
                                        activity.viewModel.syncCurrentTableTotalFromJournal()
                                        activity.clearNumpadIfOpenAmountMode()
                                        // In this path the sale id comes from the view model's
                                        // result, while `reference` keeps the locally built "TXN-"
                                        // string. It is never marked as a stored-sale settlement.
                                        val completedSale = CompletedSale(
                                            clientTxnId = tableResult.clientTxnId,
                                            reference = clientTxnId,
                                            total = payableTotal,
                                            storedSaleSettlement = false
                                        )
                                        activity.runOnUiThread {
                                            activity.resetTillLayoutAfterSale()
                                            // Adds up the per-item `discountAmount` values for the
                                            // receipt's discount line.
                                            val totalDiscount = items.sumOf { it.discountAmount }
                                            // Builds the receipt's payment label from the distinct
                                            // upper-cased methods, in order. For example, "cash",
                                            // "Card" and "card" become "CASH+CARD". An empty
                                            // payments list joins to "", which becomes "SPLIT".
                                            val labelForReceipt = payments.map { it.method.uppercase() }
                                                .distinct()
                                                .joinToString("+")
                                                .ifBlank { "SPLIT" }
                                            val printAction = activity.buildSaleReceiptPrintAction(
                                                clientTxnId = completedSale.clientTxnId,
                                                items = items,
                                                total = payableTotal,
                                                discountTotal = totalDiscount,
                                                change = change.coerceAtLeast(0.0),
                                                paymentLabel = labelForReceipt
                                            )
                                            // A change of 0.0 or less shows "Thank you!".
                                            // Otherwise the formatted change amount is shown.
                                            val subtitle = if (change > 0.0) "${activity.fmt(change)} change" else "Thank you!"
                                            // True only when at least one payment's method is
                                            // "cash" (any case) and `ComplianceGate` reports a
                                            // Norway venue.
                                            val paidArtifactNorway = payments.any { it.method.equals("cash", ignoreCase = true) } &&
                                                ComplianceGate.isNorwayVenue(activity)
                                            activity.showPaymentSuccessDialog(
                                                subtitle = subtitle,
                                                onPrint = printAction,
                                                completedSale = completedSale,
                                                paidArtifactNorway = paidArtifactNorway
                                            )
                                        }
                                    }
                                    is ProductListViewModel.TableSplitCompleteResult.Error -> {
                                        // On error nothing is cleared, so the basket and table
                                        // stay as they were. The message is shown and `dialog` is
                                        // displayed with the payment theme.
                                        activity.runOnUiThread {
                                            TillToast.show(
                                                activity,
                                                tableResult.message,
                                                android.widget.Toast.LENGTH_LONG
                                            )
                                            dialog.showWithPaymentTheme()
                                        }
                                    }
                                }
                            } else {
                                val clientTxnId = "TXN-${System.currentTimeMillis()}"
                                // The locally built reference is passed as both `reference` and
                                // `clientTxnId`. The id that is returned is what the completed
                                // sale and receipt use.
                                val txnId = activity.viewModel.saveSplitTransaction(
                                    reference = clientTxnId,
                                    items = items,
                                    payments = payments,
                                    changeGiven = change.coerceAtLeast(0.0),
                                    saleUuid = saleUuid,
                                    storedSaleId = table?.first,
                                    tableName = table?.second,
                                    itemsAlreadyOnTab = tableSplitPay,
                                    clientTxnId = clientTxnId
                                )
                                activity.requestCashDrawerKickIfEligible("split", items, payments)
                                activity.viewModel.clearBasket(false)
                                // There are three outcomes. If the source table is not kept and
                                // one is open, it is cleared. If it is kept, its total is synced
                                // from the journal. If it is not kept and no table is open,
                                // nothing happens.
                                if (!keepSourceTableOpen && activity.viewModel.currentTable.value != null) {
                                    activity.viewModel.clearCurrentTable()
                                } else if (keepSourceTableOpen) {
                                    activity.viewModel.syncCurrentTableTotalFromJournal()
                                }
                                activity.clearNumpadIfOpenAmountMode()
                                // This counts as a stored-sale settlement only when a table was
                                // given and is not being kept open. For example, a table with
                                // `keepSourceTableOpen = true` gives false.
                                val completedSale = CompletedSale(
                                    clientTxnId = txnId,
                                    reference = clientTxnId,
                                    total = payableTotal,
                                    storedSaleSettlement = table != null && !keepSourceTableOpen
                                )
                                activity.runOnUiThread {
                                    activity.resetTillLayoutAfterSale()
                                    val totalDiscount = items.sumOf { it.discountAmount }
                                    val labelForReceipt = payments.map { it.method.uppercase() }
                                        .distinct()
                                        .joinToString("+")
                                        .ifBlank { "SPLIT" }
                                    val printAction = activity.buildSaleReceiptPrintAction(
                                        clientTxnId = completedSale.clientTxnId,
                                        items = items,
                                        total = payableTotal,
                                        discountTotal = totalDiscount,
                                        change = change.coerceAtLeast(0.0),
                                        paymentLabel = labelForReceipt
                                    )
                                    val subtitle = if (change > 0.0) "${activity.fmt(change)} change" else "Thank you!"
                                    val paidArtifactNorway = payments.any { it.method.equals("cash", ignoreCase = true) } &&
                                        ComplianceGate.isNorwayVenue(activity)
                                    activity.showPaymentSuccessDialog(
                                        subtitle = subtitle,
                                        onPrint = printAction,
                                        completedSale = completedSale,
                                        paidArtifactNorway = paidArtifactNorway
                                    )
                                }
                            }
        } finally {
            // This runs in `finally`, so the processing dialog is closed after success, after an
            // error result, and also when a call throws. A null `procDialog` is skipped.
            activity.runOnUiThread {
                procDialog?.dismiss()
            }
        }
    }
}
