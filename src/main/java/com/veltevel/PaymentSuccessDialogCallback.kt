package com.veltevel

/** No-op action used by the payment success dialog. */
internal val PaymentSuccessDialogCallback: () -> Unit = {}
