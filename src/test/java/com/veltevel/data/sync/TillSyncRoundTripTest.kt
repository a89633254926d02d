/*
 * Runs a till against a local sync server that each test starts. setUp seeds venues, tills, users
 * and products, points the token and till-id stores at that server and resets the Room database,
 * so every test starts with empty tables. The main test runs three steps in order, checking Room
 * and the server's recorded transactions after each: the catalog bootstrap, then the staff sync
 * for the venue the bootstrap stored, then a pending sale sent up by the upload worker. The other
 * tests revoke the token, ask for an unknown till or stop the server, and check that the calls
 * fail; in the revoked-token and server-down cases they also check that the inserted sale stays
 * pending.
 */
package com.veltevel.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.stubs.sync.SyncServerStub
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A till set up against the sync server stand-in: config, staff and catalog come down into Room
 * through the app's own sync classes, and a finished sale goes back up through the upload worker.
 */
@RunWith(RobolectricTestRunner::class)
class TillSyncRoundTripTest {

    /**
     * setUp writes this same value into SyncTokenStore, and the refusal test revokes it on the
     * server, so both sides must use one value.
     */
    private val token = "till-token-1"
    private lateinit var ctx: Context
    private lateinit var server: SyncServerStub
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
        // The seed also holds venue-2 rows (till-9, u-2, p-far), so the assertions can show that
        // only the till's own venue is kept.
        server = SyncServerStub(listOf(token)).seed(seedData()).startServer()
        SyncTokenStore(ctx).apply {
            baseUrl = server.baseUrl
            this.token = this@TillSyncRoundTripTest.token
        }
        // till-1 is the seeded till bound to venue-1; the bootstrap and the config fetch use this
        // id.
        TillIdStore(ctx).tillId = "till-1"
        // Each test gets an empty database here, so exact counts such as two products hold
        // whatever earlier tests stored.
        db = AppDatabase.forceReset(ctx)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * The staff assertion expects u-1 alone, so u-2 (other venue) and u-3 (no pos_pin) must both
     * be left out; p-far must be left out of the product count the same way.
     */
    private fun seedData(): JSONObject = JSONObject()
        .put("venues", JSONArray().put(JSONObject("""{"id":"venue-1","name":"Harbour Bar","currency":"gbp","business_id":"biz-1"}""")))
        .put("businesses", JSONArray().put(JSONObject("""{"id":"biz-1","name":"Harbour Ltd"}""")))
        .put("tills", JSONArray()
            .put(JSONObject("""{"id":"till-1","venue_id":"venue-1","name":"Bar Till","split_bills_enabled":false,
                "receipt_header":[{"text":"Harbour Bar","bold":true,"alignment":"left"}]}"""))
            .put(JSONObject("""{"id":"till-9","venue_id":"venue-2","name":"Other"}""")))
        .put("users", JSONArray()
            .put(JSONObject("""{"id":"u-1","full_name":"Ann Lee","pos_pin":"1234","role":"manager","venue_id":"venue-1"}"""))
            .put(JSONObject("""{"id":"u-2","full_name":"Bob Other","pos_pin":"5555","venue_id":"venue-2"}"""))
            .put(JSONObject("""{"id":"u-3","full_name":"No Pin","venue_id":"venue-1"}""")))
        .put("products", JSONArray()
            .put(JSONObject("""{"id":"p-lager","venue_id":"venue-1","name":"Lager",
                "standard_unit":{"unit_name":"Pint","price":5.5,"tax_rate":20}}"""))
            .put(JSONObject("""{"id":"p-wine","venue_id":"venue-1","name":"House Wine",
                "selling_variations":[{"id":"w-s","variation_name":"Small","price":6.0},{"id":"w-l","variation_name":"Large","price":9.0}]}"""))
            .put(JSONObject("""{"id":"p-far","venue_id":"venue-2","name":"Not Here","price":1.0}""")))

    /**
     * A completed cash sale of two pints at 5.5: the total 11.0 splits as 9.17 net plus 1.83 tax
     * at 20%. The upload test checks the 11.0 against the server record.
     */
    private fun pendingSale(clientTxnId: String) = Transaction(
        id = "tx-$clientTxnId",
        clientTxnId = clientTxnId,
        reference = "R-$clientTxnId",
        itemsJson = """[{"product_id":"p-lager","product_name":"Lager","quantity":2,"unit_price":5.5,"tax_rate":20}]""",
        subtotal = 9.17,
        taxTotal = 1.83,
        total = 11.0,
        paymentMethod = "cash",
        status = "completed",
    )

    /**
     * WorkManager.getInstance throws IllegalStateException before initialisation. In that case the
     * catch initialises it with a single-thread executor, and a later call in the same JVM takes
     * the first branch.
     */
    private fun initWorkManager(): WorkManager = try {
        WorkManager.getInstance(ctx)
    } catch (_: IllegalStateException) {
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        WorkManager.getInstance(ctx)
    }

