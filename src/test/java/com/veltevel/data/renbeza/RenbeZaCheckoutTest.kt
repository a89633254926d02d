/*
 * Runs sales, refunds and cancels through RenbeZaCheckoutController against a host service stub
 * installed for each test. It checks what the host kept under each request id and how a result is
 * stored and shown. The last test covers a full card payment from MainActivity into the database.
 * Answers here arrive through the library's client, so the run helper polls: it idles the main
 * looper and sleeps 10 ms at a time, for up to 10 seconds, until either callback fires. tearDown
 * stops the controller, disposes the client and then removes the stub.
 */
package com.veltevel.data.renbeza

import android.app.Application
import android.os.Looper
import com.veltevel.MainActivity
import com.veltevel.data.api.StaffUser
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillConfigStore.CardPaymentIntegration
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.storeCardSale
import com.veltevel.processCardPayment
import com.veltevel.stubs.hosts.RenbezaHostService
import com.veltevel.stubs.hosts.RenbezaHostStub
import com.veltevel.ui.BasketItem
import com.veltevel.ui.CardPaymentDisplayDetails
import io.renbeza.client.Renbeza
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.protocol.keys.DataKeys
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenbeZaCheckoutTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var host: RenbezaHostStub

    @Before
    fun setUp() {
        host = RenbezaHostStub(app).install()
    }

    @After
    fun tearDown() {
        RenbeZaCheckoutController.stop()
        // Disposing the library's client ensures that no client made in this test is left for the
        // next one.
        Renbeza.disposeClient()
        host.uninstall()
    }

    /** Starts one checkout call and turns the main looper until it reports a result or a failure. */
    private fun run(start: ((RenbeZaTransactionResult) -> Unit, (String) -> Unit) -> Unit): Pair<RenbeZaTransactionResult?, String?> {
        var result: RenbeZaTransactionResult? = null
        var failure: String? = null
        start({ result = it }, { failure = it })
        // A single idle is not enough here, so the helper polls in real time. After 10 seconds
        // both values may still be null, and the caller's asserts then fail.
        val deadline = System.currentTimeMillis() + 10_000L
        while (result == null && failure == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping gives other threads time to deliver the answer between idles.
            Thread.sleep(10)
        }
        return result to failure
    }

    @Test
    fun saleAndRefundReachTheHostAndAreStoredAsCardSales() {
        val (sale, saleFailure) = run { onResult, onFailure -> RenbeZaCheckoutController.runSale(app, 12.50, onResult, onFailure) }
        assertNull(saleFailure)
        assertTrue(sale!!.approved)
        // The host keeps each transaction under the request id the controller returned. getValue
        // throws if the two ids differ.
        val kept = host.service.transactions.getValue(sale.requestId!!)
        // 12.50 is kept as 1250 minor units.
        assertEquals(1250L, kept.getValue(DataKeys.Transaction.AMOUNT)!!.getValue(DataKeys.Amount.MINOR))
        // Once the result has been delivered, no checkout is active.
        assertFalse(RenbeZaCheckoutController.isCheckoutActive())

        val stored = storeCardSale(app, sale.requestId!!, 12.50, RenbeZaPaymentsJson.build(sale))
        assertEquals("card", stored.paymentMethod)
        val json = JSONObject(stored.paymentsJson!!)
        assertEquals("renbeza_app", json.getString("integration"))
        assertEquals(sale.requestId, json.getString("request_id"))
        assertTrue(json.getBoolean("approved"))
        // What the till shows of the stored sale is what the host answered.
        val shown = CardPaymentDisplayDetails.forIntegration(CardPaymentIntegration.RENBEZA_APP, stored.paymentsJson)
        // The display details take the receipt token as the transaction id, the STAN as the auth
        // code and the acquirer reference as the terminal id.
        assertEquals(kept.getValue(DataKeys.Transaction.RECEIPT_TOKEN)!!.getValue(DataKeys.ReceiptToken.TOKEN), shown.transactionId)
        assertEquals(kept.getValue(DataKeys.Transaction.STAN), shown.authCode)
        assertEquals(kept.getValue(DataKeys.Transaction.ACQUIRER_REFERENCE), shown.terminalId)

        val (refund, refundFailure) = run { onResult, onFailure -> RenbeZaCheckoutController.runRefund(app, 4.20, onResult, onFailure) }
        assertNull(refundFailure)
        val keptRefund = host.service.transactions.getValue(refund!!.requestId!!)
        // The type is kept as the enum constant's name.
        assertEquals(TransactionTypes.REFUND.name, keptRefund.getValue(DataKeys.Transaction.TYPE))
        assertEquals(420L, keptRefund.getValue(DataKeys.Transaction.AMOUNT)!!.getValue(DataKeys.Amount.MINOR))
        val storedRefund = storeCardSale(app, refund.requestId!!, -4.20, RenbeZaPaymentsJson.build(refund))
        assertEquals(refund.requestId, JSONObject(storedRefund.paymentsJson!!).getString("request_id"))
    }

    @Test
    fun cancelCancelsTheSaleItNamesAtTheHost() {
        val (sale, _) = run { onResult, onFailure -> RenbeZaCheckoutController.runSale(app, 8.00, onResult, onFailure) }
        // The cancel names the sale's request id. The result carries that same id and is not
        // approved, and the host moves that sale to CANCELLED.
        val (cancelled, failure) = run { onResult, onFailure -> RenbeZaCheckoutController.cancel(app, sale!!.requestId, onResult, onFailure) }
        assertNull(failure)
        assertEquals(sale!!.requestId, cancelled!!.requestId)
        assertFalse(cancelled.approved)
        assertEquals(TransactionStates.CANCELLED.name, host.service.transactions.getValue(sale.requestId!!).getValue(DataKeys.Transaction.STATE))
    }

    @Test
    fun declinedCardAndZeroAmountGiveNoApproval() {
        host.service.nextCard = RenbezaHostService.Card.DECLINE
        val (declined, why) = run { onResult, onFailure -> RenbeZaCheckoutController.runSale(app, 3.00, onResult, onFailure) }
        // A decline arrives through the failure callback with the issuer's reason, not as a
        // result.
        assertNull(declined)
        assertEquals("declined by the card issuer", why)
        assertEquals(TransactionStates.DECLINED.name, host.service.transactions.values.last().getValue(DataKeys.Transaction.STATE))

        // The host's request count is taken first, to show that the 0.001 sale, under one minor
        // unit, sent nothing.
        val before = host.service.requests.size
        val (none, failure) = run { onResult, onFailure -> RenbeZaCheckoutController.runSale(app, 0.001, onResult, onFailure) }
        assertNull(none)
        assertEquals("Amount must be greater than zero", failure)
        assertEquals(before, host.service.requests.size)
    }

    @Test
    fun tillCardSaleRunsOnTheRenbezaAppAndIsSavedWithItsResult() {
        // Sets up a till id, a venue, the integration and a signed-in staff session before the
        // till activity starts.
        TillIdStore(app).tillId = "till-1"
        TillConfigStore(app).venueId = "venue-1"
        TillConfigStore(app).paymentIntegration = "renbeza_app"
        StaffSessionStore(app).setSession(StaffUser("u-1", "Ann Lee", "ann@example.com", "staff", "venue-1", "4321"))
        val dao = AppDatabase.getInstance(app).transactionDao()
        // The table is emptied so that single() below sees only this sale.
        runBlocking { dao.deleteAll() }
        val till = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The sale is saved later, so the loop polls the database every 20 ms for up to 10 seconds
        // until a row appears.
        till.processCardPayment(3.20, listOf(BasketItem("p-1", "Flat white", "", 3.20, 0.0, 1)))
        val deadline = System.currentTimeMillis() + 10_000L
        var saved = runBlocking { dao.getRecentTransactions(10) }
        while (saved.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            saved = runBlocking { dao.getRecentTransactions(10) }
        }

        // single() fails unless exactly one row was saved. In the same way, the host must hold
        // exactly one transaction.
        val sale = saved.single()
        val (requestId, kept) = host.service.transactions.entries.single()
        // 3.20 is kept as 320 minor units, and the saved row links to the host's request id.
        assertEquals(320L, kept.getValue(DataKeys.Transaction.AMOUNT)!!.getValue(DataKeys.Amount.MINOR))
        assertEquals("card", sale.paymentMethod)
        assertEquals(3.20, sale.total, 0.001)
        val json = JSONObject(sale.paymentsJson!!)
        assertEquals("renbeza_app", json.getString("integration"))
        assertEquals(requestId, json.getString("request_id"))
    }
}
