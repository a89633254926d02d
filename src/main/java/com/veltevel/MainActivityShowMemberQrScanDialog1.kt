/*
 * Receives barcode results for the member QR scan dialog. It strips any device suffix from the
 * scanned text and passes the non-empty result, with the shared delivered flag, binding, dialog
 * and callback, to showMemberQrScanDialogFinishScan.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.data.prefix.PrefixParser
import com.veltevel.databinding.DialogMemberQrScanBinding
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import kotlin.jvm.internal.Ref

internal class MainActivityShowMemberQrScanDialog1(
    private val delivered: Ref.BooleanRef,
    private val scanBinding: DialogMemberQrScanBinding,
    private val scanDialog: Dialog,
    private val onScanned: (String) -> Unit
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult?) {
        // A null result, null text or text that is empty after stripping returns early and
        // delivers nothing.
        val raw = result?.text?.let(PrefixParser::stripDeviceSuffix)?.takeIf { it.isNotEmpty() }
            ?: return
        showMemberQrScanDialogFinishScan(delivered, scanBinding, scanDialog, onScanned, raw)
    }
}
