package com.veltevel.postsale

import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.print.EpsonEscPosPrinter

/**
 * Integrated-payment context for the Post-Sale panel.
 */
data class PostSalePaymentContext(
    val integration: TillConfigStore.CardPaymentIntegration,
    /** Raw paymentMethod string, e.g. "card" or "split". */
    val paymentMethod: String,
    val kineticPayload: String = "",
    /** Receipt to print via Epson LAN; null when there is none. */
    val lanReceipt: EpsonEscPosPrinter.Receipt? = null,
    val autoPrintReceipt: Boolean = false,
    /** True when an integrated card terminal is handling receipt delivery. */
    val terminalHandlesReceipt: Boolean = false
) {
    /**
     * True when the sale used a card or split method.
     */
    fun requiresIntegratedReceiptStep(): Boolean =
        paymentMethod.equals("card", ignoreCase = true) ||
                paymentMethod.equals("split", ignoreCase = true)
}
