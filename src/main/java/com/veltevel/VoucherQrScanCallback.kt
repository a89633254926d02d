/*
 * Filters barcode results for the voucher QR dialog. Only trimmed, non-empty text reaches
 * MainActivity.finishScan, along with the shared delivered flag, the dialog and the callback.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.databinding.DialogVoucherQrScanBinding
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import kotlin.jvm.internal.Ref

class VoucherQrScanCallback internal constructor(
    private val delivered: Ref.BooleanRef,
    private val scanBinding: DialogVoucherQrScanBinding,
    private val scanDialog: Dialog,
    private val onScanned: (String) -> Unit
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult?) {
        // A null result, null text or whitespace-only text returns early; for example, "  " trims
        // to empty and is ignored.
        val text = result?.text?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return
        MainActivity.finishScan(delivered, scanBinding, scanDialog, onScanned, text)
    }
}
