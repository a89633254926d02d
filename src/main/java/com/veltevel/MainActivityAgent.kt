/*
 * Runs both sides of agent card payments between tills. On a till that hands its cards to a
 * gateway, startRemoteAgentPayment opens a blocking processing dialog, records a RemoteAgentWait
 * in activity fields and starts the request; later progress and results are matched to that wait
 * by transaction id, and finishRemoteAgentWait closes it exactly once. On the gateway, an offer is
 * shown as a Start/Decline dialog, Start emits the session through PaymentAgentBridge, and
 * startAgentLocalCapture tracks its capture in agentLocalTransUuid and processingDialog. Those two
 * fields make later offers see the gateway as busy.
 */
package com.veltevel

import android.app.Dialog
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.veltevel.data.KineticIntentService
import com.veltevel.data.agent.PaymentAgentBridge
import com.veltevel.data.agent.PaymentAgentCoordinator
import com.veltevel.data.agent.PaymentAgentProgress
import com.veltevel.data.agent.PaymentAgentResult
import com.veltevel.data.agent.PaymentAgentSession
import com.veltevel.data.agent.PaymentAgentSessionStore
import com.veltevel.data.agent.PaymentAgentStartRequest
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.data.agent.PaymentAgentType
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.databinding.DialogAgentStartPaymentBinding
import com.veltevel.databinding.DialogPaymentProcessingBinding
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.ui.PaymentProcessingDialogUi
import com.veltevel.ui.VenueCurrencyFormat
import com.veltevel.ui.showWithPaymentTheme
import kotlinx.coroutines.launch

// ---- this till asks a gateway till to take the card ----

/** True when card payments of this till are captured by a gateway till over the agent API. */
internal fun MainActivity.cardCaptureViaAgent(): Boolean =
    !tillConfigStore.isGateway && TillLocalApiPrefs(this).let { it.cardCaptureViaAgent && it.isRemoteAgentConfigured }

/** Starts a payment on the gateway and waits for its result; [onResult] gets the terminal result. */
internal fun MainActivity.startRemoteAgentPayment(amount: Double, refund: Boolean, onResult: (PaymentAgentResult) -> Unit) {
    val prefs = TillLocalApiPrefs(this)
    // One random id serves as both the transaction id and the reference; results and progress for
    // this payment are recognised only by matching it.
    val transUuid = java.util.UUID.randomUUID().toString()
    val procBinding = DialogPaymentProcessingBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(procBinding.root)
    // Back presses and outside taps cannot close it, so the wait ends only through the Cancel
    // button path or finishRemoteAgentWait.
    dialog.setCancelable(false)
    PaymentProcessingDialogUi.bind(procBinding, fmt(amount), prefs.agentHost, getString(R.string.payment_agent_waiting))
    // The wait and its binding are kept on the activity so handleRemoteAgentResult and
    // handleRemoteAgentProgress can find them; starting another payment replaces both.
    val wait = MainActivity.RemoteAgentWait(transUuid, amount, dialog, onResult)
    remoteAgentWait = wait
    remoteAgentProcBinding = procBinding
    procBinding.btnProcessingCancel.setOnClickListener {
        // compareAndSet lets only the first tap send a cancel; further taps on the same wait do
        // nothing.
        if (wait.cancelRequested.compareAndSet(false, true)) {
            lifecycleScope.launch { sendRemoteAgentCancel(transUuid, wait, amount, prefs) }
        }
    }
    dialog.showWithPaymentTheme()
    // The amount goes out as its absolute value and the type carries the direction, so -12.50 with
    // refund true becomes a REFUND of 12.50. No callback URL or key is sent, and the gateway is
    // given 120 seconds.
    val request = PaymentAgentStartRequest(
        transUuid = transUuid,
        type = if (refund) PaymentAgentType.REFUND else PaymentAgentType.SALE,
        amount = kotlin.math.abs(amount),
        currency = VenueCurrencyFormat.currencyCode(this),
        callbackBaseUrl = null,
        callbackApiKey = null,
        tillId = TillIdStore(this).tillId,
        tillName = tillConfigStore.tillName,
        reference = transUuid,
        gatewayTillId = prefs.gatewayTillId,
        description = null,
        timeoutSeconds = 120,
    )
    // The request starts only after the wait is stored and the dialog shown, so an early progress
    // or result already finds them.
    lifecycleScope.launch { runRemoteAgentCardPayment(procBinding, transUuid, wait, amount, request, prefs) }
}

