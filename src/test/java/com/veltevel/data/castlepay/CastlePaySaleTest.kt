/*
 * Drives the till's card leg against CastlePayTerminalStub on loopback. Each sale first picks a
 * host candidate, then checks with getData that the terminal is idle, and only then sends the sale
 * with a fresh POS id. Approved replies are stored as card sales through storeCardSale, and the
 * test reads back what the terminal received and what was stored. Setting a return code or busy on
 * the terminal changes its next replies, which covers declined, cancelled and busy answers.
 */
package com.veltevel.data.castlepay

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.storeCardSale
import com.veltevel.stubs.hosts.CastlePayTerminalStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastlePaySaleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The terminal opens its own port on construction; tearDown closes it.
     */
    private val terminal = CastlePayTerminalStub()
    private lateinit var store: TillConfigStore

    @Before
    fun setUp() {
        store = TillConfigStore(app)
        // Selects the socket integration and points it at the terminal on loopback.
        store.paymentIntegration = "castle_pay"
        store.castlePaySocketHost = "127.0.0.1"
        store.castlePaySocketPort = terminal.port
    }

    @After
    fun tearDown() = terminal.close()

    /** The till's card leg: first host candidate, idle check, then the sale line. */
    private fun sale(amount: String): Pair<String, JSONObject> {
        val host = CastlePaySocketHost.connectionCandidates(app, store).first()
        // With a host set in the config, the first candidate must come from that setting.
        assertEquals(CastlePaySocketHost.Source.CONFIG_HOST, host.source)
        // The idle check uses its own fresh POS id, separate from the one the sale uses.
        val idle = CastlePaySocketClient(host.host, store.castlePaySocketPort!!, app).getData(CastlePayTxnIdGenerator.next(app))
        assertTrue(CastlePayPaymentsJson.isIdleGetDataResponse(idle))
        val posId = CastlePayTxnIdGenerator.next(app)
        return posId to CastlePaySocketClient(host.host, store.castlePaySocketPort!!, app).sale(posId, amount)
    }

    @Test
    fun saleAndRefundAmountReachTheTerminalAndAreStoredAsCardSales() {
        val (posId, reply) = sale("12.50")
        assertTrue(CastlePayPaymentsJson.isApproved(reply))
        val request = terminal.requests.last()
        assertEquals("sale", request.getString("txnType"))
        // The terminal receives the amount exactly as the string passed to sale.
        assertEquals("12.50", request.getString("txnAmtBase"))
        assertEquals(posId, request.getString("txnPosTxnId"))
        // The stored payments JSON is built from the POS id and the terminal's reply, and it keeps
        // the approval code.
        val stored = storeCardSale(app, posId, 12.50, CastlePayPaymentsJson.build(posId, reply))
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("castle_pay", json.getString("integration"))
        assertEquals(reply.getString("txnApprovalCode"), json.getString("txnApprovalCode"))

        // CastlePay has no refund command: the till sends a refund leg as a sale of its absolute amount.
        val (refundId, refundReply) = sale("3.40")
        assertTrue(CastlePayPaymentsJson.isApproved(refundReply))
        val storedRefund = storeCardSale(app, refundId, -3.40, CastlePayPaymentsJson.build(refundId, refundReply))
        // The refund row is stored at -3.40, while its payments record the positive 3.40 the
        // terminal charged.
        assertEquals("3.40", JSONObject(storedRefund.paymentsJson!!).getString("txnAmtTrans"))
    }

    @Test
    fun declineCancelAndBusyTerminal() {
        // The next reply carries this return code, which the test expects to be neither approved
        // nor cancelled.
        terminal.nextReturnCode = "E0000005"
        val (_, declined) = sale("1.00")
        assertFalse(CastlePayPaymentsJson.isApproved(declined))
        assertFalse(CastlePayPaymentsJson.userCancelled(declined))

        // This return code is expected to read as cancelled by the user.
        terminal.nextReturnCode = "E0000008"
        val (_, cancelled) = sale("1.00")
        assertTrue(CastlePayPaymentsJson.userCancelled(cancelled))

        terminal.busy = true
        // The busy check goes straight to getData with a fixed POS id; a busy reply must not pass
        // as idle.
        val busy = CastlePaySocketClient("127.0.0.1", terminal.port, app).getData("000099")
        assertTrue(CastlePayPaymentsJson.deviceBusy(busy))
        assertFalse(CastlePayPaymentsJson.isIdleGetDataResponse(busy))
    }
}
