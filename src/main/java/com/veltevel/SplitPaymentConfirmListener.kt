/*
 * Click listener for the split payment dialog's confirm action. It forwards the binding, the
 * shared Ref boxes, the totals, basket selection, inventory and the clicked view to
 * MainActivity.onSplitPaymentConfirmed.
 */
package com.veltevel

import android.app.Dialog
import android.view.View
import com.veltevel.data.entities.Product
import com.veltevel.ui.MoneyAmountEntry
import kotlin.jvm.internal.Ref

/**
 * amountRef, countRef and resultRef are mutable boxes. When built with the same instances as the
 * entry and secondary listeners, all three handlers read and write one shared amount, count and
 * result pair.
 */
internal class SplitPaymentConfirmListener(
    private val binding: com.veltevel.databinding.DialogSplitPaymentBinding,
    private val amountRef: Ref.DoubleRef,
    private val activity: MainActivity,
    private val countRef: Ref.IntRef,
    private val sel: List<com.veltevel.ui.BasketItem>,
    private val total: Double,
    private val resultRef: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
    private val roundMethods: Boolean,
    private val entry: MoneyAmountEntry,
    private val methods: Pair<String, String>,
    private val splitDialog: Dialog,
    private val showClientAci: Boolean,
    private val titleScroll: String,
    private val inventory: List<Product>,
    private val aciMethodLabel: Boolean,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.onSplitPaymentConfirmed(
            binding,
            amountRef,
            activity,
            countRef,
            sel,
            total,
            resultRef,
            roundMethods,
            entry,
            methods,
            splitDialog,
            showClientAci,
            titleScroll,
            inventory,
            aciMethodLabel,
            v,
        )
    }
}
