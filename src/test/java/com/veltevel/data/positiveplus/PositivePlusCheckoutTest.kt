/*
 * Tests PositivePlusCheckoutController, which passes each checkout to another app by starting
 * activities and receives the answer when the reply opens PositivePlusLaunchActivity. The host
 * stub is installed on first use, so the missing-app test, which never reads host, runs with
 * nothing installed. run starts a checkout, drains every activity the till started, lets the stub
 * turn each one into a reply intent, creates the return activity with each reply, and then idles
 * the main looper. tearDown stops the controller so that no checkout carries over between tests.
 */
package com.veltevel.data.positiveplus

import android.app.Activity
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.storeCardSale
import com.veltevel.stubs.hosts.PositivePlusHostStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PositivePlusCheckoutTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Lazy: installation happens only when a test first reads host, as the first two tests do
     * through nextCard before calling run.
     */
    private val host by lazy { PositivePlusHostStub(app).install() }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TillConfigStore(app).paymentIntegration = "positive_plus"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        PositivePlusCheckoutController.stop()
    }

    /** Runs one checkout: the host answers what the till started on it, and POSitive Plus's reply opens the return activity. */
    private fun run(refund: Boolean, amount: Double): PositivePlusCheckoutController.Outcome? {
        var outcome: PositivePlusCheckoutController.Outcome? = null
        if (refund) {
            PositivePlusCheckoutController.startRefund(activity, amount, {}) { outcome = it }
        } else {
            PositivePlusCheckoutController.startSale(activity, amount, {}) { outcome = it }
        }
        // generateSequence stops at the first null, so this drains all queued started activities
        // in order. The list is empty when none were started.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        // The host app was brought up first (startPositivePlus), then asked to run the transaction.
        assertTrue(started.any { it.component?.className == PositivePlusHostStub.PACKAGE + ".MainActivity" })
        // mapNotNull keeps only the intents the stub replied to. Creating the launch activity with
        // a reply as its intent plays the part of the host app opening the till's return screen.
        started.mapNotNull { host.handle(it) }.forEach { reply ->
            Robolectric.buildActivity(PositivePlusLaunchActivity::class.java, reply).create()
        }
        // Delivers whatever the launch activity queued, which includes the outcome callback.
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    @Test
    fun saleAndRefundReachTheHostAndAreStoredAsCardSales() {
        host.nextCard = PositivePlusHostStub.Card.APPROVE
        val sale = run(refund = false, amount = 8.75) as PositivePlusCheckoutController.Outcome.Approved
        // Uses the last intent sent to the stub's service activity, which skips the launcher
        // intent that brought the app up.
        val request = host.requests.last { it.component?.className == PositivePlusHostStub.SERVICE_ACTIVITY }
        assertEquals("com.dalvilia.positiveplus.common.api.ACTION_TRANSACTION", request.getStringExtra("action"))
        assertEquals("Sale", request.getStringExtra("TransactionType"))
        // The request names the till's return activity, which is where the host's reply is sent.
        assertEquals(PositivePlusBridge.RETURN_ACTIVITY, request.getStringExtra("activityName"))
        // 8.75 arrives as 875 minor units.
        assertEquals(875L, sale.result.amountMinor)
        val stored = storeCardSale(app, sale.result.uti!!, 8.75, PositivePlusPaymentsJson.build(sale.result))
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("positive_plus", json.getString("integration"))
        assertEquals(sale.result.uti, json.getString("transaction_id"))

        val refund = run(refund = true, amount = 2.00) as PositivePlusCheckoutController.Outcome.Approved
        assertEquals("Refund", host.requests.last { it.component?.className == PositivePlusHostStub.SERVICE_ACTIVITY }.getStringExtra("TransactionType"))
        assertEquals(200L, refund.result.amountMinor)
        val storedRefund = storeCardSale(app, refund.result.uti!!, -2.00, PositivePlusPaymentsJson.build(refund.result))
        assertEquals(refund.result.uti, JSONObject(storedRefund.paymentsJson!!).getString("transaction_id"))
    }

    @Test
    fun declineCancelAndHostErrorEndTheCheckout() {
        host.nextCard = PositivePlusHostStub.Card.DECLINE
        assertTrue(run(refund = false, amount = 1.00) is PositivePlusCheckoutController.Outcome.Declined)
        host.nextCard = PositivePlusHostStub.Card.CANCEL
        // Cancelled is compared by equality, as a single value.
        assertEquals(PositivePlusCheckoutController.Outcome.Cancelled, run(refund = false, amount = 1.00))
        host.nextCard = PositivePlusHostStub.Card.ERROR
        val failed = run(refund = false, amount = 1.00) as PositivePlusCheckoutController.Outcome.Failed
        // The failure message puts the host's error code in brackets ahead of its text.
        assertEquals("[1001] Terminal not logged in", failed.message)
        assertTrue(!PositivePlusCheckoutController.isCheckoutActive())
    }

    @Test
    fun missingHostAppFailsTheCheckout() {
        // The host stand-in is not installed in this test.
        var outcome: PositivePlusCheckoutController.Outcome? = null
        // No looper idling happens before outcome is read, so with the app missing startSale must
        // call back before it returns.
        PositivePlusCheckoutController.startSale(activity, 5.00, {}) { outcome = it }
        assertEquals("POSitive Plus app not installed on this device", (outcome as PositivePlusCheckoutController.Outcome.Failed).message)
        // No activity at all is started when the app is missing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
