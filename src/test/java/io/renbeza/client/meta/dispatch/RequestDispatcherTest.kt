/*
 * Checks two ways a payment can end without any payment app answering it. In the first, it is
 * aborted while still `CREATED`; in the second, it is left until its timeout. No host stub is
 * installed, so nothing ever processes the request. Results reach the caller only when the test
 * runs the main looper: `idle()` for work that is already posted, and `idleFor` to move the
 * looper's clock past a delay. `tearDown` disposes the client built for each test instance.
 */
package io.renbeza.client.meta.dispatch

import android.app.Application
import android.os.Looper
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.Failures
import io.renbeza.client.Renbeza
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The request manager's rules for requests that never reach the payment app. */
@RunWith(RobolectricTestRunner::class)
class RequestDispatcherTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for every test, so each test gets its own client, which
     * `tearDown` then disposes.
     */
    private val client = Renbeza.newClient(ClientOptions(app, Integrator("till", "merchant", charArrayOf(),
        IntegratorEnvironment.KotlinEnvironment("kotlin", app.packageName))))

    @After
    fun tearDown() {
        Renbeza.disposeClient()
    }

    @Test
    fun aPaymentAbortedBeforeItIsProcessedEndsAbortedAndTellsItsCaller() {
        var outcome: Pair<Transaction?, Failure?>? = null
        var aborted: Boolean? = null
        val request = PaymentTransaction.call(client.transactionManager, Amount(100L, "GBP"), null, null, false, 7L) { result, failure ->
            outcome = result to failure
        }
        // Right after `call` the request is still `CREATED`, because nothing has run on the looper
        // yet.
        assertEquals(RequestState.CREATED, request.state)

        // `abort` returns true when it accepts the abort. The 5 passed here comes back as the
        // failure's `detailedCode`, and the handler records whether the request was aborted.
        assertTrue(request.abort(5, "changed my mind", RequestHandlerOnAbort { _, wasAborted, _ -> aborted = wasAborted }))
        // Runs the posted abort work, delivering both the abort handler and the caller's callback.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(RequestState.ABORTED, request.state)
        assertEquals(true, aborted)
        assertEquals(Failures.ABORTED, outcome!!.second!!.code)
        assertEquals(5, outcome!!.second!!.detailedCode)
        // After the abort, the manager no longer lists the request as requested; it keeps it among
        // the processed ones, in state `ABORTED`.
        assertNull(client.transactionManager.requested(request.id))
        assertEquals(RequestState.ABORTED, client.transactionManager.processed(request.id)!!.state)
    }

    @Test
    fun aPaymentNeverProcessedEndsNotProcessedAfterItsTimeout() {
        var outcome: Pair<Transaction?, Failure?>? = null
        val request = PaymentTransaction.call(client.transactionManager, Amount(100L, "GBP"), null, null, false, 8L) { result, failure ->
            outcome = result to failure
        }

        // Moves the paused looper clock forward 31 seconds, running every delayed task due in that
        // span, so the timeout fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

        assertEquals(RequestState.NOT_PROCESSED, request.state)
        // Here the failure carries code 330 with detail 95, rather than the `ABORTED` code seen
        // after an explicit abort.
        assertEquals(330, outcome!!.second!!.code)
        assertEquals(95, outcome!!.second!!.detailedCode)
    }
}
