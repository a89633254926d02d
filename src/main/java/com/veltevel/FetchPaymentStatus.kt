package com.veltevel

import com.veltevel.data.agent.PaymentAgentClient

/** Fetch the status of a payment from the payment agent. */
internal suspend fun fetchPaymentStatus(
    client: PaymentAgentClient,
    transUuid: String,
): PaymentAgentClient.JsonHttpResult = client.getStatus(transUuid)
