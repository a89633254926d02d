/*
 * Click listener that passes the payment method dialog binding, its Dialog, the sale total and the
 * basket selection, with the clicked view, to MainActivity.onPaymentMethodSelected.
 */
package com.veltevel

import android.app.Dialog

internal class PaymentMethodDialogListener(
    private val binding: com.veltevel.databinding.DialogPaymentMethodBinding,
    private val activity: MainActivity,
    private val dialog: Dialog,
    private val total: Double,
    private val sel: List<com.veltevel.ui.BasketItem>,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        MainActivity.onPaymentMethodSelected(binding, activity, dialog, total, sel, v)
    }
}
