/*
 * Sends a cancel for a remote agent payment, then ends the pending wait with a CANCELLED result
 * whatever the gateway replied.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentClient
import com.veltevel.data.agent.PaymentAgentLog
import com.veltevel.data.agent.PaymentAgentResult
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.ui.VenueCurrencyFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendRemoteAgentCancel(
    transUuid: String,
    wait: MainActivity.RemoteAgentWait,
    amount: Double,
    prefs: TillLocalApiPrefs,
) {
    // The HTTP call runs on the IO dispatcher, so the calling thread is not blocked.
    val http = withContext(Dispatchers.IO) { PaymentAgentClient(prefs).cancel(transUuid) }
    // Logs the HTTP code, plus the error message when the call failed; the outcome is only logged,
    // never acted on.
    PaymentAgentLog.payments(
        this,
        "Card: cancel sent to gateway HTTP ${http.code} trans_uuid=$transUuid ${if (http.ok) "ok" else http.errorMessage()}",
    )
    // The wait always ends as CANCELLED, even if the cancel request failed, using the venue's
    // currency code.
    finishRemoteAgentWait(
        wait,
        PaymentAgentResult(
            transUuid = transUuid,
            status = PaymentAgentStatus.CANCELLED,
            amount = amount,
            currency = VenueCurrencyFormat.currencyCode(this),
            provider = "agent",
            message = "Cancelled",
        ),
    )
}
