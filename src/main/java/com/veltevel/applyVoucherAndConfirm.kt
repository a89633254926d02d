/*
 * Applies a resolved voucher through the view model and updates the UI on the UI thread. On
 * success, the dialog closes, a toast names the voucher and a fully covered sale is checked. On
 * error, the apply button is re-enabled and the message is shown.
 */
package com.veltevel

import android.app.Dialog
import android.view.View
import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.data.vouchers.Voucher
import com.veltevel.databinding.DialogVoucherConfirmBinding
import com.veltevel.ui.ProductListViewModel

internal suspend fun MainActivity.applyVoucherAndConfirm(
    voucher: Voucher,
    dialog: Dialog,
    binding: DialogVoucherConfirmBinding,
    onApplied: (() -> Unit)?,
) {
    when (val r = viewModel.applyResolvedVoucher(voucher)) {
        is ProductListViewModel.ApplyVoucherResult.Success -> {
            // This is read after applying, so the label can use the voucher the view model now
            // holds.
            val applied = viewModel.appliedVoucher.value
            runOnUiThread {
                dialog.dismiss()
                // The label falls back from the stored voucher's number to the passed voucher's
                // number, then to its id.
                val label = applied?.voucher?.voucherNumber ?: voucher.voucherNumber ?: voucher.id
                TillToast.show(this, getString(R.string.voucher_applied, label), Toast.LENGTH_LONG)
                maybeCompleteFullyCoveredByVoucher()
                // onApplied runs only if more than 0.009 is still due; for example, 0.005 skips it
                // and 0.01 calls it.
                if (onApplied != null && amountDueForPayment(viewModel.itemsForPayment) > 0.009) {
                    onApplied()
                }
            }
        }
        is ProductListViewModel.ApplyVoucherResult.Error -> {
            runOnUiThread {
                // Re-enabling the button lets the user retry from the same dialog.
                binding.btnVoucherConfirmApply.isEnabled = true
                binding.voucherConfirmWarning.visibility = View.VISIBLE
                binding.voucherConfirmWarning.text = r.message
            }
        }
    }
}
