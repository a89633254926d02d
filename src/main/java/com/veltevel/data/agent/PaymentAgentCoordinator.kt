/*
 * Records the outcome and progress of payment-agent transactions in PaymentAgentSessionStore, logs
 * a one-line summary, and sends the result to the session's callback URL from the application
 * coroutine scope. complete calls offerNextIfIdle after every outcome it records, so
 * PaymentAgentBridge can offer the next queued session. scheduleTimeout waits in the background,
 * then forces a TIMED_OUT completion and emits a cancel if the session is still open. Callbacks
 * and timeouts run only when the Application is a FlintApplication; otherwise they are skipped
 * without notice.
 */
package com.veltevel.data.agent

import android.app.Application
import android.util.Log
import com.veltevel.FlintApplication
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.localapi.TillLocalApiPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Coordinates payment-agent lifecycle: completion callbacks, queued offers, and timeouts.
 */
object PaymentAgentCoordinator {
    private const val TAG = "PaymentAgent"

    /**
     * Maps the configured card integration to the provider string that is stored on sessions and
     * sent in callbacks. The when is an exhaustive expression over the enum, so a new integration
     * will not compile until it gets a name here. MANUAL is reported as "none".
     */
    fun providerWireName(store: TillConfigStore): String =
        when (store.resolveCardPaymentIntegration()) {
            TillConfigStore.CardPaymentIntegration.PAX_POSITIVE -> "pax_positive"
            TillConfigStore.CardPaymentIntegration.NEAR_PAY -> "near_pay"
            TillConfigStore.CardPaymentIntegration.CASTLE_PAY -> "castle_pay"
            TillConfigStore.CardPaymentIntegration.PAX_POSITIVE_PLUS -> "positive_plus"
            TillConfigStore.CardPaymentIntegration.WEB_LINK -> "weblink"
            TillConfigStore.CardPaymentIntegration.RENBEZA_APP -> "renbeza_app"
            TillConfigStore.CardPaymentIntegration.KINETIC -> "kinetic"
            TillConfigStore.CardPaymentIntegration.MANUAL -> "none"
        }

    fun complete(
        app: Application,
        transUuid: String,
        status: PaymentAgentStatus,
        providerTxnId: String? = null,
        paymentsJson: JSONObject? = null,
        message: String? = null,
    ) {
        val store = TillConfigStore(app)
        val provider = providerWireName(store)
        // When the store returns null, the method stops here, with no log line, no queued offer
        // and no callback.
        val session = PaymentAgentSessionStore.complete(
            transUuid = transUuid,
            status = status,
            provider = provider,
            providerTxnId = providerTxnId,
            paymentsJson = paymentsJson,
            message = message,
        ) ?: return

        ComponentLogger.log(
            app,
            ComponentLogger.Component.Payments,
            buildString {
                append("PaymentAgent: complete trans_uuid=")
                append(transUuid)
                append(" status=")
                append(status.wire)
                append(" provider=")
                append(provider)
                append(" amount=")
                append(session.amount)
                append(" captured=")
                append(PaymentAgentJson.extractCapturedAmount(session.paymentsJson, session.amount))
                append(" discount=")
                append(session.discountAmount)
                append(" jsonChars=")
                // Logs 0 when the session has no payments JSON.
                append(session.paymentsJson?.toString()?.length ?: 0)
                append(" keys=")
                append(PaymentAgentJson.jsonKeySummary(session.paymentsJson))
                append(" han=")
                append(!PaymentAgentJson.extractHanDigest(session.paymentsJson).isNullOrBlank())
            },
        )

        // Runs before the callback checks, so the queue advances even when the session has no
        // callback URL.
        offerNextIfIdle()

        val baseUrl = session.callbackBaseUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        // A missing or blank per-session key falls back to the till's own local API key.
        val apiKey = session.callbackApiKey?.trim()?.takeIf { it.isNotBlank() }
            ?: TillLocalApiPrefs(app).getOrCreateApiKey()

        (app as? FlintApplication)?.applicationScope?.launch(Dispatchers.IO) {
            val client = PaymentAgentClient(TillLocalApiPrefs(app))
            // Posts up to three times, and the first ok result ends the coroutine. Failures are
            // only logged, so the caller never learns that a result went undelivered.
            repeat(3) { attempt ->
                val result = client.postResult(baseUrl, session, apiKey)
                if (result.ok) {
                    Log.i(TAG, "callback ok trans_uuid=$transUuid attempt=${attempt + 1}")
                    return@launch
                }
                Log.w(TAG, "callback failed trans_uuid=$transUuid attempt=${attempt + 1} ${result.errorMessage()}")
                // Waits 800 ms after the first failure, 1600 ms after the second and 2400 ms after
                // the third.
                delay(800L * (attempt + 1))
            }
        }
    }

    /**
     * Emits at most one offer per call, and none when nextQueued returns null.
     */
    fun offerNextIfIdle() {
        val next = PaymentAgentSessionStore.nextQueued() ?: return
        PaymentAgentBridge.emitOffer(next)
    }

    /** Sends a progress message to the session's callback while the payment is not yet terminal. */
    fun publishProgress(app: Application, transUuid: String, message: String) {
        val text = message.trim()
        // Whitespace-only messages are dropped before the store is touched.
        if (text.isEmpty()) return
        val session = PaymentAgentSessionStore.updateProgress(transUuid, text) ?: return
        // Terminal sessions still get the progress text stored; only the callback is skipped.
        if (session.status.isTerminal) return
        val baseUrl = session.callbackBaseUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        val apiKey = session.callbackApiKey?.trim()?.takeIf { it.isNotBlank() }
            ?: TillLocalApiPrefs(app).getOrCreateApiKey()
        (app as? FlintApplication)?.applicationScope?.launch(Dispatchers.IO) {
            val client = PaymentAgentClient(TillLocalApiPrefs(app))
            val result = client.postProgress(
                callbackBaseUrl = baseUrl,
                transUuid = transUuid,
                message = text,
                status = session.status,
                provider = session.provider,
                apiKey = apiKey,
            )
            if (!result.ok) {
                Log.w(TAG, "progress callback failed trans_uuid=$transUuid ${result.errorMessage()}")
            }
        }
    }

    fun scheduleTimeout(app: Application, transUuid: String, timeoutSeconds: Int) {
        val scope = (app as? FlintApplication)?.applicationScope ?: return
        scope.launch {
            // Clamps the timeout to 15..300 seconds and adds a 2 second grace. For example, 10
            // gives 17000 ms, 60 gives 62000 ms and 600 gives 302000 ms.
            val waitMs = (timeoutSeconds.coerceIn(15, 300) * 1000L) + 2_000L
            delay(waitMs)
            val session = PaymentAgentSessionStore.get(transUuid) ?: return@launch
            if (session.status.isTerminal) return@launch
            // A session that is waiting for the operator but is not the in-flight one is left
            // open. Only the in-flight session, or one not waiting, gets timed out.
            if (session.status.isWaitingForOperator &&
                PaymentAgentSessionStore.inFlight()?.transUuid != transUuid
            ) {
                return@launch
            }
            // complete runs first, so the session is terminal and the next queued one has been
            // offered before the cancel for this one is emitted.
            complete(
                app = app,
                transUuid = transUuid,
                status = PaymentAgentStatus.TIMED_OUT,
                message = "Timed out waiting for card",
            )
            PaymentAgentBridge.emitCancel(transUuid)
        }
    }

    /**
     * Returns an empty string when no till ID is stored.
     */
    fun agentTillId(app: Application): String = TillIdStore(app).tillId.orEmpty()
}
