/*
 * Runs a card payment through a remote payment agent for MainActivity. It sends the start request,
 * then polls the agent's status until a terminal result arrives, the shared wait is finished, or
 * about 125 seconds pass. Network calls run on the IO dispatcher, while dialog updates and result
 * handling run in the caller's context. The RemoteAgentWait flags cancelRequested and finished are
 * checked after the start call and on every poll pass. A rejected start goes to
 * finishRemoteAgentWait as a FAILED result; terminal and timeout results go to
 * handleRemoteAgentResult.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentClient
import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.agent.PaymentAgentLog
import com.veltevel.data.agent.PaymentAgentResult
import com.veltevel.data.agent.PaymentAgentStartRequest
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.databinding.DialogPaymentProcessingBinding
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.ui.PaymentProcessingDialogUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Agent-based card payment on [MainActivity]: starts the payment, then polls the agent until a final result or timeout. */
internal suspend fun MainActivity.runRemoteAgentCardPayment(
    procBinding: DialogPaymentProcessingBinding,
    transUuid: String,
    wait: MainActivity.RemoteAgentWait,
    amount: Double,
    request: PaymentAgentStartRequest,
    prefs: TillLocalApiPrefs,
) {
    // The dialog text is set before the start call, which can block on the network.
    PaymentProcessingDialogUi.update(procBinding, getString(R.string.payment_agent_waiting))
    val start = withContext(Dispatchers.IO) { startPayment(prefs, request) }
    PaymentAgentLog.payments(
        this@runRemoteAgentCardPayment,
        "Card: gateway HTTP ${start.code} trans_uuid=$transUuid ${if (start.ok) "accepted" else start.errorMessage()}",
    )
    if (!start.ok) {
        // Maps the rejected start to a message. For 403, the till-mismatch text is used only when
        // the error field is exactly "till_id_mismatch"; otherwise the response's own error
        // message is shown.
        val statusMsg = when (start.code) {
            401 -> getString(R.string.payment_agent_unauthorized)
            403 ->
                if (start.json?.optString("error") == "till_id_mismatch") {
                    getString(R.string.payment_agent_till_mismatch)
                } else {
                    start.errorMessage()
                }
            // For 409, the agent's error text is used, falling back to the busy string when it is
            // blank or the JSON is absent; for example, {"error":""} shows the busy string.
            409 -> start.json?.optString("error").orEmpty().ifBlank {
                getString(R.string.payment_agent_busy)
            }
            else -> start.errorMessage()
        }
        finishRemoteAgentWait(
            wait,
            PaymentAgentResult(
                transUuid,
                PaymentAgentStatus.FAILED,
                amount,
                request.currency,
                "agent",
                message = statusMsg,
            ),
        )
        return
    }
    val pollClient = PaymentAgentClient(prefs)
    if (wait.cancelRequested.get() || wait.finished.get()) {
        // The agent accepted the payment after the wait was cancelled or finished, so cancel it there.
        val cancelResp = withContext(Dispatchers.IO) { pollClient.cancel(transUuid) }
        PaymentAgentLog.payments(
            this@runRemoteAgentCardPayment,
            "Card: cancel after accept HTTP ${cancelResp.code} trans_uuid=$transUuid",
        )
        // No result is reported on this path; the cancel response code is only logged.
        return
    }
    // The status from the start response chooses between the queued and waiting labels, and a
    // blank message becomes null.
    val status = PaymentAgentStatus.fromWire(start.json?.optString("status"))
    val msg = start.json?.optString("message")?.trim()?.takeIf { it.isNotEmpty() }
    if (status == PaymentAgentStatus.QUEUED) {
        updateRemoteAgentWaitUi(getString(R.string.payment_agent_queued), msg)
    } else {
        updateRemoteAgentWaitUi(getString(R.string.payment_agent_waiting), msg)
    }
    // The loop also ends early when finished is set elsewhere while polling.
    val waitUntil = System.currentTimeMillis() + 125_000L
    while (System.currentTimeMillis() < waitUntil && !wait.finished.get()) {
        // Each pass waits before polling, so the first poll comes about 700 ms after acceptance,
        // giving roughly 178 polls within the deadline.
        delay(700L)
        // A cancel during the wait returns here without calling the agent or reporting a result.
        if (wait.cancelRequested.get()) {
            return
        }
        val poll = withContext(Dispatchers.IO) { fetchPaymentStatus(pollClient, transUuid) }
        val json = poll.json
        if (json != null) {
            // A full result if the agent sent one, else one built from a progress update.
            val polled = PaymentAgentJson.parseResult(json)
                ?: PaymentAgentJson.parseProgress(json)?.let { prog ->
                    PaymentAgentResult(
                        prog.transUuid,
                        prog.status,
                        amount,
                        request.currency,
                        prog.provider ?: "agent",
                        message = prog.message,
                    )
                }
            if (polled != null) {
                // A terminal status ends the flow. A non-terminal one only refreshes the live
                // status and polling continues. Responses with no JSON, or ones that parse to
                // neither form, are skipped.
                if (polled.status.isTerminal) {
                    handleRemoteAgentResult(polled)
                    return
                }
                applyRemoteAgentLiveStatus(polled.status, polled.message)
            }
        }
    }
    // finished can be set during the last poll pass, and then the timeout path is skipped.
    if (wait.finished.get()) {
        return
    }
    // Timed out: tell the agent before reporting the timeout.
    withContext(Dispatchers.IO) { cancelTimedOut(pollClient, transUuid) }
    handleRemoteAgentResult(
        PaymentAgentResult(
            transUuid,
            PaymentAgentStatus.TIMED_OUT,
            amount,
            request.currency,
            "agent",
            message = "Timed out waiting for payment device",
        ),
    )
}
