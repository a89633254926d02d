/*
 * Drives the client's concrete transaction and config managers, and their marshallers, directly
 * with hand-built `PersistableBundle`s keyed by `DataKeys`. The payloads never pass through a
 * host. `setUp` makes a fresh client and `tearDown` disposes it. Every helper reads the client
 * through getters, so each always sees the current test's instance. The marshaller is built over
 * the client and its log, and reads or writes payloads for protocol30.
 */
package io.renbeza.client.meta.marshalling

import android.app.Application
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.ClientOptions
import io.renbeza.client.FailureException
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.meta.actions.ConfigActionCodec
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.activity.PageSettings
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.meta.bundle.protocol30
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.bundle3.putNamedValue
import io.renbeza.client.meta.bundle3.putNestedBundle
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.protocol.keys.DataKeys
import io.renbeza.client.meta.protocol.keys.Keys
import io.renbeza.client.meta.schema.keys.domain.AidKeys
import io.renbeza.client.meta.terminal.StoredTransaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/**
 * The rules of the transaction and config managers and their marshallers that the end-to-end
 * payment and refund don't reach: message ids against classes and meta, the loyalty and cancel
 * branches of a request, chunked transaction lists, the failure codes of declined and cancelled
 * results, and the login prompt and credentials of the config side.
 */
