package com.veltevel

import com.veltevel.data.agent.PaymentAgentClient

/** Cancel a payment on the payment agent with the reason "timed_out". */
internal suspend fun cancelTimedOut(
    client: PaymentAgentClient,
    transUuid: String,
): PaymentAgentClient.JsonHttpResult =
    client.cancel(transUuid, reason = "timed_out")