/** Ends the wait once: the dialog closes and the result is handed to the waiting leg. */
internal fun MainActivity.finishRemoteAgentWait(wait: MainActivity.RemoteAgentWait, result: PaymentAgentResult) {
    // The finished flag makes this one-shot: when a result and a cancel outcome race, only the
    // first is delivered.
    if (!wait.finished.compareAndSet(false, true)) return
    // Dismissal and the callback run on the UI thread, since callers may be on background threads.
    runOnUiThread {
        wait.dialog.dismiss()
        // The fields are cleared only if they still point at this wait, so a newer payment started
        // meanwhile keeps its own state.
        if (remoteAgentWait === wait) {
            remoteAgentWait = null
            remoteAgentProcBinding = null
        }
        wait.onResult(result)
    }
}

/**
 * A result finishes the wait only when it carries the current transaction id and a terminal
 * status; anything else, or no wait at all, is dropped.
 */
internal fun MainActivity.handleRemoteAgentResult(result: PaymentAgentResult) {
    val wait = remoteAgentWait ?: return
    if (wait.transUuid != result.transUuid || !result.status.isTerminal) return
    finishRemoteAgentWait(wait, result)
}

/**
 * Progress never ends the wait; for the current transaction it only updates the dialog text, on
 * the UI thread.
 */
internal fun MainActivity.handleRemoteAgentProgress(progress: PaymentAgentProgress) {
    val wait = remoteAgentWait ?: return
    if (wait.transUuid != progress.transUuid) return
    runOnUiThread { applyRemoteAgentLiveStatus(progress.status, progress.message) }
}

internal fun MainActivity.updateRemoteAgentWaitUi(phase: String, message: String?) {
    // Once the wait has finished the binding is null, so late status updates are ignored.
    val proc = remoteAgentProcBinding ?: return
    PaymentProcessingDialogUi.update(proc, phase, message)
}

internal fun MainActivity.applyRemoteAgentLiveStatus(status: PaymentAgentStatus, message: String?) {
    // QUEUED gets its own wording; every other status shows the general waiting text.
    val phase = when (status) {
        PaymentAgentStatus.QUEUED -> getString(R.string.payment_agent_queued)
        else -> getString(R.string.payment_agent_waiting)
    }
    updateRemoteAgentWaitUi(phase, message)
}

// ---- this till is the gateway: it takes card payments for other tills ----

/** An offer arrives: it is shown now when the gateway is idle; otherwise it waits in the queue. */
internal fun MainActivity.handleRemoteAgentOffer(session: PaymentAgentSession) {
    // A recorded capture (agentLocalTransUuid) or an open processing dialog means the gateway is
    // busy, and then the offer is not presented from here.
    if (agentLocalTransUuid != null || processingDialog != null) return
    presentNextAgentOffer(session)
}

/** Shows the offer; Start hands it to the local capture, Decline reports it declined. */
internal fun MainActivity.presentNextAgentOffer(session: PaymentAgentSession) {
    val b = DialogAgentStartPaymentBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(b.root)
    dialog.setCancelable(false)
    b.agentOfferTitle.text = if (session.type == PaymentAgentType.REFUND) "Refund" else "Card payment"
    b.agentOfferAmount.text = fmt(session.amount)
    b.rowTillName.detailLabel.text = "Till"
    // A missing till name or till id shows a dash; the reference falls back to the transaction id.
    b.rowTillName.detailValue.text = session.tillName ?: "—"
    b.rowTillId.detailLabel.text = "Till ID"
    b.rowTillId.detailValue.text = session.tillId ?: "—"
    b.rowReference.detailLabel.text = "Reference"
    b.rowReference.detailValue.text = session.reference ?: session.transUuid
    b.rowType.detailLabel.text = "Type"
    b.rowType.detailValue.text = session.type.wire
    b.btnAgentOfferStart.setOnClickListener {
        dialog.dismiss()
        PaymentAgentBridge.emitCapture(session)
    }
    b.btnAgentOfferDecline.setOnClickListener {
        dialog.dismiss()
        // Decline completes the session at once as DECLINED with a fixed message, with no capture
        // attempted.
        PaymentAgentCoordinator.complete(application, session.transUuid, PaymentAgentStatus.DECLINED, message = "Declined at gateway")
    }
    dialog.showWithPaymentTheme()
}

