/*
 * Looks up a voucher from a scanned QR payload and reacts on the UI thread. It re-enables the
 * lookup button that VoucherLookupScanHandler disabled. A found voucher opens the confirm dialog
 * with onApplied; an error leaves the dialog open with a message.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.databinding.DialogVoucherLookupBinding
import com.veltevel.ui.ProductListViewModel

internal suspend fun MainActivity.lookupVoucherFromScan(
    scanned: String,
    binding: DialogVoucherLookupBinding,
    dialog: Dialog,
    onApplied: (() -> Unit)?,
) {
    when (val r = viewModel.lookupVoucherFromQr(scanned)) {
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
