/*
 * Exercises card sales and refunds that KineticIntentService starts on a host stub, checking the
 * request the host received, the result the callbacks reported and how that result is stored as a
 * card sale. For each test, setUp selects the integration, installs the stub and builds a new
 * PaymentEngine, and tearDown uninstalls the stub. The run helper starts one request, drains the
 * main looper so that queued callbacks fire, and returns the last result together with every
 * status message in the order it arrived.
 */
package com.veltevel.data.kinetic

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.KineticIntentService
import com.veltevel.data.KineticSaleResult
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.storeCardSale
import com.veltevel.stubs.hosts.KineticHostStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KineticPaymentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var host: KineticHostStub
    private lateinit var engine: PaymentEngine
    /**
     * Lazy, so the service is first built inside run, after setUp has already set the integration
     * and installed the stub.
     */
    private val service by lazy { KineticIntentService(app) }

    @Before
    fun setUp() {
        TillConfigStore(app).paymentIntegration = "kinetic"
        host = KineticHostStub(app).install()
        engine = PaymentEngine(app)
    }

    @After
    fun tearDown() {
        host.uninstall()
    }

    /**
     * The third callback is ignored. The result stays null if no result callback fired before the
     * looper went idle.
     */
    private fun run(refund: Boolean, pence: Int, txnId: String): Pair<KineticSaleResult?, List<String>> {
        var result: KineticSaleResult? = null
        val statuses = mutableListOf<String>()
        if (refund) {
            service.startRefundWithCallbacks(engine, pence, txnId, { statuses += it }, { result = it }, {})
        } else {
            service.startSaleWithCallbacks(engine, pence, txnId, { statuses += it }, { result = it }, {})
        }
        // Under Robolectric the main looper is paused, so anything delivered through it only runs
        // here, before the pair is read.
        shadowOf(Looper.getMainLooper()).idle()
        return result to statuses
    }

    @Test
    fun saleAndRefundReachTheEngineAndAreStoredAsCardSales() {
        val (sale, statuses) = run(refund = false, pence = 1999, txnId = "txn-k1")
        assertTrue(sale!!.success)
        assertEquals(listOf("Present card"), statuses)
        val request = host.requests.last()
        assertEquals("sale", request.getString("type"))
        assertEquals(1999, request.getInt("amount"))
        // After the sale completes, the in-flight flag must be back to false.
        assertFalse(KineticSaleInFlight.isActive)
        // The 1999 pence sale is stored as 19.99. The stored payments JSON must keep the host's
        // result code and the same id the host saw in its request, which ties the stored sale to
        // that request.
        val stored = storeCardSale(app, "txn-k1", 19.99, sale.rawEventJson!!)
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("00", json.getString("result_code"))
        assertEquals(request.getString("id"), json.getString("id"))

        val (refund, _) = run(refund = true, pence = 500, txnId = "txn-k2")
        assertTrue(refund!!.success)
        assertEquals("refund", host.requests.last().getString("type"))
        // The raw event of the refund echoes the 500 pence that was sent.
        assertEquals(500, JSONObject(refund.rawEventJson!!).getInt("amount"))
    }

    @Test
    fun declineAndCancelAreNotApproved() {
        host.nextCard = KineticHostStub.Card.DECLINE
        val (declined, _) = run(refund = false, pence = 100, txnId = "txn-k3")
        assertFalse(declined!!.success)
        assertFalse(declined.cancelled)
        assertEquals("Do not honour", declined.message)

        host.nextCard = KineticHostStub.Card.CANCEL
        val (cancelled, _) = run(refund = false, pence = 100, txnId = "txn-k4")
        assertTrue(cancelled!!.cancelled)
        assertEquals("Transaction cancelled", cancelled.message)
    }

    @Test
    fun missingEngineEndsTheSaleWithAnError() {
        // With the stub removed, the service finds no engine. The failure must still reach the
        // result callback, and it must leave the in-flight flag false.
        host.uninstall()
        val (result, _) = run(refund = false, pence = 100, txnId = "txn-k5")
        assertFalse(result!!.success)
        assertEquals("Kinetic payment engine not available", result.message)
        assertFalse(KineticSaleInFlight.isActive)
        // Reinstalls the stub so tearDown's uninstall runs on an installed stub, as it does in the
        // other tests.
        host.install()
    }
}
