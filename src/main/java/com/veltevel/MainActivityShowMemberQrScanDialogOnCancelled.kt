package com.veltevel

/**
 * A shared stateless callback, used where a cancel handler is required.
 */
private object MainActivityShowMemberQrScanDialogOnCancelled : () -> Unit {
    override fun invoke() {
        // Nothing to do when the scan is cancelled.
    }
}
