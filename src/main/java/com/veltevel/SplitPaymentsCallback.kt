/*
 * Handles an updated set of part payments from the split-payment dialog. It rebuilds the shared
 * payments list. Then, on the UI thread, it recomputes the remaining balance, advances share-plan
 * progress and refreshes the dialog's buttons and list. It either completes the sale once the
 * balance is settled or re-shows the dialog with the next amount filled in. The Ref holders and
 * the list come in through the constructor, so every change here reaches the code that built this
 * callback.
 */
package com.veltevel

import android.app.Dialog
import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.databinding.DialogSplitPaymentBinding
import com.veltevel.ui.BasketItem
import com.veltevel.ui.Money
import com.veltevel.ui.MoneyAmountEntry
import com.veltevel.ui.PartPayment
import com.veltevel.ui.showWithPaymentTheme
import kotlin.jvm.internal.Ref

internal class SplitPaymentsCallback(
    private val payments: MutableList<PartPayment>,
    private val activity: MainActivity,
    private val shareIdxForCard: Int?,
    private val remaining: Ref.DoubleRef,
    private val payableTotal: Double,
    private val sharePaymentsDone: Ref.IntRef,
    private val shareTotalCount: Ref.ObjectRef<Int?>,
    private val binding: DialogSplitPaymentBinding,
    private val tableSplitPay: Boolean,
    private val dialog: Dialog,
    private val settlementTable: Pair<String, String>?,
    private val deferredTableSplit: Boolean,
    private val saleUuid: String,
    private val items: List<BasketItem>,
    private val keepSourceTableOpen: Boolean,
    private val amountEntry: MoneyAmountEntry
) : (List<PartPayment>) -> Unit {
    override fun invoke(newPayments: List<PartPayment>) {
        // The list is cleared and refilled rather than replaced, so the caller's list instance
        // sees the new payments.
        payments.clear()
        // Only the final entry can be tagged: a card payment with no share index takes
        // shareIdxForCard, and earlier entries keep their own values.
        newPayments.forEachIndexed { idx, p ->
            val saved = if (
                idx == newPayments.lastIndex &&
                p.method.equals("card", ignoreCase = true) &&
                p.shareIndex == null &&
                shareIdxForCard != null
            ) {
                p.copy(shareIndex = shareIdxForCard)
            } else {
                p
            }
            payments.add(saved)
        }
        activity.runOnUiThread {
            // Overpayment floors at zero; e.g. a total of 30.00 with 10.00 and 12.50 paid leaves
            // 7.50.
            remaining.element = Money.roundPounds((payableTotal - payments.sumOf { it.amount }).coerceAtLeast(0.0))
            // Progress uses maxOf, so it never moves backwards when a lower share index is paid.
            shareIdxForCard?.let { idx ->
                sharePaymentsDone.element = maxOf(sharePaymentsDone.element, idx)
                val tc = shareTotalCount.element
                // If every share is counted as paid but more than half a penny still remains, the
                // share plan is cleared.
                if (tc != null && sharePaymentsDone.element >= tc && remaining.element > 0.005) {
                    activity.clearSharePlan(shareTotalCount, sharePaymentsDone)
                }
            }
            activity.updateSplitRemaining(binding, remaining.element, payableTotal, tableSplitPay)
            // The 0.005 tolerance absorbs floating-point residue; Complete and Card are always
            // enabled in opposite states.
            binding.btnSplitComplete.isEnabled = remaining.element <= 0.005
            binding.btnSplitCard.isEnabled = remaining.element > 0.005
            activity.refreshShareButton(binding, remaining, shareTotalCount, sharePaymentsDone)
            activity.refreshSplitPaymentsList(binding, shareTotalCount, payments, sharePaymentsDone, remaining)
            // A settled balance finishes the sale at once, with no further tap.
            if (remaining.element <= 0.005) {
                activity.completeSaleAndClose(
                    remaining,
                    payments,
                    payableTotal,
                    settlementTable,
                    dialog,
                    deferredTableSplit,
                    saleUuid,
                    items,
                    tableSplitPay,
                    keepSourceTableOpen
                )
            } else if (activity.shareSplitActive(shareTotalCount, sharePaymentsDone)) {
                // While a share split is active, the next share amount is filled in; when none is
                // computed, the whole remaining balance is used.
                val adj = activity.currentShareAmount(remaining, shareTotalCount, sharePaymentsDone) ?: remaining.element
                activity.setAmountField(amountEntry, binding, adj)
                dialog.showWithPaymentTheme()
                // The toast numbers the next share as done + 1, e.g. 2 of 3 after one share.
                shareTotalCount.element?.let { tc ->
                    TillToast.show(
                        activity,
                        activity.getString(
                            R.string.split_share_adjusted,
                            sharePaymentsDone.element + 1,
                            tc,
                            activity.fmt(adj)
                        ),
                        Toast.LENGTH_SHORT
                    )
                }
            } else {
                // With no active share split, the full remaining balance is filled in and the
                // dialog is shown again.
                activity.setAmountField(amountEntry, binding, remaining.element)
                dialog.showWithPaymentTheme()
            }
        }
    }
}
