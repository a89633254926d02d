package com.veltevel

import com.veltevel.data.agent.PaymentAgentClient
import com.veltevel.data.agent.PaymentAgentStartRequest
import com.veltevel.localapi.TillLocalApiPrefs

/** Start a payment on the payment agent. */
internal suspend fun startPayment(
    prefs: TillLocalApiPrefs,
    request: PaymentAgentStartRequest,
): PaymentAgentClient.JsonHttpResult = PaymentAgentClient(prefs).startPayment(request)
