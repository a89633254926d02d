/*
 * Click listener for the split payment dialog's secondary action. It forwards the binding, the
 * shared Ref boxes, the dialog, totals, method labels and flags, with the clicked view, to
 * MainActivity.onSplitPaymentSecondary.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.ui.MoneyAmountEntry
import kotlin.jvm.internal.Ref

internal class SplitPaymentSecondaryListener(
    private val binding: com.veltevel.databinding.DialogSplitPaymentBinding,
    private val amountRef: Ref.DoubleRef,
    private val activity: MainActivity,
    private val countRef: Ref.IntRef,
    private val splitDialog: Dialog,
    private val sel: List<com.veltevel.ui.BasketItem>,
    private val primaryLabel: String,
    private val extraMethods: List<String>,
    private val resultRef: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
    private val total: Double,
    private val showClientAci: Boolean,
    private val methods: Pair<String, String>,
    private val roundMethods: Boolean,
    private val is1Between5And20: Boolean,
    private val entry: MoneyAmountEntry,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        // Several Booleans and Strings sit side by side in this call, so a swapped argument still
        // compiles. Keep the order matching the handler's parameters.
        MainActivity.onSplitPaymentSecondary(
            binding,
            amountRef,
            activity,
            countRef,
            splitDialog,
            sel,
            primaryLabel,
            extraMethods,
            resultRef,
            total,
            showClientAci,
            methods,
            roundMethods,
            is1Between5And20,
            entry,
            v,
        )
    }
}
