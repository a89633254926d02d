/*
 * Looks up a voucher by its typed number and reacts on the UI thread. A found voucher closes the
 * lookup dialog and opens the confirm dialog, carrying the same onApplied. An error keeps the
 * dialog open and shows a resolved message.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.databinding.DialogVoucherLookupBinding
import com.veltevel.ui.ProductListViewModel

internal suspend fun MainActivity.lookupVoucherByNumber(
    number: String,
    binding: DialogVoucherLookupBinding,
    dialog: Dialog,
    onApplied: (() -> Unit)?,
) {
    when (val r = viewModel.lookupVoucherForApply(number, null)) {
        is ProductListViewModel.LookupVoucherResult.Found -> {
            runOnUiThread {
                binding.btnVoucherLookup.isEnabled = true
                dialog.dismiss()
                showVoucherConfirmDialog(r.voucher, onApplied)
            }
        }
        is ProductListViewModel.LookupVoucherResult.Error -> {
            runOnUiThread {
                binding.btnVoucherLookup.isEnabled = true
                showLookupError(binding, resolveLookupErrorMessage(r.message))
            }
        }
    }
}
