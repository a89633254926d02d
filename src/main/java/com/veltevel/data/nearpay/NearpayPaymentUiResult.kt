package com.veltevel.data.nearpay

data class NearpayPaymentUiResult(
    val kind: Kind,
    val title: String,
    val message: String,
    val intentUuid: String? = null,
    val status: String? = null,
    /** Opaque payment account reference reported for the purchase. */
    val paymentAccountReference: String? = null,
) {
    /**
     * Kind classifies the outcome; title and message carry its display text.
     */
    enum class Kind {
        APPROVED,
        DECLINED,
        CANCELLED,
        FAILED,
    }
}
