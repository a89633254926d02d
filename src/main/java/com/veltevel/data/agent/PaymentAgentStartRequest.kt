/*
 * Carries the inputs for starting one sale or refund through the payment agent.
 */
package com.veltevel.data.agent

/**
 * Only tillName, reference and discountAmount have defaults, so the other nullable fields must
 * still be passed explicitly, even as null.
 */
data class PaymentAgentStartRequest(
    val transUuid: String,
    val type: PaymentAgentType,
    val amount: Double,
    val currency: String,
    val callbackBaseUrl: String?,
    val callbackApiKey: String?,
    val tillId: String?,
    val tillName: String? = null,
    val reference: String? = null,
    val gatewayTillId: String?,
    val description: String?,
    val timeoutSeconds: Int,
    val discountAmount: Double = 0.0,
)
