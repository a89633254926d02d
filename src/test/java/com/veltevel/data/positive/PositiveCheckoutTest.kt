/*
 * Drives sales and refunds through PositiveCheckoutController against a host stub that answers
 * over broadcasts, then checks the request the host saw, the Outcome the controller reported and
 * how an approved result is stored. setUp selects the integration, installs the stub, makes sure a
 * receiver exists for the host's result and status broadcasts, and builds a plain Activity to
 * start checkouts from. tearDown stops the controller and then removes the stub. The run helper
 * starts one checkout, idles the main looper so that broadcasts and callbacks are delivered, and
 * returns the outcome with every status message. One test drives the test screen's keypad and sale
 * button instead.
 */
package com.veltevel.data.positive

import android.app.Activity
import android.app.Application
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.storeCardSale
import com.veltevel.stubs.hosts.PositiveHostStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PositiveCheckoutTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var host: PositiveHostStub
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TillConfigStore(app).paymentIntegration = "pax_positive"
        host = PositiveHostStub(app).install()
        // The till's receiver as the manifest declares it, unless the manifest already registered it.
        val registered = app.packageManager
            .queryBroadcastReceivers(android.content.Intent("com.brivaro.TRANSACTION_RESULT"), 0).isNotEmpty()
        // A receiver registered here as well as in the manifest would receive each broadcast a
        // second time, so one is added only when the query finds none.
        if (!registered) {
            // Exported, so that broadcasts sent from another package can reach it.
            app.registerReceiver(PositiveLaunchReceiver(), IntentFilter().apply {
                addAction("com.brivaro.TRANSACTION_RESULT")
                addAction("com.brivaro.TRANSACTION_STATUS")
            }, android.content.Context.RECEIVER_EXPORTED)
        }
        // A bare Activity is enough here, because the controller only needs one to start checkouts
        // from.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The controller is called without an instance, so its state outlives a test. Stopping it
        // keeps one test's checkout from leaking into the next.
        PositiveCheckoutController.stop()
        host.uninstall()
    }

    /**
     * The amount is in major units. The outcome is null if no callback fired before the looper
     * went idle.
     */
    private fun run(refund: Boolean, amount: Double): Pair<PositiveCheckoutController.Outcome?, List<String>> {
        var outcome: PositiveCheckoutController.Outcome? = null
        val statuses = mutableListOf<String>()
        if (refund) {
            PositiveCheckoutController.startRefund(activity, amount, { statuses += it }) { outcome = it }
        } else {
            PositiveCheckoutController.startSale(activity, amount, { statuses += it }) { outcome = it }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return outcome to statuses
    }

    @Test
    fun saleAndRefundReachTheHostAndAreStoredAsCardSales() {
        val (sale, statuses) = run(refund = false, amount = 12.50)
        val approved = sale as PositiveCheckoutController.Outcome.Approved
        // 12.50 reaches the host as 1250 minor units, and a sale is sent as type SaleAuto.
        assertEquals(1250L, host.requests.last().amount)
        assertEquals("SaleAuto", host.requests.last().transType)
        assertEquals(1250L, approved.result.amountMinor)
        assertTrue(statuses.contains("PRESENT_CARD"))
        // The stored transaction id is the result's UTI, and the built payments JSON records the
        // integration name, the UTI and the auth code.
        val stored = storeCardSale(app, approved.result.uti!!, 12.50, PositivePaymentsJson.build(approved.result))
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("pax_positive", json.getString("integration"))
        assertEquals(approved.result.uti, json.getString("transaction_id"))
        assertEquals(approved.result.authCode, json.getString("auth_code"))

        val (refund, _) = run(refund = true, amount = 4.20)
        val refunded = refund as PositiveCheckoutController.Outcome.Approved
        assertEquals("RefundAuto", host.requests.last().transType)
        assertEquals(420L, refunded.result.amountMinor)
        // The refund is stored with a negative total of -4.20, while both the host request and the
        // result carry a positive 420.
        val storedRefund = storeCardSale(app, refunded.result.uti!!, -4.20, PositivePaymentsJson.build(refunded.result))
        assertEquals(refunded.result.uti, JSONObject(storedRefund.paymentsJson!!).getString("transaction_id"))
    }

    @Test
    fun declineAndCancelEndTheCheckoutWithoutApproval() {
        host.nextCard = PositiveHostStub.Card.DECLINE
        val (declined, _) = run(refund = false, amount = 3.00)
        assertEquals("DECLINED", (declined as PositiveCheckoutController.Outcome.Declined).message)
        // A decline must leave no checkout active.
        assertTrue(!PositiveCheckoutController.isCheckoutActive)

        host.nextCard = PositiveHostStub.Card.CANCEL
        val (cancelled, _) = run(refund = false, amount = 3.00)
        assertEquals(PositiveCheckoutController.Outcome.Cancelled, cancelled)
    }

    @Test
    fun testScreenRunsASaleOnTheHost() {
        // The theme is set before setup so that it is in place when onCreate inflates the layout.
        val controller = Robolectric.buildActivity(com.veltevel.PositiveApp2AppActivity::class.java)
        controller.get().setTheme(com.veltevel.R.style.Theme_Flint)
        val screen = controller.setup().get()
        // Keys 7 then 5 enter 75, which the host receives as 7500 minor units.
        listOf(com.veltevel.R.id.btnNum7, com.veltevel.R.id.btnNum5).forEach { screen.findViewById<android.view.View>(it).performClick() }
        screen.findViewById<android.view.View>(com.veltevel.R.id.btnPositiveSale).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7500L, host.requests.last().amount)
        val log = screen.findViewById<android.widget.TextView>(com.veltevel.R.id.positiveStatusLog).text.toString()
        assertTrue(log, log.contains("approved=true"))
    }

    @Test
    fun zeroAmountFailsWithoutARequest() {
        // 0.001 is a tenth of a minor unit, so the controller reports Failed and never sends a
        // request to the host.
        val (outcome, _) = run(refund = false, amount = 0.001)
        assertTrue(outcome is PositiveCheckoutController.Outcome.Failed)
        assertTrue(host.requests.isEmpty())
    }
}
