/*
 * Does nothing when invoked; a stateless empty callback object for the member QR scanner.
 */
package com.veltevel

private object MemberQrScannerEmptyCallback : () -> Unit {
        override fun invoke() {}
    }
