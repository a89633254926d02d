/*
 * Holds the state of one payment agent request: its amount and currency, callback and till
 * details, timeout, current status, provider outcome and millisecond timestamps.
 */
package com.veltevel.data.agent

import org.json.JSONObject

/**
 * The nullable callback, tillId, description and agentTillId fields have no defaults, so callers
 * must pass them, even as null.
 */
data class PaymentAgentSession(
    val transUuid: String,
    val type: PaymentAgentType,
    val amount: Double,
    val currency: String,
    val callbackBaseUrl: String?,
    val callbackApiKey: String?,
    val tillId: String?,
    val tillName: String? = null,
    val reference: String? = null,
    val description: String?,
    val timeoutSeconds: Int,
    val status: PaymentAgentStatus,
    val provider: String,
    val agentTillId: String?,
    val providerTxnId: String? = null,
    val paymentsJson: JSONObject? = null,
    val message: String? = null,
    val discountAmount: Double = 0.0,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val completedAtMs: Long? = null,
)
