/*
 * Runs the payment agent against the app itself: PaymentAgentClient sends start and status
 * requests over HTTP to the app's local API on loopback, which is also set as the agent host. The
 * gateway side emits each session on PaymentAgentBridge.captureRequests. A collector started in
 * setUp charges each session on CastlePayTerminalStub over a socket and reports the outcome
 * through PaymentAgentCoordinator.complete. The requesting till then reads the result by polling
 * its status, or from PaymentAgentResultBridge.results when it gives a callback URL. setUp waits
 * until that collector is subscribed, because a payment started earlier would not be picked up.
 */
package com.veltevel.data.agent

import android.app.Application
import com.veltevel.data.castlepay.CastlePayPaymentsJson
import com.veltevel.data.castlepay.CastlePaySocketClient
import com.veltevel.data.castlepay.CastlePayTxnIdGenerator
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.storeCardSale
import com.veltevel.localapi.TillLocalApiController
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.stubs.hosts.CastlePayTerminalStub
import com.veltevel.ui.CardPaymentDisplayDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The payment agent: this till asks a gateway till (the app's own local API on loopback) to take a
 * card payment; the gateway captures it on its own provider (CastlePay, through its stand-in) and
 * the requesting till polls the result and stores it.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentAgentGatewayTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The terminal listens on its own port, which setUp and the collector use; tearDown closes it.
     */
    private val terminal = CastlePayTerminalStub()
    /**
     * The scope has its own Job, so cancelling it in tearDown stops only the collectors this test
     * launched.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private lateinit var prefs: TillLocalApiPrefs
    private lateinit var client: PaymentAgentClient

    /**
     * The session store is process-wide: a session another test left running (or waiting) would
     * queue every payment here behind it, so each test starts from an empty store.
     */
    private fun clearSessionStore() {
        // The sessions map, the cancel set and the in-flight id are all reset together; the casts
        // assume the fields hold a mutable map and a mutable set.
        val cls = PaymentAgentSessionStore::class.java
        (cls.getDeclaredField("sessions").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        (cls.getDeclaredField("cancelRequested").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        cls.getDeclaredField("inFlightUuid").apply { isAccessible = true }.set(null, null)
    }

    @Before
    fun setUp() {
        clearSessionStore()
        val store = TillConfigStore(app)
        // Card payments go to the terminal's socket on loopback.
        store.paymentIntegration = "castle_pay"
        store.castlePaySocketHost = "127.0.0.1"
        store.castlePaySocketPort = terminal.port
        prefs = TillLocalApiPrefs(app)
        // Binding port 0 lets the OS pick a free port; the socket is closed at once and the port
        // is handed to the local API.
        val port = ServerSocket(0).use { it.localPort }
        prefs.port = port
        // With agent mode on and the agent host pointing at its own API, this till serves as the
        // gateway for its own requests.
        prefs.agentMode = true
        prefs.agentHost = "http://127.0.0.1:$port"
        // The agent key is the key the local API accepts; the last test changes it to get a 401.
        prefs.agentApiKey = prefs.getOrCreateApiKey()
        // The local API is restarted so it listens on the new port with these settings.
        TillLocalApiController.restart(app)
        client = PaymentAgentClient(prefs)

        // The gateway's capture screen: runs each capture request on the till's card provider.
        val subscribed = CountDownLatch(1)
        scope.launch {
            // onSubscription runs once the collector is registered on the flow, so the latch opens
            // only when later capture requests can no longer be missed.
            PaymentAgentBridge.captureRequests.onSubscription { subscribed.countDown() }.collect { session ->
                val posId = CastlePayTxnIdGenerator.next(app)
                val reply = CastlePaySocketClient("127.0.0.1", terminal.port, app)
                    .sale(posId, String.format(Locale.US, "%.2f", session.amount))
                val approved = CastlePayPaymentsJson.isApproved(reply)
                // A declined capture is reported with no provider transaction id, no provider
                // payments JSON (takeIf gives null) and the terminal's user message.
                PaymentAgentCoordinator.complete(
                    app,
                    transUuid = session.transUuid,
                    status = if (approved) PaymentAgentStatus.APPROVED else PaymentAgentStatus.DECLINED,
                    providerTxnId = posId.takeIf { approved },
                    paymentsJson = PaymentAgentJson.wrapProviderPaymentsJson(
                        JSONObject(CastlePayPaymentsJson.build(posId, reply)).takeIf { approved },
                        session.transUuid,
                        session.amount,
                        session.discountAmount,
                        PaymentAgentCoordinator.providerWireName(TillConfigStore(app)),
                    ),
                    message = if (approved) null else CastlePayPaymentsJson.userMessage(reply),
                )
            }
        }
        // setUp fails if the collector has not subscribed within 5 seconds.
        assertTrue(subscribed.await(5, TimeUnit.SECONDS))
    }

    @After
    fun tearDown() {
        // The collectors are cancelled before the terminal they use is closed.
        scope.cancel()
        terminal.close()
    }

    /**
     * Each request gets a random transUuid and no callback, so its result has to be polled; the
     * timeout is 60 seconds.
     */
    private fun request(type: PaymentAgentType, amount: Double, gatewayTillId: String? = null) = PaymentAgentStartRequest(
        transUuid = UUID.randomUUID().toString(),
        type = type,
        amount = amount,
        currency = "GBP",
        callbackBaseUrl = null,
        callbackApiKey = null,
        tillId = "till-front",
        gatewayTillId = gatewayTillId,
        description = null,
        timeoutSeconds = 60,
    )

    /** The requesting till's poll loop: status until a terminal result. */
    private fun awaitResult(transUuid: String): PaymentAgentResult {
        // Up to 100 polls 100 ms apart, about 10 seconds in all, before the test fails.
        repeat(100) {
            val poll = client.getStatus(transUuid)
            val result = poll.json?.let { PaymentAgentJson.parseResult(it) }
            // A missing body, one that does not parse, or a status that is not terminal keeps the
            // loop polling.
            if (result != null && result.status.isTerminal) return result
            Thread.sleep(100)
        }
        throw AssertionError("no result for $transUuid")
    }

    @Test
    fun saleAndRefundRunOnTheGatewayAndAreStoredAsCardSales() {
        val sale = request(PaymentAgentType.SALE, 22.40)
        val start = client.startPayment(sale)
        // 202 means the payment was accepted and its result will come later.
        assertEquals(202, start.code)
        val result = awaitResult(sale.transUuid)
        assertEquals(PaymentAgentStatus.APPROVED, result.status)
        assertEquals("castle_pay", result.provider)
        // The terminal received the amount as "22.40".
        assertEquals("22.40", terminal.requests.last().getString("txnAmtBase"))
        // The gateway's payments JSON is stored as the card sale's payments, with the transUuid as
        // the reference.
        val stored = storeCardSale(app, sale.transUuid, 22.40, result.paymentsJson!!.toString())
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("castle_pay", json.getString("integration"))
        assertEquals(sale.transUuid, json.getString("trans_uuid"))
        assertEquals(result.providerTxnId, json.getString("transaction_id"))
        // The stored capture reads back on the till's card details (castle_response is kept as a JSON string).
        val details = CardPaymentDisplayDetails.forIntegration(TillConfigStore.CardPaymentIntegration.MANUAL, stored.paymentsJson)
        // The masked card number comes from the terminal's reply.
        assertEquals("400000******0002", details.maskedCard)
        assertEquals(terminal.requests.last().getString("txnPosTxnId"), details.transactionId)
        assertEquals(JSONObject(json.getString("castle_response")).getString("txnApprovalCode"), details.authCode)

        val refund = request(PaymentAgentType.REFUND, 5.00)
        // The collector calls sale for every session, so the refund reaches the terminal as a sale
        // of 5.00; only the session's type marks it as a refund.
        assertTrue(client.startPayment(refund).ok)
        val refunded = awaitResult(refund.transUuid)
        assertEquals(PaymentAgentStatus.APPROVED, refunded.status)
        // The status body records the session type as "refund".
        assertEquals("refund", client.getStatus(refund.transUuid).json!!.getString("type"))
        // The refund is stored with a negative amount.
        storeCardSale(app, refund.transUuid, -5.00, refunded.paymentsJson!!.toString())
    }

    @Test
    fun gatewayPostsTheResultBackToTheRequestingTill() {
        val posted = LinkedBlockingQueue<PaymentAgentResult>()
        val subscribed = CountDownLatch(1)
        // The collector for posted results is subscribed before the payment starts, so the posted
        // result cannot be missed.
        scope.launch { PaymentAgentResultBridge.results.onSubscription { subscribed.countDown() }.collect { posted.put(it) } }
        assertTrue(subscribed.await(5, TimeUnit.SECONDS))
        // The callback points at this app's own API with its own key, so the gateway posts the
        // result back to the same process.
        val sale = request(PaymentAgentType.SALE, 3.30)
            .copy(callbackBaseUrl = prefs.agentBaseUrl(), callbackApiKey = prefs.getOrCreateApiKey())
        assertTrue(client.startPayment(sale).ok)
        // Waits up to 10 seconds for the posted result; the `!!` fails the test if none arrives.
        val result = posted.poll(10, TimeUnit.SECONDS)!!
        assertEquals(sale.transUuid, result.transUuid)
        assertEquals(PaymentAgentStatus.APPROVED, result.status)
        // The captured amount must match the requested 3.30 to within 0.001.
        assertEquals(3.30, result.capturedAmount, 0.001)
        assertEquals("castle_pay", result.paymentsJson!!.getString("integration"))
    }

    @Test
    fun declinedCaptureAndRequestsTheGatewayRefuses() {
        // The next terminal reply carries this return code, which the test expects to be declined.
        terminal.nextReturnCode = "E0000005"
        val sale = request(PaymentAgentType.SALE, 9.99)
        assertTrue(client.startPayment(sale).ok)
        assertEquals(PaymentAgentStatus.DECLINED, awaitResult(sale.transUuid).status)

        // Same trans_uuid with another amount is a conflict, not a second payment.
        val replay = client.startPayment(sale.copy(amount = 1.00))
        // Reusing the trans_uuid with a different amount gets 409 and the error "amount_mismatch"
        // instead of starting a second payment.
        assertEquals(409, replay.code)
        assertEquals("amount_mismatch", replay.json!!.getString("error"))

        prefs.agentApiKey = "wrong-key"
        // A new client is built so that it picks up the changed key; the API answers 401.
        assertEquals(401, PaymentAgentClient(prefs).startPayment(request(PaymentAgentType.SALE, 1.00)).code)
    }
}
