/*
 * Click listener for a split payment entry that forwards the shared Ref boxes, the money entry,
 * the binding and the method list to MainActivity.onSplitPaymentEntryClicked.
 */
package com.veltevel

import com.veltevel.databinding.DialogSplitPaymentBinding
import com.veltevel.ui.MoneyAmountEntry
import kotlin.jvm.internal.Ref

/**
 * Unlike the confirm and secondary listeners, methods here is a List<String>, not a Pair.
 */
internal class SplitPaymentEntryClickListener(
    private val amountRef: Ref.DoubleRef,
    private val activity: MainActivity,
    private val resultRef: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
    private val countRef: Ref.IntRef,
    private val entry: MoneyAmountEntry,
    private val binding: DialogSplitPaymentBinding,
    private val methods: List<String>,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        MainActivity.onSplitPaymentEntryClicked(
            amountRef,
            activity,
            resultRef,
            countRef,
            entry,
            binding,
            methods,
            v,
        )
    }
}
