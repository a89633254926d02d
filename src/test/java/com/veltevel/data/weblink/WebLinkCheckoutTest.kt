/*
 * Runs card sales and refunds through WebLinkCheckoutController against a local terminal server.
 * setUp selects the weblink integration in TillConfigStore and points it at that terminal. One
 * test checks the requests the terminal received and that storeCardSale keeps the terminal's
 * result in the payments JSON. The other makes the terminal decline, then cancel, and then breaks
 * pairing by saving a wrong code.
 */
package com.veltevel.data.weblink

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.storeCardSale
import com.veltevel.stubs.hosts.WebLinkTerminalStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebLinkCheckoutTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The terminal accepts pairing code 246810, which setUp also saves in the store; the
     * bad-pairing step replaces the store's copy.
     */
    private val terminal = WebLinkTerminalStub(tid = "WL123456", pairingCode = "246810")
    private lateinit var store: TillConfigStore

    @Before
    fun setUp() {
        store = TillConfigStore(app)
        store.paymentIntegration = "weblink"
        store.weblinkHost = terminal.address
        store.weblinkTid = terminal.tid
        store.weblinkPairingCode = "246810"
    }

    @After
    fun tearDown() = terminal.stop()

    @Test
    fun saleAndRefundReachTheTerminalAndAreStoredAsCardSales() = runBlocking {
        val phases = mutableListOf<WebLinkCheckoutController.UiStatus>()
        // The amount goes in major units and reaches the terminal as minor units: 15.25 becomes
        // 1525. Every UI status is collected to look for the card prompt.
        val sale = WebLinkCheckoutController.runSale(app, store, 15.25, "WL-1", { phases += it })
            as WebLinkCheckoutController.Outcome.Approved
        val started = terminal.started.last()
        assertEquals("SALE", started.getString("transType"))
        assertEquals(1525L, started.getLong("amountTrans"))
        assertTrue(phases.any { it.terminalPrompt == "PRESENT CARD" })
        // The refund is stored with a negative amount, -2.10, while the terminal reports 210 minor
        // units.
        val stored = storeCardSale(app, sale.result.uti!!, 15.25, WebLinkPaymentsJson.build(sale.result, sale.raw))
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("weblink", json.getString("integration"))
        assertEquals(sale.result.uti, json.getString("uti"))
        assertEquals(sale.result.authCode, json.getString("auth_code"))

        val refund = WebLinkCheckoutController.runRefund(app, store, 2.10, "WL-2", {})
            as WebLinkCheckoutController.Outcome.Approved
        assertEquals("REFUND", terminal.started.last().getString("transType"))
        assertEquals(210L, refund.result.amountMinor)
        // The stored refund keeps the refund's own uti, not the sale's.
        val storedRefund = storeCardSale(app, refund.result.uti!!, -2.10, WebLinkPaymentsJson.build(refund.result, refund.raw))
        assertEquals(refund.result.uti, JSONObject(storedRefund.paymentsJson!!).getString("uti"))
    }

    @Test
    fun declineCancelAndBadPairing() = runBlocking {
        terminal.nextCard = WebLinkTerminalStub.Card.DECLINE
        val declined = WebLinkCheckoutController.runSale(app, store, 1.00, "WL-3", {})
        assertEquals("DECLINED BY ISSUER", (declined as WebLinkCheckoutController.Outcome.Declined).message)

        terminal.nextCard = WebLinkTerminalStub.Card.CANCEL
        assertEquals(WebLinkCheckoutController.Outcome.Cancelled, WebLinkCheckoutController.runSale(app, store, 1.00, "WL-4", {}))

        // Clearing the saved session first makes the next sale pair again, now with 000000. The
        // terminal answers that pairing with HTTP 401, which comes back as Failed.
        WebLinkSessionStore(app).clear()
        store.weblinkPairingCode = "000000"
        val unpaired = WebLinkCheckoutController.runSale(app, store, 1.00, "WL-5", {})
        assertTrue((unpaired as WebLinkCheckoutController.Outcome.Failed).message.startsWith("Pair failed HTTP 401"))
    }
}
