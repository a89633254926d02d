/*
 * Receives a scanned voucher code and runs lookupVoucherFromScan in the activity's lifecycle
 * scope.
 */
package com.veltevel

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import com.veltevel.databinding.DialogVoucherLookupBinding
import kotlinx.coroutines.launch

internal class VoucherLookupScanHandler(
    private val activity: MainActivity,
    private val binding: DialogVoucherLookupBinding,
    private val dialog: Dialog,
    private val onApplied: (() -> Unit)?,
) : (String) -> Unit {
    override fun invoke(scanned: String) {
        // The button stays disabled while the lookup runs, and both result branches of
        // lookupVoucherFromScan turn it back on.
        binding.btnVoucherLookup.isEnabled = false
        activity.lifecycleScope.launch {
            activity.lookupVoucherFromScan(scanned, binding, dialog, onApplied)
        }
    }
}
