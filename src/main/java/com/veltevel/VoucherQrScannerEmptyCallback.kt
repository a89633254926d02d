/*
 * Does nothing when invoked; a stateless empty callback object for the voucher QR scanner.
 */
package com.veltevel

private object VoucherQrScannerEmptyCallback : () -> Unit {
        override fun invoke() {}
    }
