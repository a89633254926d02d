/*
 * Runs a payment and then a refund through a real client against a host stub installed in the
 * Robolectric application. Each test then checks that the host recorded each request and that the
 * caller got back a matching transaction. `setUp` installs the stub before each test, and
 * `tearDown` disposes the client before uninstalling the stub. `await` starts a request with a
 * callback that stores its outcome. It then keeps running the main looper until that callback
 * fires, so both the SDK's side and the host's side run on the test thread.
 */
package io.renbeza.client

import android.app.Application
import android.os.Looper
import com.veltevel.stubs.hosts.RenbezaHostStub
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.protocol.keys.DataKeys
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransactionsThroughHostTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var host: RenbezaHostStub

    @Before
    fun setUp() {
        // `install()` returns the stub itself, which is kept so the test can read what the host
        // recorded and uninstall it afterwards.
        host = RenbezaHostStub(app).install()
    }

    @After
    fun tearDown() {
        // Runs after every test, even a failed one, so neither the client nor the stub carries
        // over into the next test.
        Renbeza.disposeClient()
        host.uninstall()
    }

    /** Runs [start] and turns the main looper (the SDK's and the host's handlers) until its callback comes. */
    private fun await(start: (CallerCallback<Transaction>) -> Request?): Pair<Transaction?, Failure?> {
        // Stays null until the callback runs; once it has run it is a pair, even if both halves
        // are null.
        var outcome: Pair<Transaction?, Failure?>? = null
        // The returned `Request` is not needed here; only the callback's result and failure are
        // kept.
        start { result, failure -> outcome = result to failure }
        // Wall-clock limit of 10 seconds, so a callback that never comes ends the wait instead of
        // hanging the test.
        val deadline = System.currentTimeMillis() + 10_000L
        while (outcome == null && System.currentTimeMillis() < deadline) {
            // Runs every task posted to the main looper so far, then sleeps 10 ms so the loop does
            // not spin.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // On timeout this returns `(null, null)`: `assertNull(paymentFailure)` still passes, but
        // `assertNotNull(payment)` fails.
        return outcome ?: (null to null)
    }

    @Test
    fun paymentAndRefundReachTheHostAndTheirResultsComeBack() {
        val client = Renbeza.newClient(ClientOptions(app, Integrator("till", "merchant", charArrayOf(),
            IntegratorEnvironment.KotlinEnvironment("kotlin", app.packageName))))

        val (payment, paymentFailure) = await { PaymentTransaction.call(client.transactionManager, Amount(1250L, "GBP"), it) }
        assertNull(paymentFailure)
        assertNotNull(payment)
        // Looks up what the host stub recorded under the payment's request id; it stores the type
        // as the enum's name string.
        val kept = host.service.transactions.getValue(payment!!.requestId!!)
        assertEquals(TransactionTypes.PURCHASE.name, kept.getValue(DataKeys.Transaction.TYPE))
        assertEquals(TransactionStates.COMPLETED, payment.state)
        assertEquals(TransactionTypes.PURCHASE, payment.type)
        assertEquals(1250L, payment.amount!!.minor)
        assertEquals("GBP", payment.amount!!.currency.currencyCode)
        // The audit number returned to the caller must be the STAN that the host stored for the
        // same request.
        assertEquals(kept.getValue(DataKeys.Transaction.STAN), payment.auditNumber)

        val (refund, refundFailure) = await { RefundTransaction.call(client.transactionManager, Amount(420L, "GBP"), it) }
        assertNull(refundFailure)
        assertEquals(TransactionTypes.REFUND.name, host.service.transactions.getValue(refund!!.requestId!!).getValue(DataKeys.Transaction.TYPE))
        assertEquals(TransactionTypes.REFUND, refund.type)
        assertEquals(420L, refund.amount!!.minor)
        // One payment plus one refund, each recorded separately under its own request id.
        assertEquals(2, host.service.transactions.size)
    }
}
