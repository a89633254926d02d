package com.veltevel.stubs.sync

/*
 * STAND-IN for the outside servers the till talks to (not part of the app):
 *  - the "Haze" sync backend: {base}/api/functions/syncApi?path=... (HazeSyncApiClient, TillConfigApi,
 *    StaffSyncService, HazeSyncService, TransactionSyncUploader, JournalSyncUploader, SyncCommandPoller,
 *    TableServiceRepository, HansLoyaltyService), {base}/api/functions/heldSaleApi?path=held-sale/...
 *    (HeldSaleApi), {base}/api/functions/updateTillIp?path=till-ip/update (TillIpUpdateApi),
 *    {base}/api/apps/{appId}/functions/receiveOrder (KitchenPrintWorker / postReceiveOrder) and the public
 *    receipt page {base}/receipt/{clientTxnId} the post-sale QR code opens;
 *  - the Elina hotel PMS room-charge API: {base}/epos/VerifyRoom and {base}/epos/chargeroomrequest
 *    (ElinaEposClient via ChargeRoomVerifyTask / ChargeRoomPostTask).
 * One NanoHTTPD server on 127.0.0.1. It keeps what it is sent and answers from it; the data it serves
 * (venues, tills, staff, catalog, rooms) is seeded by a test or by the start ([seed], [main]).
 * Sync calls need "Authorization: Bearer <token>"; Elina calls need the seeded username/password.
 */

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SyncServerStub(
    /** Bearer tokens the sync API accepts. */
    tokens: Collection<String>,
    port: Int = 0,
) : NanoHTTPD("127.0.0.1", port) {

    private val lock = Any()
    private val tokens = tokens.toMutableSet()

    /** Seeded and received records by collection name (users, products, tills, transactions, ...). */
    private val store = LinkedHashMap<String, MutableList<JSONObject>>()
    private val groupsByVenue = HashMap<String, JSONObject>()
    private val hansRegistrations = LinkedHashMap<String, String>()
    private val scannedReceipts = LinkedHashSet<String>()
    private val journalKeys = LinkedHashMap<String, String>()
    private var elinaUsername: String? = null
    private var elinaPassword: String? = null

    /** "METHOD path" of every request, for diagnostics. */
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:$listeningPort"

    fun startServer(): SyncServerStub {
        start(SOCKET_READ_TIMEOUT, false)
        return this
    }

    fun addToken(token: String) = synchronized(lock) { tokens += token }
    fun revokeToken(token: String) = synchronized(lock) { tokens -= token }

    /** Rows of a collection (copy). */
    fun records(collection: String): List<JSONObject> = synchronized(lock) { store[collection].orEmpty().toList() }

    /**
     * Loads seed data: arrays under venues, locations, businesses, tills, users, products, prefixes,
     * membership_plans, members, vouchers, printers, printer_stations, departments, department_groups,
     * sorting_groups, sortings, product_groups, stored_sale_groups, configurators, elina_reservations;
     * "groups" maps a venue id to its groups payload; "elina" holds username/password.
     */
    fun seed(json: JSONObject): SyncServerStub = synchronized(lock) {
        val keys = json.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            when (k) {
                "groups" -> json.optJSONObject(k)?.let { g -> g.keys().forEach { v -> g.optJSONObject(v)?.let { groupsByVenue[v] = it } } }
                "elina" -> json.optJSONObject(k)?.let {
                    elinaUsername = it.optString("username", "")
                    elinaPassword = it.optString("password", "")
                    it.optJSONArray("reservations")?.let { arr -> addAll("elina_reservations", arr) }
                }
                "tokens" -> json.optJSONArray(k)?.let { arr -> for (i in 0 until arr.length()) tokens += arr.optString(i) }
                else -> json.optJSONArray(k)?.let { addAll(k, it) }
            }
        }
        this
    }

    private fun addAll(collection: String, arr: JSONArray) {
        val list = store.getOrPut(collection) { mutableListOf() }
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list += JSONObject(it.toString()) }
    }

    private fun list(collection: String) = store.getOrPut(collection) { mutableListOf() }

    // ── HTTP ────────────────────────────────────────────────────────────────

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri.trimEnd('/')
        val q = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        requestLog += "${session.method} $uri${q["path"]?.let { "?path=$it" } ?: ""}"
        val body = readBody(session)
        return try {
            synchronized(lock) {
                when {
                    uri.startsWith("/epos/", ignoreCase = true) -> elina(session, uri.substringAfter("/epos/"), body)
                    uri.startsWith("/receipt/") -> receiptPage(uri.substringAfter("/receipt/"))
                    !authorized(session) -> json(Response.Status.UNAUTHORIZED, err("Unauthorized"))
                    uri.endsWith("/functions/syncApi") -> syncApi(session.method, q, body)
                    uri.endsWith("/functions/heldSaleApi") -> heldSale(session.method, q, body)
                    uri.endsWith("/functions/updateTillIp") -> tillIpUpdate(q, body)
                    uri.endsWith("/functions/receiveOrder") -> receiveOrder(uri, body)
                    else -> json(Response.Status.NOT_FOUND, err("Not found: $uri"))
                }
            }
        } catch (e: Exception) {
            json(Response.Status.BAD_REQUEST, err("Bad request: ${e.message}"))
        }
    }

    private fun readBody(session: IHTTPSession): String {
        val len = session.headers["content-length"]?.toIntOrNull() ?: return ""
        if (len <= 0) return ""
        val buf = ByteArray(len)
        var off = 0
        while (off < len) {
            val n = session.inputStream.read(buf, off, len - off)
            if (n < 0) break
            off += n
        }
        return String(buf, 0, off, Charsets.UTF_8)
    }

    private fun authorized(session: IHTTPSession): Boolean {
        val auth = session.headers["authorization"]?.trim().orEmpty()
        if (!auth.startsWith("Bearer ", ignoreCase = true)) return false
        return auth.substring(7).trim() in tokens
    }

    private fun json(status: Response.Status, obj: Any): Response =
        newFixedLengthResponse(status, "application/json", obj.toString())

    private fun ok(data: Any?): Response = json(Response.Status.OK, JSONObject().put("success", true).put("data", data ?: JSONObject.NULL))
    private fun err(message: String) = JSONObject().put("success", false).put("error", message)
    private fun bad(message: String) = json(Response.Status.BAD_REQUEST, err(message))

    private fun obj(body: String): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)

    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun JSONObject.id(): String = optString("id", "").ifBlank { optString("_id", "") }

    private fun byVenue(collection: String, venueId: String?): List<JSONObject> =
        list(collection).filter { venueId.isNullOrBlank() || it.optString("venue_id", "").let { v -> v.isBlank() || v == venueId } }

    private fun arr(items: Collection<JSONObject>) = JSONArray().apply { items.forEach { put(it) } }

    // ── syncApi ─────────────────────────────────────────────────────────────

    private fun till(q: Map<String, String>): JSONObject? {
        val id = q["till_id"].orEmpty().ifBlank { q["till_uuid"].orEmpty() }
        return list("tills").firstOrNull { it.id() == id }
    }

    private fun syncApi(method: Method, q: Map<String, String>, body: String): Response {
        val path = q["path"].orEmpty()
        val venueId = q["venue_id"]?.takeIf { it.isNotBlank() }
        return when ("$method $path") {
            "GET config" -> config(q)
            "GET tills" -> {
                val t = till(q)
                ok(arr(list("tills").filter { t == null || it.optString("venue_id") == t.optString("venue_id") }))
            }
            "GET groups" -> {
                val v = venueId ?: till(q)?.optString("venue_id")
                ok(groupsByVenue[v] ?: JSONObject().put("product_groups", arr(byVenue("product_groups", v))))
            }
            "GET users" -> {
                val users = list("users").filter { u ->
                    venueId == null || u.optString("venue_id", "").let { it.isBlank() || it == venueId } ||
                        (u.optJSONArray("venue_ids")?.let { a -> (0 until a.length()).any { a.optString(it) == venueId } } ?: false)
                }
                json(Response.Status.OK, JSONObject().put("success", true).put("count", users.size).put("data", arr(users)))
            }
            "GET prefixes" -> ok(arr(byVenue("prefixes", venueId)))
            "GET membership-plans" -> ok(arr(byVenue("membership_plans", venueId)))
            "GET configurators" -> ok(arr(byVenue("configurators", venueId)))
            "GET printers" -> ok(arr(byVenue("printers", venueId)))
            "GET stored-sale-groups" -> ok(arr(byVenue("stored_sale_groups", venueId)))
            "GET member-lookup", "GET members" -> ok(arr(lookupMembers(venueId, q)))
            "GET voucher-lookup", "GET vouchers" -> ok(arr(byVenue("vouchers", venueId).filter { v ->
                (q["number"]?.let { v.optString("number") == it } ?: true) && (q["qr"]?.let { v.optString("qr") == it || v.optString("qr_payload") == it } ?: true)
            }))
            "GET products" -> products(q, venueId)
            "GET transactions" -> {
                val limit = q["limit"]?.toIntOrNull() ?: 100
                ok(arr(byVenue("transactions", venueId).takeLast(limit).reversed()))
            }
            "POST transactions", "POST transactions/bulk" -> postTransactions(body)
            "GET stored-sales" -> {
                val ss = q["ssuuid"]
                if (ss != null) ok(list("stored_sales").firstOrNull { it.optString("ssuuid") == ss })
                else ok(arr(byVenue("stored_sales", venueId).filter { s ->
                    (q["status"]?.let { s.optString("status", "open") == it } ?: true) &&
                        (q["stored_sale_group_id"]?.let { s.optString("stored_sale_group_id") == it } ?: true)
                }))
            }
            "GET stored-sales/changes" -> {
                val since = q["since"].orEmpty()
                val rows = byVenue("stored_sales", venueId).filter { it.optString("updated_at") > since }
                json(Response.Status.OK, JSONObject().put("success", true).put("data", arr(rows)).put("server_time", nowIso()))
            }
            "POST stored-sales" -> {
                val s = obj(body)
                val ss = s.optString("ssuuid", "").ifBlank { UUID.randomUUID().toString() }
                if (list("stored_sales").any { it.optString("ssuuid") == ss }) return json(Response.Status.CONFLICT, err("ssuuid exists"))
                s.put("ssuuid", ss).put("status", s.optString("status", "open")).put("updated_at", nowIso())
                list("stored_sales") += s
                json(Response.Status.OK, JSONObject().put("success", true).put("ssuuid", ss).put("data", s))
            }
            "PATCH stored-sales" -> {
                val u = obj(body)
                val s = list("stored_sales").firstOrNull { it.optString("ssuuid") == u.optString("ssuuid") }
                    ?: return json(Response.Status.NOT_FOUND, err("stored sale not found"))
                u.keys().forEach { s.put(it, u.get(it)) }
                s.put("updated_at", nowIso())
                ok(s)
            }
            "DELETE stored-sales" -> {
                val s = list("stored_sales").firstOrNull { it.optString("ssuuid") == obj(body).optString("ssuuid") }
                    ?: return json(Response.Status.NOT_FOUND, err("stored sale not found"))
                s.put("status", "void").put("updated_at", nowIso())
                ok(s)
            }
            "GET hans", "GET hans-lookup" -> {
                val d = q["hans_digest"].orEmpty().ifBlank { q["hd"].orEmpty() }
                ok(JSONObject().put("registered", hansRegistrations.containsKey(d)).put("hans_digest", d))
            }
            "POST hans_register", "POST hans-register" -> {
                val b = obj(body)
                val d = q["hans_digest"].orEmpty().ifBlank { q["hd"].orEmpty() }.ifBlank { b.optString("hans_digest") }
                val phone = b.optString("phone_number", "").ifBlank { b.optString("phone") }
                if (d.isBlank() || phone.isBlank()) return bad("hans_digest and phone_number required")
                hansRegistrations[d] = phone
                ok(JSONObject().put("registered", true).put("hans_digest", d))
            }
            "POST receipt-scan" -> {
                val id = obj(body).optString("client_txn_id")
                ok(JSONObject().put("eligible", list("transactions").any { it.optString("client_txn_id") == id }).put("scanned", id in scannedReceipts))
            }
            "GET receipt-scan-status" -> ok(JSONObject().put("scanned", q["client_txn_id"] in scannedReceipts))
            "POST journal/register-key" -> {
                val b = obj(body)
                val reg = b.optString("register_id")
                if (reg.isBlank() || b.optString("public_key_pem").isBlank()) return bad("register_id and public_key_pem required")
                journalKeys[reg] = b.optString("public_key_pem")
                ok(JSONObject().put("register_id", reg))
            }
            "POST journal/events-bulk", "POST journal/bulk" -> postJournal(body)
            "POST commands" -> {
                val c = obj(body)
                val commandId = c.optString("command_id", "").ifBlank { c.optString("id", "") }.ifBlank { UUID.randomUUID().toString() }
                c.put("id", commandId).put("command_id", commandId).put("status", "pending")
                if (!c.has("source_till_id")) c.put("source_till_id", q["till_id"].orEmpty())
                list("commands") += c
                ok(c)
            }
            "GET commands" -> {
                val tid = q["till_id"].orEmpty()
                ok(arr(list("commands").filter { c ->
                    c.optString("status") == "pending" &&
                        c.optString("target_till_id", "").ifBlank { c.optString("till_id", "") }.let { it.isBlank() || it == tid }
                }))
            }
            "POST commands/result" -> {
                val r = obj(body)
                val c = list("commands").firstOrNull { it.optString("id") == r.optString("command_id") }
                    ?: return json(Response.Status.NOT_FOUND, err("command not found"))
                c.put("status", r.optString("status", "done")).put("result", r)
                ok(c)
            }
            else -> json(Response.Status.NOT_FOUND, err("Unknown path: $method $path"))
        }
    }

    private fun config(q: Map<String, String>): Response {
        val t = till(q) ?: return json(Response.Status.NOT_FOUND, err("Till not found"))
        val venueId = t.optString("venue_id")
        val data = JSONObject().put("till", t)
        list("venues").firstOrNull { it.id() == venueId }?.let { data.put("venue", it) }
        list("locations").firstOrNull { it.id() == t.optString("location_id") }?.let { data.put("location", it) }
        data.optJSONObject("venue")?.optString("business_id")?.let { b -> list("businesses").firstOrNull { it.id() == b } }
            ?.let { data.put("business", it) }
        for (c in listOf("printers", "printer_stations", "departments", "department_groups", "sorting_groups", "sortings")) {
            data.put(c, arr(byVenue(c, venueId)))
        }
        return ok(data)
    }

    private fun lookupMembers(venueId: String?, q: Map<String, String>): List<JSONObject> =
        byVenue("members", venueId).filter { m ->
            val checks = listOfNotNull(
                q["member_number"]?.let { m.optString("member_number") == it },
                q["email"]?.let { m.optString("email").equals(it, ignoreCase = true) },
                q["phone"]?.let { m.optString("phone") == it },
                q["first_name"]?.let { m.optString("first_name").equals(it, ignoreCase = true) },
                q["last_name"]?.let { m.optString("last_name").equals(it, ignoreCase = true) },
            )
            checks.isNotEmpty() && checks.all { it }
        }

    private fun products(q: Map<String, String>, venueId: String?): Response {
        val locationId = q["location_id"]?.takeIf { it.isNotBlank() }
        val all = byVenue("products", venueId).filter { p ->
            locationId == null || p.optJSONArray("location_ids")?.let { a -> (0 until a.length()).any { a.optString(it) == locationId } } ?: true
        }
        val limit = (q["limit"]?.toIntOrNull() ?: 500).coerceAtLeast(1)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val slice = all.drop((page - 1) * limit).take(limit)
        return json(Response.Status.OK, JSONObject().put("success", true).put("count", all.size).put("data", arr(slice)))
    }

    private fun postTransactions(body: String): Response {
        val t = body.trim()
        val incoming: JSONArray = when {
            t.startsWith("[") -> JSONArray(t)
            else -> obj(t).let { o -> o.optJSONArray("transactions") ?: JSONArray().put(o) }
        }
        var inserted = 0
        var skipped = 0
        val txns = list("transactions")
        for (i in 0 until incoming.length()) {
            val tx = incoming.optJSONObject(i) ?: continue
            val key = tx.optString("client_txn_id", "").ifBlank { tx.optString("uuid", "") }
            if (key.isBlank()) return bad("transaction without client_txn_id")
            if (txns.any { it.optString("client_txn_id", "").ifBlank { it.optString("uuid", "") } == key }) {
                skipped++
            } else {
                txns += JSONObject(tx.toString()).put("received_at", nowIso())
                inserted++
            }
        }
        return json(Response.Status.OK, JSONObject().put("success", true).put("count", inserted).put("inserted_count", inserted)
            .put("skipped", skipped).put("skipped_count", skipped))
    }

    private fun postJournal(body: String): Response {
        val events = obj(body).optJSONArray("events") ?: return bad("events required")
        var accepted = 0
        var skipped = 0
        val stored = list("journal_events")
        for (i in 0 until events.length()) {
            val e = events.optJSONObject(i) ?: continue
            val key = e.optString("register_id") + "#" + e.optString("sequence_number", e.optString("seq", e.optString("id")))
            if (stored.any { it.optString("register_id") + "#" + it.optString("sequence_number", it.optString("seq", it.optString("id"))) == key }) {
                skipped++
            } else {
                stored += JSONObject(e.toString())
                accepted++
            }
        }
        return json(Response.Status.OK, JSONObject().put("success", true).put("count", accepted).put("accepted", accepted)
            .put("accepted_count", accepted).put("skipped", skipped).put("skipped_count", skipped))
    }

    // ── other functions ─────────────────────────────────────────────────────

    private fun heldSale(method: Method, q: Map<String, String>, body: String): Response {
        val held = list("held_sales")
        return when ("$method ${q["path"]}") {
            "GET held-sale/list" -> ok(arr(held.filter {
                it.optString("status") == "held" && it.optString("venue_id") == q["venue_id"] && it.optString("operator_id") == q["operator_id"]
            }))
            "POST held-sale/hold" -> {
                val b = obj(body)
                if (!b.has("items")) return bad("items required")
                held.firstOrNull { it.optString("client_event_id") == b.optString("client_event_id") && b.optString("client_event_id").isNotBlank() }
                    ?.let { return ok(JSONObject().put("id", it.id())) }
                val id = UUID.randomUUID().toString()
                held += b.put("id", id).put("status", "held").put("created_at", nowIso())
                ok(JSONObject().put("id", id))
            }
            "GET held-sale/recall" -> held.firstOrNull { it.id() == q["id"] && it.optString("status") == "held" }
                ?.let { ok(it) } ?: json(Response.Status.NOT_FOUND, err("Held sale not found"))
            "POST held-sale/finalize", "POST held-sale/delete" -> {
                val b = obj(body)
                val h = held.firstOrNull { it.id() == b.optString("id") && it.optString("status") == "held" }
                    ?: return json(Response.Status.NOT_FOUND, err("Held sale not found"))
                if (q["path"] == "held-sale/finalize") h.put("status", "finalized").put("transaction_id", b.optString("transaction_id"))
                else h.put("status", "deleted")
                ok(JSONObject().put("id", h.id()))
            }
            else -> json(Response.Status.NOT_FOUND, err("Unknown path: ${q["path"]}"))
        }
    }

    private fun tillIpUpdate(q: Map<String, String>, body: String): Response {
        if (q["path"] != "till-ip/update") return json(Response.Status.NOT_FOUND, err("Unknown path"))
        val b = obj(body)
        val t = list("tills").firstOrNull { it.id() == b.optString("till_id") }
            ?: return json(Response.Status.NOT_FOUND, err("Till not found"))
        b.optString("ip_address").takeIf { it.isNotBlank() }?.let { t.put("ip_address", it) }
        if (b.has("local_api_port")) t.put("local_api_port", b.opt("local_api_port"))
        b.optJSONObject("gateway")?.let { g ->
            t.put("flint_gateway_till_id", g.optString("gateway_till_id")).put("flint_gateway_host", g.optString("host"))
        }
        b.optJSONObject("printer")?.let { t.put("printer_connection", it) }
        list("till_ip_updates") += b
        return ok(t)
    }

    private fun receiveOrder(uri: String, body: String): Response {
        val o = obj(body)
        if (o.length() == 0) return bad("empty order")
        list("received_orders") += o.put("app_id", uri.substringAfter("/api/apps/").substringBefore("/"))
        return ok(JSONObject().put("received", true).put("client_txn_id", o.optString("client_txn_id")))
    }

    /** The page a customer's phone opens from the receipt QR code; opening it marks the receipt scanned. */
    private fun receiptPage(clientTxnId: String): Response {
        val id = java.net.URLDecoder.decode(clientTxnId, "UTF-8")
        val tx = list("transactions").firstOrNull { it.optString("client_txn_id") == id }
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<html><body>Receipt not found</body></html>")
        scannedReceipts += id
        return newFixedLengthResponse(Response.Status.OK, "text/html",
            "<html><body>Receipt ${tx.optString("reference", id)} total ${tx.opt("total")}</body></html>")
    }

    // ── Elina ───────────────────────────────────────────────────────────────

    private fun elina(session: IHTTPSession, op: String, body: String): Response {
        val auth = session.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (elinaUsername.isNullOrBlank() || session.headers["x-auth-username"] != elinaUsername || auth != elinaPassword) {
            return json(Response.Status.UNAUTHORIZED, JSONObject().put("success", false).put("errorMessage", "Invalid credentials"))
        }
        val b = obj(body)
        val reservations = list("elina_reservations")
        return when (op) {
            "VerifyRoom" -> {
                val type = b.optString("VerifyType").lowercase()
                val value = b.optString("VerifyValue").trim()
                val found = reservations.filter { r ->
                    when {
                        type.contains("res") -> r.optString("reservationNumber").equals(value, true)
                        type.contains("name") -> r.optJSONArray("guests")?.let { g ->
                            (0 until g.length()).any { g.optJSONObject(it)?.optString("lastName")?.equals(value, true) == true }
                        } ?: false
                        else -> r.optString("roomNumber").equals(value, true)
                    }
                }
                json(Response.Status.OK, JSONObject().put("success", found.isNotEmpty()).put("reservations", arr(found))
                    .apply { if (found.isEmpty()) put("errorMessage", "No reservation found") })
            }
            "chargeroomrequest" -> {
                val resNo = b.optString("ReservationNumber")
                val ticket = b.optString("TicketNumber")
                val r = reservations.firstOrNull { it.optString("reservationNumber") == resNo }
                    ?: return json(Response.Status.OK, JSONObject().put("success", false).put("error", "Unknown reservation"))
                if (!r.optBoolean("isChargeAllowed", false)) {
                    return json(Response.Status.OK, JSONObject().put("success", false).put("error", "Charge not allowed"))
                }
                val charges = list("elina_charges")
                if (charges.none { it.optString("ReservationNumber") == resNo && it.optString("TicketNumber") == ticket }) {
                    val details = b.optJSONArray("TicketDetails") ?: JSONArray()
                    val amount = (0 until details.length()).sumOf { details.optJSONObject(it)?.optLong("Amount") ?: 0L }
                    val charged = charges.filter { it.optString("ReservationNumber") == resNo }.sumOf { it.optLong("amount_cents") }
                    val limitCents = Math.round(r.optDouble("creditLimit", 0.0) * 100)
                    if (limitCents > 0 && charged + amount > limitCents) {
                        return json(Response.Status.OK, JSONObject().put("success", false).put("error", "Credit limit exceeded"))
                    }
                    charges += JSONObject(b.toString()).put("amount_cents", amount)
                }
                json(Response.Status.OK, JSONObject().put("success", true).put("reservationNumber", resNo).put("ticketNumber", ticket))
            }
            else -> json(Response.Status.NOT_FOUND, JSONObject().put("success", false).put("errorMessage", "Unknown operation"))
        }
    }

    companion object {
        /**
         * Start for the README's run: `--port N --token T --seed file.json`; blocks until killed.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
            val server = SyncServerStub(listOfNotNull(opts["--token"]), opts["--port"]?.toIntOrNull() ?: 0)
            opts["--seed"]?.let { server.seed(JSONObject(File(it).readText())) }
            server.startServer()
            println("sync stub listening on ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