    @Test
    fun tillLoadsConfigStaffAndCatalogThenUploadsAFinishedSale() = runBlocking {
        // Catalog (and the till config that comes with it) through the app's bootstrap.
        assertNull(CatalogBootstrap.ensureLoaded(ctx))
        val store = TillConfigStore(ctx)
        assertEquals("Bar Till", store.tillName)
        assertEquals("venue-1", store.venueId)
        assertEquals(listOf("Harbour Bar"), store.receiptHeader.map { it.text })
        // Two products, not three, because p-far belongs to venue-2.
        assertEquals(2, db.productDao().getCount())
        assertEquals("Lager", db.productDao().getById("p-lager")?.name)
        // Sorting by sortOrder puts Small before Large, giving the prices 6.0 then 9.0.
        assertEquals(listOf(6.0, 9.0), db.sellingVariationDao().getByProduct("p-wine").sortedBy { it.sortOrder }.map { it.price })

        // Staff for the till's venue.
        val client = HazeSyncApiClient(HazeSyncConfig(server.baseUrl, token, "till-1"), ctx)
        // The venue id comes from the config the bootstrap saved, so this step must follow the
        // bootstrap.
        val staff = StaffSyncService.fromContext(ctx, client).syncStaffFromRemote(store.venueId)
        assertNull(staff.error)
        assertEquals(listOf("Ann Lee"), db.staffUserDao().getAll().map { it.fullName })

        // A finished sale goes up through the worker the app enqueues.
        db.transactionDao().insert(pendingSale("c-100"))
        // WorkManager's CONNECTED constraint wants a validated network (API 26+).
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // If the active network lacks these capabilities, the CONNECTED constraint holds the work
        // back and the loop below runs until its deadline.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Initialised after the network is set up and before enqueue, so the enqueued work sees a
        // connected network.
        val wm = initWorkManager()
        TransactionUploadWorker.enqueue(ctx)
        // Polls for up to 20 seconds. Each pass idles the main looper so WorkManager's main-thread
        // work runs, reads the unique work "upload_pending_transactions", and stops on any
        // finished state.
        val deadline = System.currentTimeMillis() + 20_000
        var state: WorkInfo.State? = null
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            state = wm.getWorkInfosForUniqueWork("upload_pending_transactions").get().firstOrNull()?.state
            if (state?.isFinished == true) break
            Thread.sleep(50)
        }
        // state stays null if no work was enqueued under that name.
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        // single() also fails if the sale was sent twice.
        val sent = server.records("transactions").single()
        assertEquals("c-100", sent.optString("client_txn_id"))
        assertEquals(11.0, sent.optDouble("total"), 0.001)
        // After a successful upload the row must no longer be in the pending set.
        assertTrue(db.transactionDao().getPendingUpload().none { it.clientTxnId == "c-100" })
    }

    @Test
    fun refusedTokenStopsConfigAndKeepsSalesPending() = runBlocking {
        // The token is revoked before any call, so every request in this test is refused.
        server.revokeToken(token)
        try {
            TillConfigApi(server.baseUrl, token, ctx).fetchConfig("till-1")
            fail("config fetch must fail when the server refuses the token")
        } catch (e: Exception) {
            // The message must mention "Unauthorized"; a null message throws at !! and fails the
            // test.
            assertTrue(e.message, e.message!!.contains("Unauthorized"))
        }
        db.transactionDao().insert(pendingSale("c-200"))
        // Calls the uploader directly, without the worker, so the result can be read at once.
        val result = TransactionSyncUploader.uploadPending(ctx)
        assertFalse(result.allSucceeded)
        // Nothing reaches the server and the row stays pending, ready for a later upload.
        assertTrue(server.records("transactions").isEmpty())
        assertTrue(db.transactionDao().getPendingUpload().any { it.clientTxnId == "c-200" })
    }

    @Test
    fun unknownTillGetsNotFoundMessage() = runBlocking {
        try {
            // till-404 is not in the seed, so the server has no till to return.
            TillConfigApi(server.baseUrl, token, ctx).fetchConfig("till-404")
            fail("unknown till must fail")
        } catch (e: Exception) {
            assertTrue(e.message, e.message!!.contains("not found"))
        }
    }

    @Test
    fun serverDownLeavesCatalogEmptyAndSalesPending() = runBlocking {
        // With the server stopped, connections are refused. The bootstrap returns a non-null error
        // within its 10-second timeout and stores no products.
        server.stop()
        assertNotNull(CatalogBootstrap.ensureLoaded(ctx, timeoutMs = 10_000))
        assertEquals(0, db.productDao().getCount())
        db.transactionDao().insert(pendingSale("c-300"))
        val result = TransactionSyncUploader.uploadPending(ctx)
        assertFalse(result.allSucceeded)
        assertTrue(db.transactionDao().getPendingUpload().any { it.clientTxnId == "c-300" })
    }
}