/** Runs the offered payment on this till's own terminal. */
internal fun MainActivity.startAgentLocalCapture(session: PaymentAgentSession) {
    // Only one capture runs at a time, and a second session is ignored while one is recorded.
    // Setting the id first also marks the gateway busy for handleRemoteAgentOffer.
    if (agentLocalTransUuid != null) return
    agentLocalTransUuid = session.transUuid
    val procBinding = DialogPaymentProcessingBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(procBinding.root)
    dialog.setCancelable(false)
    PaymentProcessingDialogUi.bind(procBinding, fmt(session.amount), session.tillName, getString(R.string.payment_agent_waiting), showTerminalImage = true)
    procBinding.btnProcessingCancel.setOnClickListener { abortAgentLocalCapture(session.transUuid) }
    // Setting processingDialog also keeps new offers from being presented.
    processingDialog = dialog
    dialog.showWithPaymentTheme()
    val finish = AgentCaptureFinish(session, this)
    // Each phase updates the local dialog and is also published as progress under the session's
    // transaction id.
    val onStatus: (String) -> Unit = { phase ->
        PaymentProcessingDialogUi.update(procBinding, phase)
        PaymentAgentCoordinator.publishProgress(application, session.transUuid, phase)
    }
    val engine = paymentEngine
    // Kinetic tills with a payment engine use intent callbacks; any other till runs
    // runAgentLocalCapture in the lifecycle scope.
    if (tillConfigStore.isKinetic && engine != null) {
        val service = KineticIntentService(this)
        agentCaptureKinetic = service
        val txnId = session.transUuid
        // The amount is converted to minor units, so 12.50 becomes 1250.
        val pence = Math.round(session.amount * 100).toInt()
        val status: (String) -> Unit = { s -> runOnUiThread { onStatus(s) } }
        if (session.type == PaymentAgentType.REFUND) {
            service.startRefundWithCallbacks(engine, pence, txnId, status, AgentCaptureComplete(finish, txnId, this), AgentCaptureTimeout2(finish, txnId))
        } else {
            service.startSaleWithCallbacks(engine, pence, txnId, status, AgentCaptureComplete(finish, txnId, this), AgentCaptureTimeout1(finish, txnId))
        }
        // The coordinator timeout is scheduled only on the Kinetic path, using the session's own
        // timeoutSeconds.
        PaymentAgentCoordinator.scheduleTimeout(application, session.transUuid, session.timeoutSeconds)
    } else {
        lifecycleScope.launch {
            runAgentLocalCapture(this@startAgentLocalCapture, session, session.type == PaymentAgentType.REFUND, onStatus, finish)
        }
    }
}

/** A cancel for the running capture (from the requesting till, or the Cancel button). */
internal fun MainActivity.abortAgentLocalCapture(uuid: String) {
    // A cancel for any other transaction, or one arriving when no capture is recorded, is ignored.
    if (agentLocalTransUuid != uuid) return
    // The Kinetic receiver is unregistered when a Kinetic capture exists, and a cancel is
    // requested from the web link checkout controller in every case.
    agentCaptureKinetic?.unregisterReceiver(paymentEngine)
    com.veltevel.data.weblink.WebLinkCheckoutController.requestCancel()
    if (agentCaptureKinetic != null) {
        // Only a Kinetic capture is finished here, as CANCELLED; if the session is no longer in
        // PaymentAgentSessionStore, nothing is finished.
        AgentCaptureFinish(PaymentAgentSessionStore.get(uuid) ?: return, this)(PaymentAgentStatus.CANCELLED, uuid, null, "Cancelled")
    }
}

internal fun MainActivity.showGatewayIdleResult(status: PaymentAgentStatus, session: PaymentAgentSession) {
    // Tills that are not gateways never show this panel.
    if (!tillConfigStore.isGateway) return
    val idle = binding.gatewayIdle
    idle.gatewayIdleResult.visibility = View.VISIBLE
    idle.gatewayIdleCenter.visibility = View.GONE
    // Any status other than approved, cancelled or timed out reads as Declined.
    idle.gatewayIdleResultTitle.text = when (status) {
        PaymentAgentStatus.APPROVED -> "Approved"
        PaymentAgentStatus.CANCELLED -> "Cancelled"
        PaymentAgentStatus.TIMED_OUT -> "Timed out"
        else -> "Declined"
    }
    idle.gatewayIdleResultAmount.text = fmt(session.amount)
    // The icon's activated state marks approval only.
    idle.gatewayIdleResultIcon.isActivated = status == PaymentAgentStatus.APPROVED
}

internal fun MainActivity.hideGatewayIdleResult() {
    val idle = binding.gatewayIdle
    idle.gatewayIdleResult.visibility = View.GONE
    idle.gatewayIdleCenter.visibility = View.VISIBLE
}
