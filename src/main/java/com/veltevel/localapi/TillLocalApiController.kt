/*
 * Runs one embedded HTTP server for this till and routes each request to payment-agent, print,
 * web-order or key map handlers. start reads TillLocalApiPrefs to decide whether to run at all and
 * whether to bind every interface or loopback only, and restart stops the current server before
 * starting it again. NanoHTTPD hands each request to serve, which reads the JSON body, answers
 * health without a key, checks the API key, then dispatches by path and method. Handlers pass work
 * to shared stores and bridges and answer with a JSON object carrying ok and, on failure, error.
 */
package com.veltevel.localapi

import android.app.Application
import android.util.Base64
import android.util.Log
import com.veltevel.data.agent.PaymentAgentBridge
import com.veltevel.data.agent.PaymentAgentCoordinator
import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.agent.PaymentAgentProgressBridge
import com.veltevel.data.agent.PaymentAgentResultBridge
import com.veltevel.data.agent.PaymentAgentSession
import com.veltevel.data.agent.PaymentAgentSessionStore
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.data.agent.PaymentAgentType
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.print.EscPosPrintRouter
import com.veltevel.ui.keymap.KeyMapLayout
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The till's own local HTTP API (NanoHTTPD) on [TillLocalApiPrefs.port]:
 *  - GET  /api/v1/health                               (no key: LAN gateway discovery)
 *  - POST /api/v1/agent/payments, GET /api/v1/agent/payments/{uuid},
 *    POST /api/v1/agent/payments/{uuid}/cancel, POST /api/v1/agent/idle   (this till as payment gateway)
 *  - POST /api/v1/agent/payment-progress, /api/v1/agent/payment-results  (gateway callbacks to this till)
 *  - POST /api/v1/print                                 (USB print bytes forwarded by another till)
 *  - POST /api/v1/orders                                (web orders → pending online orders)
 *  - POST /api/v1/keymaps                               (key map layout pushed to this till)
 * Relayed commands ([SyncCommandPoller]) arrive here over 127.0.0.1 like any other request.
 * Every route but health needs this till's local API key (Bearer, X-Flint-Api-Key or X-Api-Key).
 */
object TillLocalApiController {
    private const val TAG = "TillLocalApi"
    /**
     * How long print blocks the request thread waiting for the USB router's callback; after that
     * the caller gets a 500 "print timed out", and the print job itself is not cancelled here.
     */
    private const val PRINT_WAIT_SECONDS = 45L

    @Volatile
    private var server: LocalServer? = null

    /**
     * Synchronized on the object, so two concurrent calls cannot bind two servers. A bind failure
     * such as a port already in use is only logged.
     */
    @Synchronized
    fun start(app: Application) {
        // A live server is kept, so repeated calls do nothing; a dead instance is replaced.
        if (server?.isAlive == true) return
        val prefs = TillLocalApiPrefs(app)
        if (!prefs.shouldRunLocalHttpServer()) {
            Log.i(TAG, "local API not started (off, or neither LAN, relay nor gateway mode)")
            return
        }
        // Gateway (agent) mode or an enabled LAN switch binds all interfaces so other tills can
        // reach it; otherwise only loopback, where relayed commands arrive.
        val host = if (prefs.shouldListenOnLan()) "0.0.0.0" else "127.0.0.1"
        val port = prefs.port
        val s = LocalServer(app, host, port)
        try {
            // The true argument runs NanoHTTPD's listener as a daemon thread; the timeout is its
            // default socket read timeout.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            // Assigned only after a successful start, so a failed bind leaves the field as it was.
            server = s
            ComponentLogger.log(app, ComponentLogger.Component.TillRelay, "local API listening on $host:$port")
        } catch (e: IOException) {
            Log.e(TAG, "local API start failed on $host:$port", e)
            ComponentLogger.log(app, ComponentLogger.Component.TillRelay, "local API start failed on $host:$port: ${e.message}")
        }
    }

    /**
     * Applies changed prefs (port, LAN, enablement) by stopping and starting; if the new settings
     * say not to run, the server stays stopped. start takes the same reentrant lock.
     */
    @Synchronized
    fun restart(app: Application) {
        server?.stop()
        server = null
        start(app)
    }

