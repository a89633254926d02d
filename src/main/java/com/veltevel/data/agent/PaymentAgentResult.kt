/*
 * Holds the outcome of one payment attempt as an immutable value, with optional provider details
 * and amount breakdown.
 */
package com.veltevel.data.agent

import org.json.JSONObject

/**
 * requestedAmount and capturedAmount default to amount, so all three are equal unless given
 * separately.
 */
data class PaymentAgentResult(
    val transUuid: String,
    val status: PaymentAgentStatus,
    val amount: Double,
    val currency: String,
    val provider: String,
    val providerTxnId: String? = null,
    val paymentsJson: JSONObject? = null,
    val message: String? = null,
    val completedAt: String? = null,
    val requestedAmount: Double = amount,
    val capturedAmount: Double = amount,
    val discountAmount: Double = 0.0,
)
