package com.veltevel

/**
 * Cancel handler that leaves everything unchanged.
 */
internal object VoucherQrScanCancelled : () -> Unit {
    override fun invoke() {
        // Cancelling the scan does nothing.
    }
}
