package com.veltevel.data.nearpay

/** Transient merchant receipt data and payment account reference after a Near Pay purchase. */
object NearpayLastReceiptStore {
    @Volatile
    var merchantReceiptData: Any? = null
        private set

    @Volatile
    var paymentAccountReference: String? = null
        private set

    fun clear() {
        merchantReceiptData = null
        paymentAccountReference = null
    }
}