    /** First site-local IPv4 address of an up, non-loopback interface (else any such IPv4), or null. */
    fun guessLanIpv4(): String? {
        val candidates = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
        } catch (e: Exception) {
            Log.w(TAG, "network interfaces unavailable", e)
            emptyList()
        }
        return (candidates.firstOrNull { it.isSiteLocalAddress } ?: candidates.firstOrNull())?.hostAddress
    }

    /**
     * Finds the interface owning ip by matching hostAddress text and formats its hardware address
     * as lowercase colon-separated hex. It returns null for a null ip, no matching interface, an
     * empty or missing address, or any exception.
     */
    private fun macAddressFor(ip: String?): String? {
        if (ip == null) return null
        return runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .firstOrNull { nif -> nif.inetAddresses.toList().any { it.hostAddress == ip } }
                ?.hardwareAddress
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(":") { "%02x".format(it) }
        }.getOrNull()
    }

    private class LocalServer(
        private val app: Application,
        host: String,
        port: Int,
    ) : NanoHTTPD(host, port) {

        override fun serve(session: IHTTPSession): Response {
            // Trailing slashes are dropped so "/api/v1/health/" matches "/api/v1/health"; a bare
            // "/" becomes empty and is restored to "/".
            val path = session.uri.trimEnd('/').ifEmpty { "/" }
            val method = session.method
            return try {
                // The body is read before any refusal so a kept-alive connection stays in step.
                val body = readJson(session)
                // Health is answered before the key check and whatever the body holds, so
                // discovery works without a key.
                if (path == "/api/v1/health" && method == Method.GET) return health()
                // The key is checked before the body, so a caller without the key gets 401 even
                // when its body is malformed.
                if (!authorized(session)) return error(Response.Status.UNAUTHORIZED, "unauthorized")
                // Null means a body was sent but is not a JSON object; a missing or empty body
                // arrives as an empty object.
                if (body == null) return error(Response.Status.BAD_REQUEST, "invalid_json")
                when {
                    path == "/api/v1/agent/payments" && method == Method.POST -> startPayment(session, body)
                    path == "/api/v1/agent/idle" && method == Method.POST -> {
                        PaymentAgentBridge.emitReturnToIdle()
                        json(Response.Status.OK, JSONObject().put("ok", true))
                    }
                    path == "/api/v1/agent/payment-progress" && method == Method.POST -> progressCallback(body)
                    path == "/api/v1/agent/payment-results" && method == Method.POST -> resultCallback(body)
                    // The trans uuid is the text between the prefix and "/cancel", e.g. POST
                    // /api/v1/agent/payments/abc/cancel cancels "abc"; the GET route below takes
                    // everything after the prefix.
                    path.startsWith("/api/v1/agent/payments/") && path.endsWith("/cancel") && method == Method.POST ->
                        cancelPayment(path.removePrefix("/api/v1/agent/payments/").removeSuffix("/cancel"), body)
                    path.startsWith("/api/v1/agent/payments/") && method == Method.GET ->
                        paymentStatus(path.removePrefix("/api/v1/agent/payments/"))
                    path == "/api/v1/print" && method == Method.POST -> print(session, body)
                    path == "/api/v1/orders" && method == Method.POST -> webOrder(body)
                    path == "/api/v1/keymaps" && method == Method.POST -> keymaps(body)
                    else -> error(Response.Status.NOT_FOUND, "not_found")
                }
            } catch (e: Exception) {
                Log.e(TAG, "$method $path failed", e)
                // Any handler exception becomes a 500 whose error is the exception message, after
                // logging the method and path.
                error(Response.Status.INTERNAL_ERROR, e.message ?: "internal_error")
            }
        }

        /**
         * Blank or unset gives null, which turns off every till id check in targetsOtherTill.
         */
        private fun ownTillId(): String? = TillIdStore(app).tillId?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Missing values are sent as JSON null rather than omitted, and the MAC is looked up for
         * the same guessed IP that is reported.
         */
        private fun health(): Response {
            val prefs = TillLocalApiPrefs(app)
            val store = TillConfigStore(app)
            val ip = guessLanIpv4()
            val out = JSONObject()
                .put("ok", true)
                .put("till_id", ownTillId() ?: JSONObject.NULL)
                .put("ip_address", ip ?: JSONObject.NULL)
                .put("local_api_port", prefs.port)
                .put("mac_address", macAddressFor(ip) ?: JSONObject.NULL)
                .put("till_name", store.tillName ?: JSONObject.NULL)
                .put("is_gateway", store.isGateway)
                .put("agent_mode", prefs.agentMode)
            return json(Response.Status.OK, out)
        }

        private fun authorized(session: IHTTPSession): Boolean {
            // The key is created on first use, so an empty expected value is never compared.
            val expected = TillLocalApiPrefs(app).getOrCreateApiKey()
            val h = session.headers
            // Header names are looked up in lowercase as NanoHTTPD stores them; "Bearer " is
            // matched case-insensitively and its 7 characters stripped.
            val bearer = h["authorization"]?.trim()
                ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                ?.substring(7)?.trim()
            // One matching header of the three is enough; the comparison is exact and
            // case-sensitive.
            return listOfNotNull(bearer, h["x-flint-api-key"]?.trim(), h["x-api-key"]?.trim())
                .any { it == expected }
        }

        private fun readJson(session: IHTTPSession): JSONObject? {
            // A missing, non-numeric or non-positive Content-Length reads as an empty object, so a
            // body sent without a length is ignored.
            val len = session.headers["content-length"]?.trim()?.toIntOrNull() ?: 0
            if (len <= 0) return JSONObject()
            val buf = ByteArray(len)
            var read = 0
            val input = session.inputStream
            while (read < len) {
                val n = input.read(buf, read, len - read)
                // A stream that ends early is parsed from what arrived, which usually fails and
                // gives null.
                if (n < 0) break
                read += n
            }
            val text = String(buf, 0, read, Charsets.UTF_8).trim()
            if (text.isEmpty()) return JSONObject()
            return runCatching { JSONObject(text) }.getOrNull()
        }

        /** A request naming another till (header or body) is refused with till_id_mismatch. */
        private fun targetsOtherTill(vararg named: String?): Boolean {
            // With no own till id, no name counts as another till.
            val own = ownTillId() ?: return false
            // Blank names are skipped and the comparison ignores case: own "T1" with ("t1", "",
            // null) gives false, with ("T2") gives true.
            return named.mapNotNull { it?.trim()?.takeIf { t -> t.isNotEmpty() } }
                .any { !it.equals(own, ignoreCase = true) }
        }

        private fun startPayment(session: IHTTPSession, body: JSONObject): Response {
            val prefs = TillLocalApiPrefs(app)
            // Only a till in agent mode accepts payments; others get 409.
            if (!prefs.agentMode) return error(Response.Status.CONFLICT, "not_a_gateway")
            if (targetsOtherTill(
                    session.headers["x-flint-gateway-till-id"],
                    body.optString("gateway_till_id", ""),
                    body.optString("flint_gateway_till_id", ""),
                )
            ) {
                return error(Response.Status.FORBIDDEN, "till_id_mismatch")
            }
            val transUuid = body.optString("trans_uuid", "").trim()
            val type = PaymentAgentType.fromWire(body.optString("type", ""))
            val amount = body.optDouble("amount", Double.NaN)
            // A missing or non-numeric amount reads as NaN and is refused like zero or a negative
            // value.
            if (transUuid.isEmpty() || type == null || amount.isNaN() || amount <= 0.0) {
                return error(Response.Status.BAD_REQUEST, "trans_uuid, type and a positive amount are required")
            }
            val now = System.currentTimeMillis()
            val timeoutSeconds = body.optInt("timeout_seconds", 120)
            val request = PaymentAgentSession(
                transUuid = transUuid,
                type = type,
                amount = amount,
                currency = body.optString("currency", "").trim(),
                callbackBaseUrl = body.optString("callback_base_url", "").trim().takeIf { it.isNotEmpty() },
                callbackApiKey = body.optString("callback_api_key", "").trim().takeIf { it.isNotEmpty() },
                tillId = body.optString("till_id", "").trim().takeIf { it.isNotEmpty() },
                tillName = body.optString("till_name", "").trim().takeIf { it.isNotEmpty() },
                reference = body.optString("reference", "").trim().takeIf { it.isNotEmpty() },
                description = body.optString("description", "").trim().takeIf { it.isNotEmpty() },
                timeoutSeconds = timeoutSeconds,
                status = PaymentAgentStatus.ACCEPTED,
                provider = PaymentAgentCoordinator.providerWireName(TillConfigStore(app)),
                agentTillId = ownTillId(),
                discountAmount = body.optDouble("discount_amount", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                createdAtMs = now,
                updatedAtMs = now,
            )
            // Accepted starts capture on the UI and arms the timeout; Queued arms the timeout
            // only; a replay returns the stored session with 200; Conflict and Busy map to 409.
            return when (val outcome = PaymentAgentSessionStore.acceptNew(request)) {
                is PaymentAgentSessionStore.AcceptOutcome.Accepted -> {
                    PaymentAgentBridge.emitCapture(outcome.session)
                    PaymentAgentCoordinator.scheduleTimeout(app, transUuid, timeoutSeconds)
                    json(Response.Status.ACCEPTED, sessionJson(outcome.session))
                }
                is PaymentAgentSessionStore.AcceptOutcome.Queued -> {
                    PaymentAgentCoordinator.scheduleTimeout(app, transUuid, timeoutSeconds)
                    json(Response.Status.ACCEPTED, sessionJson(outcome.session))
                }
                is PaymentAgentSessionStore.AcceptOutcome.IdempotentReplay ->
                    json(Response.Status.OK, sessionJson(outcome.session))
                is PaymentAgentSessionStore.AcceptOutcome.Conflict ->
                    error(Response.Status.CONFLICT, outcome.reason)
                is PaymentAgentSessionStore.AcceptOutcome.Busy ->
                    error(Response.Status.CONFLICT, "busy")
            }
        }

        private fun sessionJson(s: PaymentAgentSession): JSONObject = PaymentAgentJson.resultToJson(s)

        private fun paymentStatus(transUuid: String): Response {
            val s = PaymentAgentSessionStore.get(transUuid.trim())
                ?: return error(Response.Status.NOT_FOUND, "not_found")
            return json(Response.Status.OK, sessionJson(s))
        }

        private fun cancelPayment(transUuid: String, body: JSONObject): Response {
            val id = transUuid.trim()
            // The session is looked up before the till id check, so an unknown uuid gives 404 even
            // when the gateway id is wrong.
            val s = PaymentAgentSessionStore.get(id) ?: return error(Response.Status.NOT_FOUND, "not_found")
            if (targetsOtherTill(body.optString("gateway_till_id", ""))) {
                return error(Response.Status.FORBIDDEN, "till_id_mismatch")
            }
            // A session already in a terminal state is left as it is and returned with 200, so
            // repeating a cancel is harmless.
            if (!s.status.isTerminal) {
                val reason = body.optString("reason", "").trim().ifEmpty { "cancelled" }
                PaymentAgentSessionStore.markCancelRequested(id)
                if (PaymentAgentSessionStore.inFlight()?.transUuid == id) {
                    // The terminal is running it: the capture screen aborts and completes it.
                    PaymentAgentBridge.emitCancel(id)
                } else {
                    // Not running on the terminal, so it is completed as cancelled here with the
                    // given reason, "cancelled" by default.
                    PaymentAgentCoordinator.complete(app, id, PaymentAgentStatus.CANCELLED, message = reason)
                }
            }
            // Read again so the reply shows the state after the cancel, falling back to the
            // earlier snapshot if it is no longer stored.
            return json(Response.Status.OK, sessionJson(PaymentAgentSessionStore.get(id) ?: s))
        }

        private fun progressCallback(body: JSONObject): Response {
            // Progress posted back by the gateway till is handed to the progress bridge; an
            // unparseable body gets 400.
            val progress = PaymentAgentJson.parseProgress(body)
                ?: return error(Response.Status.BAD_REQUEST, "invalid_progress")
            PaymentAgentProgressBridge.emit(progress)
            return json(Response.Status.OK, JSONObject().put("ok", true))
        }

        private fun resultCallback(body: JSONObject): Response {
            // The final result from the gateway goes to the result bridge, with 400 if it cannot
            // be parsed.
            val result = PaymentAgentJson.parseResult(body)
                ?: return error(Response.Status.BAD_REQUEST, "invalid_result")
            PaymentAgentResultBridge.emit(result)
            return json(Response.Status.OK, JSONObject().put("ok", true))
        }

        private fun print(session: IHTTPSession, body: JSONObject): Response {
            if (targetsOtherTill(session.headers["x-flint-target-till-id"])) {
                return error(Response.Status.FORBIDDEN, "till_id_mismatch")
            }
            // Invalid Base64 and an empty payload are both refused with the same 400.
            val bytes = runCatching { Base64.decode(body.optString("data_base64", ""), Base64.DEFAULT) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) return error(Response.Status.BAD_REQUEST, "data_base64 required")
            val address = body.optString("connection_address", "").trim().takeIf { it.isNotEmpty() }
            val done = CountDownLatch(1)
            // ok and err are written on the callback's thread; countDown before await returns
            // makes those writes visible here.
            var ok = false
            var err: String? = null
            EscPosPrintRouter.printUsbLocally(app, address, bytes) { success, message ->
                ok = success
                err = message
                done.countDown()
            }
            // On timeout the request fails while the router may still call back later.
            if (!done.await(PRINT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                return error(Response.Status.INTERNAL_ERROR, "print timed out")
            }
            ComponentLogger.log(
                app,
                ComponentLogger.Component.KitchenPrint,
                "local API print from=${body.optString("source_till_id", session.headers["x-flint-source-till-id"] ?: "?")} " +
                    "printer=${body.optString("printer_id", "")} bytes=${bytes.size} ok=$ok ${err.orEmpty()}",
            )
            return if (ok) {
                json(Response.Status.OK, JSONObject().put("ok", true))
            } else {
                json(Response.Status.INTERNAL_ERROR, JSONObject().put("ok", false).put("error", err ?: "print failed"))
            }
        }

        private fun webOrder(body: JSONObject): Response {
            // Accepts either an items or a lines array and refuses an order with neither or with
            // zero entries.
            val lines = body.optJSONArray("items") ?: body.optJSONArray("lines")
            if (lines == null || lines.length() == 0) return error(Response.Status.BAD_REQUEST, "order has no items")
            // The first non-blank of uuid, order_id and id, else a random UUID, which the reply
            // returns so the caller learns it.
            val orderId = listOf("uuid", "order_id", "id")
                .map { body.optString(it, "").trim() }
                .firstOrNull { it.isNotEmpty() }
                ?: UUID.randomUUID().toString()
            val ref = listOf("reference", "external_ref", "order_number")
                .map { body.optString(it, "").trim() }
                .firstOrNull { it.isNotEmpty() }
            val payOnDevice = body.optBoolean("request_payment_on_device", false)
            // The whole body is published with the event, so the receiver reads order fields
            // itself; the reply is 202 before the order is processed.
            WebOrderBridge.publishFromServer(app, WebOrderEvent(orderId, ref, body, payOnDevice))
            return json(Response.Status.ACCEPTED, JSONObject().put("ok", true).put("order_id", orderId))
        }

        private fun keymaps(body: JSONObject): Response {
            val layout = KeyMapLayout.parse(body)
                ?: return error(Response.Status.BAD_REQUEST, "key_set and active key_maps required")
            // Stored before notifying, so a till reloading on the event reads the new layout; a
            // notification dropped by a full buffer is not reported.
            TillConfigStore(app).keyMapLayout = layout
            TillLocalTunnel.notifyKeymapChanged()
            return json(Response.Status.OK, JSONObject().put("ok", true).put("key_set_id", layout.keySet.id))
        }

        private fun json(status: Response.Status, body: JSONObject): Response =
            newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString())

        /**
         * Every refusal has the same shape: ok false and an error string.
         */
        private fun error(status: Response.Status, message: String): Response =
            json(status, JSONObject().put("ok", false).put("error", message))
    }
}
