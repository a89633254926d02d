/*
 * Starts the till's local HTTP API on a free loopback port in setUp and calls it over plain
 * HttpURLConnection. The tests cover the keyless health route, key checks, web orders queued into
 * Room, agent payments made through PaymentAgentClient, commands relayed from the sync server by
 * SyncCommandPoller, and payment-result callbacks published on PaymentAgentResultBridge. tearDown
 * turns the relay and agent mode off and restarts the controller, so each test starts from the
 * prefs setUp writes.
 */
package com.veltevel.localapi

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.agent.PaymentAgentClient
import com.veltevel.data.agent.PaymentAgentCoordinator
import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.agent.PaymentAgentResultBridge
import com.veltevel.data.agent.PaymentAgentSession
import com.veltevel.data.agent.PaymentAgentStartRequest
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.data.agent.PaymentAgentType
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.stubs.sync.SyncServerStub
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TillLocalApiControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var prefs: TillLocalApiPrefs
    private var port = 0

    @Before
    fun setUp() {
        prefs = TillLocalApiPrefs(app)
        // Binding port 0 lets the OS choose a free port; closing the socket at once frees that
        // port for the controller to bind.
        port = ServerSocket(0).use { it.localPort }
        prefs.port = port
        // The relay toggle alone runs the server on loopback.
        prefs.tunnelEnabled = true
        TillIdStore(app).tillId = "TILL-A"
        // The restart reads the prefs, so it must come after the port, relay flag and till id are
        // set.
        TillLocalApiController.restart(app)
    }

    @After
    fun tearDown() {
        prefs.tunnelEnabled = false
        prefs.agentMode = false
        // Restarting after the flags are cleared shuts down the server this test started, so the
        // next test can bind its own port.
        TillLocalApiController.restart(app)
    }

    /**
     * Sends one request with an optional bearer key, which defaults to the till's own API key, and
     * returns the status with the parsed JSON body. An empty body becomes "" and JSONObject("")
     * throws, so every route tested here must answer with JSON.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, key: String? = prefs.getOrCreateApiKey()): Pair<Int, JSONObject> {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // With a null key no Authorization header is sent, which is how the keyless cases are
        // made.
        key?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        // HttpURLConnection puts bodies of 400 and above on errorStream, so the stream is chosen
        // by status.
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        return code to JSONObject(text)
    }

    @Test
    fun healthAnswersOverLoopbackWithoutKey() {
        val (code, json) = call("GET", "/api/v1/health", key = null)
        assertEquals(200, code)
        assertTrue(json.getBoolean("ok"))
        assertEquals("TILL-A", json.getString("till_id"))
        assertEquals(port, json.getInt("local_api_port"))
    }

    @Test
    fun otherRoutesRefuseMissingOrWrongKey() {
        val order = JSONObject().put("items", JSONArray().put(JSONObject().put("name", "Pizza")))
        assertEquals(401, call("POST", "/api/v1/orders", order, key = null).first)
        assertEquals(401, call("POST", "/api/v1/orders", order, key = "wrong").first)
        // Sent with the valid key, so the 404 comes from the unknown path, not from auth.
        assertEquals(404, call("GET", "/api/v1/nothing-here").first)
    }

    @Test
    fun webOrderIsValidatedAndQueuedAsPendingOnlineOrder() = runBlocking {
        // An order with a uuid but no items is refused with 400.
        assertEquals(400, call("POST", "/api/v1/orders", JSONObject().put("uuid", "W0")).first)
        val order = JSONObject()
            .put("uuid", "W1")
            .put("reference", "WEB-1")
            .put("total", 18.5)
            .put("payment_status", "paid")
            .put("items", JSONArray().put(JSONObject().put("name", "Pizza").put("quantity", 1)))
        val (code, json) = call("POST", "/api/v1/orders", order)
        // 202 means the order is queued; the Room row is written later, so the loop below polls
        // for it.
        assertEquals(202, code)
        assertEquals("W1", json.getString("order_id"))
        val dao = AppDatabase.getInstance(app).onlineOrderDao()
        // Polls every 100 ms for up to 10 seconds until the row appears.
        val stored = withTimeout(10_000) {
            var row = dao.getById("W1")
            while (row == null) {
                delay(100)
                row = dao.getById("W1")
            }
            row
        }
        assertEquals("WEB-1", stored.reference)
        // payment_status "paid" is stored as status prepaid_online.
        assertEquals("prepaid_online", stored.status)
        assertEquals(18.5, stored.total, 0.001)
    }

    @Test
    fun gatewayTillTakesAgentPaymentsFromTheAgentClient() {
        prefs.agentMode = true
        // Agent mode only takes effect after a restart.
        TillLocalApiController.restart(app)
        // This till's own agent client pointed at itself, as another till would be.
        prefs.agentHost = "http://127.0.0.1:$port"
        prefs.agentApiKey = prefs.getOrCreateApiKey()
        prefs.gatewayTillId = "TILL-A"
        val client = PaymentAgentClient(prefs)
        fun request(uuid: String, amount: Double) = PaymentAgentStartRequest(
            transUuid = uuid, type = PaymentAgentType.SALE, amount = amount, currency = "GBP",
            callbackBaseUrl = null, callbackApiKey = null, tillId = "TILL-B",
            gatewayTillId = "TILL-A", description = null, timeoutSeconds = 60,
        )

        // T1 takes the terminal and is accepted; T2 arrives while T1 holds it and is queued.
        val first = client.startPayment(request("T1", 12.5))
        assertEquals(202, first.code)
        assertEquals("accepted", first.json!!.getString("status"))
        val second = client.startPayment(request("T2", 3.0))
        assertEquals("queued", second.json!!.getString("status"))
        // Same uuid, other amount: refused.
        assertEquals(409, client.startPayment(request("T1", 99.0)).code)

        // T1 has only been accepted, not finished, so its parsed status is ACCEPTED.
        val status = client.getStatus("T1")
        assertEquals(200, status.code)
        assertEquals(PaymentAgentStatus.ACCEPTED, PaymentAgentJson.parseResult(status.json!!)!!.status)
        // A queued payment the terminal has not started is cancelled at once.
        assertEquals(200, client.cancel("T2").code)
        assertEquals("cancelled", client.getStatus("T2").json!!.getString("status"))

        // A request addressed to another gateway till is refused.
        prefs.gatewayTillId = "TILL-Z"
        // The request names TILL-Z as gateway while this till is TILL-A, so the server answers 403
        // with till_id_mismatch.
        val mismatch = client.startPayment(request("T3", 1.0).copy(gatewayTillId = "TILL-Z"))
        assertEquals(403, mismatch.code)
        assertEquals("till_id_mismatch", mismatch.json!!.getString("error"))
        // Free the terminal slot for later tests in this JVM.
        PaymentAgentCoordinator.complete(app, "T1", PaymentAgentStatus.CANCELLED)
    }

    @Test
    fun commandRelayedFromTheSyncServerRunsOnTheLocalApi() {
        // A separate sync server carries the command between tills; the finally block stops it and
        // the poller even when an assertion fails.
        val sync = SyncServerStub(listOf("sync-token")).startServer()
        try {
            SyncTokenStore(app).baseUrl = sync.baseUrl
            SyncTokenStore(app).token = "sync-token"
            // Another till queues a web order for TILL-A on the sync server.
            val command = JSONObject()
                .put("id", "CMD1").put("command_id", "CMD1").put("till_id", "TILL-A")
                .put("method", "POST").put("path", "/api/v1/orders")
                .put("body", JSONObject().put("uuid", "W7").put("items", JSONArray().put(JSONObject().put("name", "Soup"))))
            // Posted as TILL-B, while the command's till_id targets TILL-A, this test's till.
            val conn = URL("${sync.baseUrl}/api/functions/syncApi?path=commands&till_id=TILL-B").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer sync-token")
            conn.outputStream.use { it.write(command.toString().toByteArray()) }
            assertEquals(200, conn.responseCode)

            // The poller fetches commands for this till, runs each one against the local API and
            // writes the status and result back to the sync server.
            SyncCommandPoller.startIfEnabled(app)
            val deadline = System.currentTimeMillis() + 15_000
            var row = sync.records("commands").single()
            // Polls every 100 ms for up to 15 seconds while the command row is still pending.
            while (row.optString("status") == "pending" && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                row = sync.records("commands").single()
            }
            assertEquals("completed", row.getString("status"))
            val result = row.getJSONObject("result")
            // The relayed result carries the same 202 and order_id that a direct POST would
            // return.
            assertEquals(202, result.getInt("result_status"))
            assertEquals("W7", JSONObject(result.getString("result_body")).getString("order_id"))
        } finally {
            SyncCommandPoller.stop()
            sync.stop()
        }
    }

    @Test
    fun paymentResultCallbackReachesTheWaitingTill() = runBlocking {
        // The waiter runs on Dispatchers.Default and waits up to 10 seconds for the first result
        // on the bridge.
        val waiting = async(Dispatchers.Default) { withTimeout(10_000) { PaymentAgentResultBridge.results.first() } }
        // The 300 ms pause lets the async collector start before the callback is posted.
        delay(300)
        val session = PaymentAgentSession(
            transUuid = "T9", type = PaymentAgentType.SALE, amount = 7.0, currency = "GBP",
            callbackBaseUrl = null, callbackApiKey = null, tillId = "TILL-A", description = null,
            timeoutSeconds = 60, status = PaymentAgentStatus.APPROVED, provider = "castle_pay",
            agentTillId = "TILL-G", createdAtMs = 1L, updatedAtMs = 2L, completedAtMs = 2L,
        )
        // resultToJson builds the body this route reads; a body without those fields is refused
        // with 400 below.
        val (code, _) = call("POST", "/api/v1/agent/payment-results", PaymentAgentJson.resultToJson(session))
        assertEquals(200, code)
        val result = waiting.await()
        assertNotNull(result)
        assertEquals("T9", result.transUuid)
        assertEquals(PaymentAgentStatus.APPROVED, result.status)
        assertEquals(400, call("POST", "/api/v1/agent/payment-results", JSONObject().put("x", 1)).first)
    }
}
