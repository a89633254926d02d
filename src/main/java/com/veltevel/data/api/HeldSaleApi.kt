/*
 * Talks to the held-sales HTTP endpoint to list, hold, recall, finalize and delete parked sales
 * for a venue. Each public suspend call switches to Dispatchers.IO, builds its URL with buildUrl
 * and sends it through get or post with the bearer token. Both of those feed execute, which
 * returns a triple of status code, parsed JSON object and error text. The companion's lenient
 * readers then try several key spellings and nesting levels to pull results out of the response.
 * Log lines go to Logcat, and also to ComponentLogger when a context was supplied.
 */
package com.veltevel.data.api

import android.content.Context
import android.util.Log
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefs.SyncTokenStore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Held sales HTTP API via the `heldSaleApi` function (same bearer token policy as syncApi).
 */
class HeldSaleApi(
    private val syncBaseUrl: String,
    private val accessToken: String,
    private val appContext: Context? = null,
) {
    /**
     * One held-sale row as built by parseSummary; the text fields stay null when no listed key
     * holds a usable value, and itemCount and displayTotal fall back to 0.
     */
    data class Summary(
        val id: String,
        val label: String?,
        val firstProduct: String?,
        val operatorName: String?,
        val itemCount: Int,
        val displayTotal: Double,
        val createdAt: String?,
        val expiresAt: String?,
    )

    /**
     * When ok is false, error holds the reason; httpCode is -1 when the request threw before any
     * HTTP response arrived.
     */
    data class ListResult(
        val ok: Boolean,
        val sales: List<Summary> = emptyList(),
        val httpCode: Int = 0,
        val error: String? = null,
    )

    /**
     * ok is true only when the response yielded a non-blank id, so a 2xx reply without an id still
     * counts as a failure.
     */
    data class HoldResult(
        val ok: Boolean,
        val id: String? = null,
        val httpCode: Int = 0,
        val error: String? = null,
    )

    /**
     * A successful recall always carries a Recall with at least one item.
     */
    data class RecallResult(
        val ok: Boolean,
        val recall: Recall? = null,
        val httpCode: Int = 0,
        val error: String? = null,
    )

    data class ActionResult(
        val ok: Boolean,
        val httpCode: Int = 0,
        val error: String? = null,
    )

    /**
     * Items are kept as the raw JSON objects from the response, with no field mapping.
     */
    data class Recall(
        val id: String,
        val items: List<JSONObject>,
    )

    /**
     * An HTTP or network error returns at once; a successful reply with no recognizable array
     * gives ok true and an empty list, and entries that are not objects or have no id are dropped.
     */
    suspend fun list(venueId: String, operatorId: String): ListResult = withContext(Dispatchers.IO) {
        val (code, json, err) = get(
            "held-sale/list",
            linkedMapOf("venue_id" to venueId, "operator_id" to operatorId),
        )
        if (err != null) return@withContext ListResult(false, httpCode = code, error = err)
        val array = findArray(json, "data", "held_sales", "heldSales", "sales", "items")
        val sales = ArrayList<Summary>()
        if (array != null) {
            for (i in 0 until array.length()) {
                parseSummary(array.optJSONObject(i))?.let { sales.add(it) }
            }
        }
        ListResult(true, sales, code)
    }

    suspend fun hold(
        venueId: String,
        operatorId: String,
        items: JSONArray,
        label: String?,
        tillId: String?,
        clientEventId: String,
        operatorName: String?,
        displayTotal: Double,
    ): HoldResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("venue_id", venueId)
            put("operator_id", operatorId)
            put("items", items)
            put("client_event_id", clientEventId)
            put("display_total", displayTotal)
            // The count is taken from the items array itself, so it always matches what is sent.
            put("item_count", items.length())
            // Blank optional values are left out of the body entirely rather than sent as empty
            // strings.
            label?.takeIf { it.isNotBlank() }?.let { put("label", it) }
            tillId?.takeIf { it.isNotBlank() }?.let { put("till_id", it) }
            operatorName?.takeIf { it.isNotBlank() }?.let { put("operator_name", it) }
        }
        val (code, json, err) = post("held-sale/hold", body)
        if (err != null) return@withContext HoldResult(false, httpCode = code, error = err)
        // Success depends on finding an id anywhere extractHeldSaleId looks, not only on the HTTP
        // status.
        val id = extractHeldSaleId(json)
        if (!id.isNullOrBlank()) {
            HoldResult(true, id = id, httpCode = code)
        } else {
            // Up to 180 characters of the reply are added to the error so an unexpected response
            // shape can be seen.
            val bodySnippet = json?.toString()?.take(180).orEmpty()
            HoldResult(
                false,
                httpCode = code,
                error = if (bodySnippet.isNotEmpty()) "No held sale id returned: $bodySnippet" else "No held sale id returned",
            )
        }
    }

    suspend fun recall(id: String): RecallResult = withContext(Dispatchers.IO) {
        val (code, json, err) = get("held-sale/recall", linkedMapOf("id" to id))
        if (err != null) return@withContext RecallResult(false, httpCode = code, error = err)
        // Reads from the "data" or "result" object when present, otherwise from the top-level
        // object.
        val root = unwrap(json)
        val items = extractItems(root)
        // An empty basket is reported as a failure even when the HTTP call succeeded.
        if (items.isEmpty()) {
            RecallResult(false, httpCode = code, error = "Held sale has no items")
        } else {
            // Falls back to the requested id when the reply does not echo one.
            val recoveredId = text(root, "id", "held_sale_id", "heldSaleId") ?: id
            RecallResult(true, recall = Recall(recoveredId, items), httpCode = code)
        }
    }

    suspend fun finalize(id: String, transactionId: String): ActionResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("id", id)
            // The id is sent under both key spellings.
            put("held_sale_id", id)
            put("transaction_id", transactionId)
        }
        val (code, _, err) = post("held-sale/finalize", body)
        // Only the transport or HTTP error decides the outcome; the reply body is ignored.
        if (err != null) ActionResult(false, code, err) else ActionResult(true, code)
    }

    suspend fun delete(id: String): ActionResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("id", id)
            put("held_sale_id", id)
        }
        val (code, _, err) = post("held-sale/delete", body)
        if (err != null) ActionResult(false, code, err) else ActionResult(true, code)
    }

    private fun post(
        path: String,
        body: JSONObject,
    ): Triple<Int, JSONObject?, String?> {
        val url = buildUrl(syncBaseUrl, path)
        logLine("POST $url")
        // The body, including all sale items, is logged and cut to 800 characters.
        logLine("POST body=${body.toString().take(800)}")
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Pos-Client/1.0")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        return execute(url, request)
    }

    internal fun get(
        path: String,
        query: Map<String, String>,
    ): Triple<Int, JSONObject?, String?> {
        val url = buildUrl(syncBaseUrl, path, query)
        logLine("GET $url")
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("User-Agent", "Pos-Client/1.0")
            .get()
            .build()
        return execute(url, request)
    }

    /**
     * Blocking OkHttp call; the public methods reach it only from inside
     * withContext(Dispatchers.IO).
     */
    private fun execute(url: String, request: Request): Triple<Int, JSONObject?, String?> {
        return try {
            val response = SharedHttpClient.getInstance().newCall(request).execute()
            // use closes the response whether the branch returns or throws.
            response.use {
                val bodyText = it.body?.string().orEmpty()
                // Error replies are parsed too, so errorFromBody can read their message fields.
                val parsed = parseObject(bodyText)
                if (it.isSuccessful) {
                    logLine("HTTP ${it.code} $url body=${bodyText.take(800)}")
                    Triple(it.code, parsed, null)
                } else {
                    // For example, a 404 whose body is {"ok":false} has no error or message key,
                    // so errorFromBody returns "" and the error becomes "HTTP 404".
                    val err = errorFromBody(parsed, bodyText).ifBlank { "HTTP ${it.code}" }
                    logLine("HTTP ${it.code} $url — $err body=${bodyText.take(800)}")
                    Triple(it.code, parsed, err)
                }
            }
        } catch (e: Exception) {
            logLine("FAILED $url ${e.message}")
            Log.w(TAG, "heldSaleApi failed $url", e)
            // -1 marks that no HTTP status was received, for example on a timeout or a DNS
            // failure.
            Triple(-1, null, e.message ?: "Network error")
        }
    }

    private fun logLine(message: String) {
        Log.i(TAG, message)
        // File logging happens only when the instance was built with a context.
        appContext?.let { ComponentLogger.log(it, ComponentLogger.Component.HeldSale, message) }
    }

    companion object {
        const val TAG = "HeldSaleApi"
        const val NO_STAFF_OPERATOR_ID = "no-staff"
        const val FUNCTION_PATH = "/api/functions/heldSaleApi"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** [context] must be [android.content.Context]; use applicationContext when storing on the instance. */
        fun create(context: Context): HeldSaleApi? {
            // Returns null when no bearer token is stored, so callers must handle a missing API.
            val store = SyncTokenStore(context)
            val token = store.getBearerForSyncApiAndFunctions().orEmpty().trim()
            if (token.isEmpty()) return null
            val base = store.baseUrl ?: "https://pos-sync.example"
            return HeldSaleApi(base, token, context.applicationContext)
        }

        fun buildUrl(
            syncBaseUrl: String,
            queryPath: String,
            extraQuery: Map<String, String> = emptyMap(),
        ): String {
            // Example: a base ending in "/functions/syncApi" matches the first branch; dropLast(7)
            // removes "syncApi" but keeps the slash, which gives ".../functions/heldSaleApi". A
            // path of "held-sale/list" then yields "?path=held-sale/list&venue_id=...".
            val normalized = SyncTokenStore.normalizeSyncBaseUrl(syncBaseUrl)?.trimEnd('/')
                ?: "https://pos-sync.example"
            val base = when {
                normalized.endsWith("/syncApi", ignoreCase = true) ->
                    normalized.dropLast(7) + "heldSaleApi"
                // A URL that already points at the held-sale function is used unchanged.
                normalized.contains("/functions/heldSaleApi", ignoreCase = true) -> normalized
                normalized.endsWith("/functions", ignoreCase = true) -> "$normalized/heldSaleApi"
                else -> "$normalized$FUNCTION_PATH"
            }
            val query = buildString {
                append("path=")
                // Slashes in the path are turned back from %2F into literal slashes; every other
                // character stays encoded.
                append(encodeQuery(queryPath).replace("%2F", "/"))
                for ((k, v) in extraQuery) {
                    append("&")
                    append(k)
                    append("=")
                    append(encodeQuery(v))
                }
            }
            return "$base?$query"
        }

        /**
         * URLEncoder does form encoding, where a space becomes "+"; turning that into %20 makes "A
         * B" become "A%20B". A literal plus was already encoded to %2B, so the replace leaves it
         * alone.
         */
        internal fun encodeQuery(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /**
         * A top-level JSON array is wrapped under "data", so callers always get an object; empty,
         * non-JSON or malformed bodies give null.
         */
        private fun parseObject(body: String): JSONObject? {
            val t = body.trim()
            if (t.isEmpty()) return null
            return try {
                when {
                    t.startsWith("{") -> JSONObject(t)
                    t.startsWith("[") -> JSONObject().put("data", JSONArray(t))
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Parsed JSON without an error or message key, at the top level or under "data", returns
         * "", so execute falls back to "HTTP <code>". A body that is not JSON is returned as its
         * first 200 characters.
         */
        private fun errorFromBody(parsed: JSONObject?, body: String): String {
            if (parsed != null) {
                text(parsed, "error", "message")?.let { return it }
                text(parsed.optJSONObject("data"), "error", "message")?.let { return it }
                return ""
            }
            return body.take(200)
        }

        /**
         * Never returns null; a null input becomes an empty object, and "data" takes precedence
         * over "result".
         */
        internal fun unwrap(json: JSONObject?): JSONObject {
            if (json == null) return JSONObject()
            return when {
                json.optJSONObject("data") != null -> json.optJSONObject("data")!!
                json.optJSONObject("result") != null -> json.optJSONObject("result")!!
                else -> json
            }
        }

        /**
         * Search order: id keys at the top level, then "data" as an object or a plain string, then
         * the "result", "held_sale" and "heldSale" objects. The first non-blank value wins.
         */
        private fun extractHeldSaleId(parsed: JSONObject?): String? {
            if (parsed == null) return null
            fun readObj(o: JSONObject?): String? = when {
                o == null -> null
                else ->
                    text(o, "id", "held_sale_id", "heldSaleId")
                        ?: text(o.optJSONObject("held_sale"), "id", "held_sale_id", "heldSaleId")
                        ?: text(o.optJSONObject("heldSale"), "id", "held_sale_id", "heldSaleId")
            }
            text(parsed, "id", "held_sale_id", "heldSaleId")?.let { return it }
            // root "data" as string id (e.g. { "data": "uuid" })
            when (val d = parsed.opt("data")) {
                is JSONObject -> readObj(d)?.let { return it }
                is String -> {
                    val t = d.trim()
                    // A literal "null" string is treated as no id.
                    if (t.isNotEmpty() && !t.equals("null", ignoreCase = true)) return t
                }
            }
            text(parsed.optJSONObject("result"), "id", "held_sale_id", "heldSaleId")?.let { return it }
            text(parsed.optJSONObject("held_sale"), "id", "held_sale_id", "heldSaleId")?.let { return it }
            text(parsed.optJSONObject("heldSale"), "id", "held_sale_id", "heldSaleId")?.let { return it }
            return null
        }

        /**
         * A root "data" array is returned only when the caller lists "data" as a key. After that,
         * for each key in turn, the unwrapped object is checked before the root, so the order of
         * the keys decides the match.
         */
        internal fun findArray(root: JSONObject?, vararg keys: String): JSONArray? {
            if (root == null) return null
            root.optJSONArray("data")?.let { if (keys.contains("data")) return it }
            val inner = unwrap(root)
            for (key in keys) {
                inner.optJSONArray(key)?.let { return it }
                root.optJSONArray(key)?.let { return it }
            }
            return null
        }

        /**
         * The first array present wins even when it is empty; for example, "items": [] next to a
         * filled "lines" gives an empty list. Entries that are not objects are skipped.
         */
        private fun extractItems(root: JSONObject): List<JSONObject> {
            val list = ArrayList<JSONObject>()
            val array = listOfNotNull(
                root.optJSONArray("items"),
                root.optJSONArray("lines"),
                root.optJSONObject("basket")?.optJSONArray("items"),
                root.optJSONObject("sale")?.optJSONArray("items"),
            ).firstOrNull()
            if (array != null) {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { list.add(it) }
                }
            }
            return list
        }

        internal fun parseSummary(obj: JSONObject?): Summary? {
            obj ?: return null
            // A row without any id key is discarded by returning null.
            val id = text(obj, "id", "held_sale_id", "heldSaleId") ?: return null
            val items = extractItems(obj)
            val firstName = items.firstOrNull()?.let { item ->
                text(item, "product_name", "productName", "name")
            }
            // An explicit count field takes precedence over the array size; optInt yields 0 when
            // the value cannot be read as a number.
            val itemCount = when {
                obj.has("item_count") && !obj.isNull("item_count") -> obj.optInt("item_count")
                obj.has("itemCount") && !obj.isNull("itemCount") -> obj.optInt("itemCount")
                items.isNotEmpty() -> items.size
                else -> 0
            }
            return Summary(
                id = id,
                label = text(obj, "label", "name"),
                firstProduct = firstName
                    ?: text(obj, "first_product", "firstProduct", "first_item", "firstItem"),
                operatorName = text(
                    obj,
                    "operator_name",
                    "operatorName",
                    "staff_name",
                    "staffName",
                    "full_name",
                ),
                itemCount = itemCount,
                displayTotal = number(obj, "display_total", "displayTotal", "total", "amount"),
                createdAt = text(obj, "created_at", "createdAt", "created", "held_at", "heldAt"),
                expiresAt = text(obj, "expires_at", "expiresAt", "expires"),
            )
        }

        /**
         * Non-string values are converted with toString, so a numeric 42 becomes "42". Blank or
         * literal "null" values move on to the next key.
         */
        private fun text(obj: JSONObject?, vararg keys: String): String? {
            obj ?: return null
            for (key in keys) {
                if (!obj.has(key) || obj.isNull(key)) continue
                val value = obj.opt(key)?.toString()?.trim().orEmpty()
                if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                    return value
                }
            }
            return null
        }

        /**
         * Numeric strings are parsed, so "12.50" becomes 12.5; an unparseable string moves on to
         * the next key, and no match returns 0.0.
         */
        private fun number(obj: JSONObject, vararg keys: String): Double {
            for (key in keys) {
                if (!obj.has(key) || obj.isNull(key)) continue
                when (val v = obj.opt(key)) {
                    is Number -> return v.toDouble()
                    is String -> v.trim().toDoubleOrNull()?.let { return it }
                }
            }
            return 0.0
        }
    }
}
