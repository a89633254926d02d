package com.veltevel.data.agent

/** Progress update for a payment-agent transaction. */
data class PaymentAgentProgress(
    val transUuid: String,
    val status: PaymentAgentStatus,
    val message: String?,
    val provider: String? = null,
)
