package com.veltevel

import com.veltevel.data.agent.PaymentAgentClient

/** Cancel a payment on the payment agent. */
internal suspend fun cancelPayment(
    client: PaymentAgentClient,
    transUuid: String,
): PaymentAgentClient.JsonHttpResult = client.cancel(transUuid)