@RunWith(RobolectricTestRunner::class)
class TransactionMarshallingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var client: RenbezaClient

    @Before
    fun setUp() {
        // Cast to `RenbezaClient` to reach its log and the concrete manager types used below.
        client = Renbeza.newClient(ClientOptions(app, Integrator("till", "merchant", charArrayOf(),
            IntegratorEnvironment.KotlinEnvironment("kotlin", app.packageName)))) as RenbezaClient
    }

    @After
    fun tearDown() {
        Renbeza.disposeClient()
    }

    /**
     * A getter rather than an initializer. Property initializers run at construction, before
     * `setUp`, when the `lateinit` client is not yet set and would throw on access.
     */
    private val transactions get() = client.transactionManager as TransactionRequestManager
    private val config get() = client.configManager as ConfigRequestManager

    /**
     * A minimal payment of 1250 minor units of EUR with a no-op `onSuccess`, used where a request
     * needs a valid operation.
     */
    private fun payment() = object : PaymentTransaction {
        override val amount: Amount? = Amount(1250L, "EUR")
        override fun onSuccess(request: Request, result: Transaction) = Unit
    }

    /**
     * One fully readable transaction entry: the request id becomes "rq-" plus the state, e.g.
     * "rq-COMPLETED". The AID and amount are nested bundles.
     */
    private fun transactionBundle(state: String) = PersistableBundle().apply {
        putValue(DataKeys.Transaction.REQUEST_ID, "rq-$state")
        putValue(DataKeys.Transaction.SEQUENCE_NUMBER, 7L)
        putValue(DataKeys.Transaction.TIME, 1_700_000_000_000L)
        putValue(DataKeys.Transaction.TYPE, "PURCHASE")
        putValue(DataKeys.Transaction.CVM, "PIN")
        putValue(DataKeys.Transaction.STATE, state)
        putValue(DataKeys.Transaction.AID, PersistableBundle().apply { putValue(AidKeys.ID, "A0000000041010"); putValue(AidKeys.CAPTION, "MasterCard") })
        putValue(DataKeys.Transaction.AMOUNT, PersistableBundle().apply { putValue(DataKeys.Amount.MINOR, 1250L); putValue(DataKeys.Amount.CURRENCY, "EUR") })
    }

    @Test
    fun managersResolveEachMessageIdToAClassWithMetaForThatId() {
        val txIds = listOf(ResponseMessages.paymentTransaction, ResponseMessages.loyaltyTransaction, ResponseMessages.refundTransaction,
            ResponseMessages.cancelTransaction, ResponseMessages.processPendingTransaction, ResponseMessages.getTransaction,
            ResponseMessages.getReceipt, ResponseMessages.getTransactions, ResponseMessages.getBatches)
        // Round trip for every transaction message id: id to class, and that class's meta reports
        // the very same id.
        for (id in txIds) {
            val type = transactions.classForMessage(id)
            assertNotNull("$id", type)
            assertEquals("$id", id, transactions.lookup(type!!, false)!!.messageId)
        }
        val configIds = listOf(PageSettings.ERROR_1000, PageSettings.ERROR_1010, PageSettings.ERROR_2000, PageSettings.ERROR_2100,
            PageSettings.ERROR_3000, PageSettings.ERROR_3010, PageSettings.ERROR_4100, PageSettings.ERROR_4200, PageSettings.ERROR_4900,
            PageSettings.ERROR_5000, PageSettings.ERROR_9000)
        // The same round trip for the config manager's page ids.
        for (id in configIds) {
            val type = config.classForMessage(id)
            assertNotNull("$id", type)
            assertEquals("$id", id, config.lookup(type!!, false)!!.messageId)
            // a delegate's identifier resolves in the config module
            assertEquals("$id", type, config.classForId(id.identifier))
        }
        // An id in the config module does not resolve in the transaction manager, so the two
        // managers' tables do not overlap.
        assertNull(transactions.classForMessage(MessageId(1000, PageSettings.moduleId)))
    }

    @Test
    fun loyaltyWithoutSchemeSendsNoneAndACancelWithNothingToCancelIsRaisedNotSent() {
        val marshaller = TransactionMarshaller(client, client.log)
        val loyalty = object : LoyaltyTransaction {
            override val amount = Amount(300L, "EUR")
            override val scheme: Scheme? = Scheme.NO_SCHEME
            override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) = Unit
            override fun onSuccess(request: Request, result: Transaction) = Unit
        }
        // `createOperation` builds the operation that `toPayloadDefaults` turns into the outgoing
        // bundle.
        val state = marshaller.toPayloadDefaults(ResponseMessages.loyaltyTransaction, null,
            transactions.createOperation(loyalty, 0)!!, null, protocol30)
        assertEquals(300L, state.getValue(DataKeys.Amount.MINOR))
        // `Scheme.NO_SCHEME` is written as no scheme id at all, not as a value under that key.
        assertNull(state.getValue(DataKeys.Scheme.ID))

        // Without a request id the latest cancellable request is taken; there is none here.
        val cancel = object : CancelTransaction {
            override fun onSuccess(request: Request, result: Transaction) = Unit
        }
        try {
            // There is neither a request id nor a cancellable request, so marshalling throws a
            // `FailureException` with code 1800 and produces no payload.
            marshaller.toPayloadDefaults(ResponseMessages.cancelTransaction, null, transactions.createOperation(cancel, 0)!!, null, protocol30)
            fail("a cancel without a request id was marshalled")
        } catch (e: FailureException) {
            assertEquals(1800, e.failure.code)
        }
    }

    @Test
    fun transactionListsKeepTheirChunkAndDropUnreadableEntries() {
        val marshaller = TransactionMarshaller(client, client.log)
        // Two slots: index 0 holds a full entry, while index 1 has only a type and lacks the
        // request id, amount and the rest.
        val list = PersistableBundle().apply {
            putNamedValue("s", 2)
            putNestedBundle(0, transactionBundle("COMPLETED"))
            putNestedBundle(1, PersistableBundle().apply { putValue(DataKeys.Transaction.TYPE, "PURCHASE") })
            putValue(DataKeys.Chunk.OFFSET, 0)
            putValue(DataKeys.Chunk.COUNT, 0)
            putValue(DataKeys.Chunk.TOTAL, 2)
        }
        // The unreadable slot is dropped and the readable one is kept, rather than the whole list
        // failing.
        val chunked = marshaller.readTransactions(list, protocol30, null, null)
        assertEquals(1, chunked.size)
        assertEquals("rq-COMPLETED", chunked[0].requestId)
        val chunk = (chunked as ChunkedList2<*>).chunk
        // no END flag and fewer entries than the total: more chunks follow
        assertFalse(chunk.last)
        // The list holds 1 transaction, yet the chunk end is 2, the number of slots in the bundle.
        assertEquals(2, chunk.end)

        // without a chunk an empty list is just empty
        assertTrue(marshaller.readTransactions(PersistableBundle(), protocol30, null, null).isEmpty())
    }

    @Test
    fun declinedAndCancelledResultsMapToTransactionFailureCodes() {
        val marshaller = TransactionMarshaller(client, client.log)
        val info = transactions.createOperation(payment(), 0)!!
        // A message record for a payment; `createOptions` derives the request options from it.
        val record = MessageRecord("pos", ResponseMessages.paymentTransaction, UUID.randomUUID(), "id", null, null, null, System.currentTimeMillis(), null)
        val request = ClientRequest.create(transactions, transactions.createOptions(record), info, null, null, null, null)
        val declined = marshaller.readTransaction(transactionBundle("DECLINED"), protocol30, null) as StoredTransaction

        // Wraps a raw code and detail in a `FailureImpl` and maps it through the manager, with
        // `result` as the transaction seen at failure time.
        fun mapped(code: Int, detailedCode: Int?, result: Any?) =
            transactions.createFailure(FailureImpl(code = code, detailedCode = detailedCode), request, result, null)

        // The same code 12000 maps differently by detail: -4864 on a declined transaction gives
        // 1010, and 4711 gives 1000. The code 12010 with no detail gives 1800.
        assertEquals(1010, mapped(12000, -4864, declined).code)
        assertEquals(1000, mapped(12000, 4711, declined).code)
        assertEquals(1800, mapped(12010, null, null).code)
        // already a transaction code: kept as it is
        val own = FailureImpl(code = 1300)
        // A code that is already a transaction code returns the very same instance, not a copy.
        assertSame(own, transactions.createFailure(own, request, null, null))

        // a mapped code that implies cancellation carries the transaction as cancelled
        val completed = marshaller.readTransaction(transactionBundle("COMPLETED"), protocol30, null)
        // The bundle says COMPLETED, but detail 5510 maps to 1410. The failure's value then
        // carries the transaction with its state changed to `CANCELLED`.
        val cancelled = mapped(12000, 5510, completed)
        assertEquals(1410, cancelled.code)
        assertEquals(TransactionStates.CANCELLED, (cancelled.value as Transaction).state)
    }

    @Test
    fun loginPromptStatesAndClobberedCredentials() {
        val codec = ConfigActionCodec(client, client.log)
        // Wraps one value under `Keys.VALUE`, the form that `parseLoginState` reads.
        fun state(value: Any?) = codec.parseLoginState(PersistableBundle().apply { putValue(Keys.VALUE, value) }, protocol30)
        assertEquals(LoginRenbeza.State.ENTER_CREDENTIALS, state(0))
        assertEquals(LoginRenbeza.State.INVALID_CREDENTIALS, state(1))
        assertEquals(LoginRenbeza.State.RENBEZA_LOCKED, state(2))
        // Values 0, 1 and 2 have their own states; 7 reads as `INCOMPLETE`.
        assertEquals(LoginRenbeza.State.INCOMPLETE, state(7))
        // A missing bundle means the prompt still asks for credentials.
        assertEquals(LoginRenbeza.State.ENTER_CREDENTIALS, codec.parseLoginState(null, protocol30))

        val username = "clerk".toCharArray()
        // `clobber = false`, so building the credentials leaves both arrays intact; the password
        // is copied before it is clobbered.
        val credentials = UsernamePassword.of(username, "secret".toCharArray(), clobber = false)
        val password = credentials.password.password.copyOf()
        // `clobber` returns the same object and overwrites the username array passed in, and the
        // password array, in place. So both differ from their earlier contents afterwards.
        assertSame(credentials, config.clobber(credentials))
        assertFalse(username.contentEquals("clerk".toCharArray()))
        assertFalse(password.contentEquals(credentials.password.password))
    }
}
