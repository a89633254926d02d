/*
 * Wraps a single HTTP function endpoint that a till uses to read catalogue, staff, member,
 * voucher, stored-sale and command data and to push transactions, journal events and command
 * results. Each network call runs its blocking OkHttp request inside withContext(Dispatchers.IO).
 * Most calls build their URL with buildUrl, which selects the resource through a path query
 * parameter and adds till_id and device parameters; they then attach headers with addAuth or
 * addBearerAuth. Most reads turn a non-2xx status into an exception through throwOnError, while
 * most writes log and return false or a result holding the HTTP code. Response parsing accepts
 * several envelope shapes (data, result or nested containers), and the product fetch pages through
 * results and merges them by id. The only state is the immutable config, the optional context and
 * the shared client.
 */
package com.veltevel.data.api

import android.content.Context
import android.util.Log
import com.veltevel.data.membership.Member
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefix.PrefixRule
import com.veltevel.data.vouchers.Voucher
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Haze Sync API. Requests carry a Bearer token from [HazeSyncConfig]
 * and go through the shared [SharedHttpClient].
 */
class HazeSyncApiClient(
    private val config: HazeSyncConfig,
    internal val appContext: Context? = null
) {
    /**
     * Taken from SharedHttpClient.instance rather than built here, so connection and timeout
     * behaviour is whatever that instance carries; this class only builds and runs requests.
     */
    internal val client: OkHttpClient = SharedHttpClient.instance

    /**
     * Read-only view of the constructor config for callers outside the class.
     */
    val syncConfig: HazeSyncConfig get() = config

    /**
     * Every request goes to one function URL, and the resource is chosen by the path query
     * parameter. Parameters are written in insertion order: path, till_id, device params, then
     * extraParams. A later put replaces an earlier key, so extraParams can override till_id or a
     * device value.
     */
    internal fun buildUrl(path: String, extraParams: Map<String, String> = emptyMap()): String {
        val base = config.baseUrl.trimEnd('/')
        // A base that already ends in syncApi (case-insensitive) is used as-is; any other base
        // gets /api/functions/syncApi appended after its trailing slashes are trimmed.
        val fn = if (base.endsWith("syncApi", ignoreCase = true)) base else "$base/api/functions/syncApi"
        val params = mutableMapOf<String, String>()
        params["path"] = path
        params["till_id"] = config.tillId
        // Device parameters are added only when a Context was supplied; without one the query
        // carries just path, till_id and the extras.
        appContext?.applicationContext?.let { ctx ->
            params.putAll(SyncDeviceQueryParams.forSyncUrl(ctx, config.tillId))
        }
        params.putAll(extraParams)
        // Blank values are dropped, so no empty key=value pair is sent. For example, path=groups
        // with a blank till_id yields only "?path=groups".
        val query = params.entries
            .filter { it.value.isNotBlank() }
            .joinToString("&") { (k, v) -> "${k}=${encodeSyncQueryValue(k, v)}" }
        return "$fn?$query"
    }

    /** URL-encodes a query value with %20 for spaces; the path value keeps literal slashes. */
    private fun encodeSyncQueryValue(key: String, value: String): String {
        // URLEncoder produces form encoding, where a space becomes "+". A literal plus is already
        // "%2B" at this point, so swapping "+" for "%20" only affects spaces. Example: "a b+c"
        // becomes "a+b%2Bc", then "a%20b%2Bc".
        val encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        // Only the path value gets its slashes back, so "stored-sales/changes" stays readable as a
        // route, while a slash in any other value stays encoded as %2F.
        if (key == "path") return encoded.replace("%2F", "/")
        return encoded
    }

    /**
     * Adds bearer token, JSON Content-Type and User-Agent; used for GETs as well as for JSON
     * bodies.
     */
    internal fun addAuth(b: Request.Builder): Request.Builder =
        b.addHeader("Authorization", "Bearer ${config.accessToken}")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Kestrel-Till/1.0")

    /** Same headers as [addAuth], in the builder-chain form the outlined fetches use. */
    @JvmName("addAuthChained")
    internal fun Request.Builder.addAuth(): Request.Builder = addAuth(this)

    /** Bearer auth and User-Agent, without a Content-Type header. */
    private fun addBearerAuth(b: Request.Builder): Request.Builder =
        b.addHeader("Authorization", "Bearer ${config.accessToken}")
            .addHeader("User-Agent", "Kestrel-Till/1.0")

    /**
     * Returns the first listed key that holds a non-negative int. Keys that are absent or JSON
     * null are skipped. A value optInt cannot read, or a negative number, falls back to -1 and is
     * skipped too. Example: {"count":"abc","total":12} gives 12, and {"count":0} gives 0.
     */
    private fun JSONObject.pickInt(vararg keys: String): Int? {
        for (k in keys) {
            if (!has(k) || isNull(k)) continue
            val n = optInt(k, -1)
            if (n >= 0) return n
        }
        return null
    }

    /**
     * Declared Nothing so callers can use it as a bare if-branch, and the compiler knows execution
     * stops there. The message prefers the "error" field, then "message", then the first 200
     * characters of the body. A non-JSON body goes straight to the truncated text. Example:
     * context "users" with {"message":"denied"} throws "users: denied".
     */
    internal fun throwOnError(code: Int, body: String, context: String): Nothing {
        val message = try {
            val json = JSONObject(body)
            json.optString("error").ifBlank { json.optString("message") }.ifBlank { body.take(200) }
        } catch (_: Exception) {
            body.take(200)
        }
        Log.e(TAG, "Sync $context: HTTP $code – $message")
        throw Exception("$context: $message")
    }

    /**
     * Returns the whole root object with no data/result unwrapping. HTTP failures throw through
     * throwOnError, and a body that is not a JSON object throws "Invalid config response".
     */
    suspend fun fetchConfig(): JSONObject = withContext(Dispatchers.IO) {
        val url = buildUrl("config")
        Log.d(TAG, "fetchConfig: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "config")
        try {
            JSONObject(body)
        } catch (e: Exception) {
            Log.e(TAG, "fetchConfig parse error", e)
            throw Exception("Invalid config response")
        }
    }

    /** Fetches groups (categories). GET .../syncApi?path=groups. Returns the unwrapped data object, or null when the body can't be parsed. */
    suspend fun fetchGroups(): JSONObject? = withContext(Dispatchers.IO) {
        val url = buildUrl("groups")
        Log.d(TAG, "fetchGroups: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        // The full error body is logged here before throwOnError logs its shortened message and
        // throws.
        if (!res.isSuccessful) {
            Log.e(TAG, "fetchGroups response: ${res.code} $body")
            throwOnError(res.code, body, "groups")
        }
        try {
            // parseWrappedResponse returns data or result when either is an object, else the root
            // itself, so a valid body never yields null here. Only a parse exception does.
            parseWrappedResponse(body)
        } catch (e: Exception) {
            Log.e(TAG, "fetchGroups parse error", e)
            null
        }
    }

    /** Fetches staff users. GET .../syncApi?path=users&venue_id=... */
    suspend fun fetchUsers(venueId: String? = null): List<StaffUser> = withContext(Dispatchers.IO) {
        // A null venueId leaves venue_id out; a blank one is also removed later by buildUrl's
        // blank filter.
        val url = buildUrl("users", if (venueId != null) mapOf("venue_id" to venueId) else emptyMap())
        Log.d(TAG, "fetchUsers: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "users")
        // Invalid JSON throws from parseArrayFromResponse, since it is not caught here. Any row
        // for which StaffUser.fromJson returns null is dropped by mapNotNull.
        parseArrayFromResponse(body).mapNotNull { StaffUser.fromJson(it) }
    }

    /** Prefix rules for a venue. GET .../syncApi?path=prefixes&venue_id=... */
    suspend fun fetchPrefixes(venueId: String): List<PrefixRule> = withContext(Dispatchers.IO) {
        val url = buildUrl("prefixes", mapOf("venue_id" to venueId))
        Log.d(TAG, "fetchPrefixes: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "prefixes")
        // Same flow as fetchUsers: a non-2xx status throws, and rows are read from data or result,
        // with nulls from PrefixRule.fromJson dropped.
        parseArrayFromResponse(body).mapNotNull { PrefixRule.fromJson(it) }
    }

    /** Membership plans for a venue. GET .../syncApi?path=membership-plans&venue_id=... */
    suspend fun fetchMembershipPlans(venueId: String): List<MembershipPlan> =
        withContext(Dispatchers.IO) {
            val url = buildUrl("membership-plans", mapOf("venue_id" to venueId))
            Log.d(TAG, "fetchMembershipPlans: $url")
            val req = addAuth(Request.Builder().url(url)).get().build()
            val res = client.newCall(req).execute()
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) throwOnError(res.code, body, "membership-plans")
            // Unlike members and vouchers, a success=false body throws here instead of giving an
            // empty list.
            parseMembershipPlans(body)
        }

    /**
     * Looks up members by member number and/or contact and name fields.
     * GET .../syncApi?path=member-lookup&venue_id=...
     */
    suspend fun lookupMembers(
        venueId: String,
        memberNumber: String? = null,
        email: String? = null,
        phone: String? = null,
        firstName: String? = null,
        lastName: String? = null,
    ): List<Member> = withContext(Dispatchers.IO) {
        // Only non-null criteria are added; an empty-string criterion reaches buildUrl and is
        // dropped there, so null and blank behave the same.
        val params = mutableMapOf("venue_id" to venueId)
        memberNumber?.let { params["member_number"] = it }
        email?.let { params["email"] = it }
        phone?.let { params["phone"] = it }
        firstName?.let { params["first_name"] = it }
        lastName?.let { params["last_name"] = it }
        val url = buildUrl("member-lookup", params)
        Log.d(TAG, "lookupMembers: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "member-lookup")
        parseMembers(body)
    }

    /** First match only — use [lookupMembers] when several members may match. */
    suspend fun lookupMember(
        venueId: String,
        memberNumber: String? = null,
        email: String? = null,
        phone: String? = null,
        firstName: String? = null,
        lastName: String? = null,
    ): Member? =
        lookupMembers(
            venueId = venueId,
            memberNumber = memberNumber,
            email = email,
            phone = phone,
            firstName = firstName,
            lastName = lastName,
        ).firstOrNull()

    /**
     * Voucher lookup by number and/or exact QR payload.
     * GET .../syncApi?path=voucher-lookup&venue_id=...
     */
    suspend fun lookupVoucher(
        venueId: String,
        number: String? = null,
        qr: String? = null,
    ): Voucher? = withContext(Dispatchers.IO) {
        // With neither number nor qr given, the request carries only venue_id and till data.
        val params = mutableMapOf("venue_id" to venueId)
        number?.let { params["number"] = it }
        qr?.let { params["qr"] = it }
        val url = buildUrl("voucher-lookup", params)
        Log.d(TAG, "lookupVoucher: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "voucher-lookup")
        // Only the first parsed voucher is returned; an object-shaped data counts as a single
        // voucher.
        parseVouchers(body).firstOrNull()
    }

    /**
     * A missing success flag counts as true, so a bare {"data":[...]} parses, while success=false
     * gives an empty list. An array in data is used directly, a single object is wrapped into a
     * one-item array, and any other value yields nothing. Example: {"data":{"id":"v1"}} gives one
     * voucher. A non-JSON body throws from the JSONObject constructor.
     */
    internal fun parseVouchers(body: String): List<Voucher> {
        val json = JSONObject(body)
        if (!json.optBoolean("success", true)) return emptyList()
        val payload = json.opt("data")
        val items = when (payload) {
            is JSONArray -> payload
            is JSONObject -> JSONArray().put(payload)
            else -> JSONArray()
        }
        return (0 until items.length())
            .mapNotNull { idx -> items.optJSONObject(idx)?.let { obj -> Voucher.fromJson(obj) } }
    }

    /**
     * success=false throws with the server's error text, or the fixed fallback text. Only an array
     * under data is read; an object-shaped data gives an empty list.
     */
    internal fun parseMembershipPlans(body: String): List<MembershipPlan> {
        val json = JSONObject(body)
        if (!json.optBoolean("success", true)) {
            throw Exception(json.optString("error", "membership-plans request failed"))
        }
        val arr = json.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { index ->
            arr.optJSONObject(index)?.let { item -> MembershipPlan.fromJson(item) }
        }
    }

    /**
     * Same envelope rules as parseVouchers: missing success means true, success=false gives an
     * empty list, and a lone data object becomes a one-item list.
     */
    internal fun parseMembers(body: String): List<Member> {
        val json = JSONObject(body)
        if (!json.optBoolean("success", true)) return emptyList()
        val payload = json.opt("data")
        val items = when (payload) {
            is JSONArray -> payload
            is JSONObject -> JSONArray().put(payload)
            else -> JSONArray()
        }
        return (0 until items.length())
            .mapNotNull { idx -> items.optJSONObject(idx)?.let { obj -> Member.fromJson(obj) } }
    }

    /**
     * Hans lookup: `GET …syncApi?path=hans&hd=…` without till_id; device query params are added
     * when a context is set.
     */
    suspend fun getHansLookup(hansDigest: String): HansLookupResult = withContext(Dispatchers.IO) {
        // Builds the URL by hand with the same base rule as buildUrl, because this route does not
        // set till_id itself.
        val base = config.baseUrl.trimEnd('/')
        val fn = if (base.endsWith("syncApi", ignoreCase = true)) base else "$base/api/functions/syncApi"
        val params = mutableMapOf<String, String>()
        params["path"] = "hans"
        // The digest is sent under both hans_digest and hd.
        params["hans_digest"] = hansDigest
        params["hd"] = hansDigest
        appContext?.applicationContext?.let { ctx ->
            params.putAll(SyncDeviceQueryParams.forSyncUrl(ctx, config.tillId))
        }
        val query = params.entries
            .filter { it.value.isNotBlank() }
            .joinToString("&") { (k, v) -> "${k}=${encodeSyncQueryValue(k, v)}" }
        val url = "$fn?$query"
        Log.d(TAG, "getHansLookup: $url")
        // Bearer and User-Agent only, since this is a bodiless GET.
        val req = addBearerAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            throwOnError(res.code, body, "hans")
        }
        // A body that does not parse as a JSON object throws, unlike the HTTP-status path, which
        // throws through throwOnError.
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            Log.e(TAG, "getHansLookup parse", e)
            throw Exception("Invalid Hans lookup response")
        }
        val data = json.opt("data")
        // An object uses its registered flag, defaulting to false. A non-empty array counts as
        // registered, so [{}] gives true and [] gives false. A missing or other value gives false.
        val registered = when (data) {
            is JSONObject -> data.optBoolean("registered", false)
            is JSONArray -> data.length() > 0
            else -> false
        }
        // The server's hans_digest is used only when it is a non-blank value; otherwise the
        // caller's digest is returned. Example: {"data":{"hans_digest":""}} returns the input
        // digest.
        val digest = when (data) {
            is JSONObject -> data.optString("hans_digest", hansDigest).ifBlank { hansDigest }
            else -> hansDigest
        }
        HansLookupResult(registered = registered, hansDigest = digest)
    }

    /** POST `…syncApi?path=hans_register&hd=…` with till + device params (till-scoped registration). */
    suspend fun postHansRegister(hansDigest: String, phoneNumber: String): Boolean = withContext(Dispatchers.IO) {
        // Unlike getHansLookup, this goes through buildUrl, so till_id and device params are
        // included.
        val url = buildUrl("hans_register", mapOf("hd" to hansDigest, "hans_digest" to hansDigest))
        val payload = JSONObject()
        payload.put("phone_number", phoneNumber)
        val req = addBearerAuth(Request.Builder().url(url))
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val res = client.newCall(req).execute()
        val body = res.body?.string().orEmpty()
        // Failure is logged rather than thrown. The result depends only on the HTTP status, and
        // the response body is never parsed.
        if (!res.isSuccessful) {
            Log.w(TAG, "postHansRegister: ${res.code} ${body.take(300)}")
        }
        res.isSuccessful
    }

    /**
     * Sent as a POST of {client_txn_id} to the receipt-scan route. A non-2xx status or an
     * unparseable body gives false. Eligibility is read from data.eligible, from a bare boolean
     * data, or from a root-level eligible flag. Example: {"data":true} gives true, and
     * {"eligible":true} with no data also gives true.
     */
    suspend fun getReceiptScanStatus(clientTxnId: String): Boolean = withContext(Dispatchers.IO) {
        val url = buildUrl("receipt-scan")
        val payload = JSONObject()
        payload.put("client_txn_id", clientTxnId)
        val req = addBearerAuth(Request.Builder().url(url))
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val res = client.newCall(req).execute()
        val body = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            Log.w(TAG, "getReceiptScanStatus: ${res.code} ${body.take(300)}")
            return@withContext false
        }
        try {
            val json = JSONObject(body)
            when (val data = json.opt("data")) {
                is JSONObject -> data.optBoolean("eligible", false)
                is Boolean -> data
                else -> json.optBoolean("eligible", false)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Products (inventory). GET .../syncApi?path=products.
     * Paginates with **limit=500** and **page=1, 2, …** until a page returns fewer than [PRODUCTS_PAGE_LIMIT] items,
     * the server total is reached, or [MAX_PRODUCTS_PAGES] is reached. Merged list is keyed by product id/_id/product_id.
     * When venueId is non-blank and [allowUnfilteredRetry] is set, retries once without venue_id if the server error
     * looks like a venue_id mapping failure (e.g. map is not a function).
     */
    suspend fun fetchProducts(
        venueId: String? = null,
        locationId: String? = null,
        allowUnfilteredRetry: Boolean = true,
    ): List<JSONObject> {
        // Only one retry is made, and it sits outside the try, so its own failure propagates. For
        // HTTP errors the message tested below is "products: <server message>" from throwOnError,
        // and for parse errors it is "Invalid products response: ...". Example: a 500 with
        // {"error":"x.map is not a function"} matches, and the products are fetched again with
        // venue_id omitted.
        try {
            return fetchProductsOnce(venueId, locationId)
        } catch (e: Exception) {
            val msg = e.message ?: ""
            if (!allowUnfilteredRetry) throw e
            // Without a venue filter, a retry would repeat the same request, so the error is
            // rethrown.
            if (venueId.isNullOrBlank()) throw e
            val venueRelated = msg.contains("map is not a function", true) ||
                msg.contains("is not iterable", true) ||
                msg.contains(".map(", true)
            if (!venueRelated) throw e
            Log.w(TAG, "fetchProducts: retrying without venue_id after server error: $msg")
            return fetchProductsOnce(null, locationId)
        }
    }

    /**
     * One page of product objects plus the total count that page reported, which may be null.
     */
    internal data class ProductsFetchPage(
        val items: List<JSONObject>,
        /** From the response's count/total fields when present. */
        val serverTotal: Int?,
    )

    /**
     * Looks for a total on the root, then inside data, then inside meta, each time trying count,
     * total, total_count and totalCount; a total of 0 is accepted. With no count but has_more
     * true, it returns one more than the page size, e.g. 501 for limit 500, so a full first page
     * does not end the loop.
     */
    internal fun resolveProductsServerTotal(root: JSONObject, pageSize: Int): Int? {
        root.pickInt("count", "total", "total_count", "totalCount")?.let { return it }
        root.optJSONObject("data")?.pickInt("count", "total", "total_count", "totalCount")?.let { return it }
        root.optJSONObject("meta")?.pickInt("count", "total", "total_count", "totalCount")?.let { return it }
        if (pageSize > 0 && root.optBoolean("has_more", false)) {
            return pageSize + 1
        }
        return null
    }

    /** Fetches all product pages and merges them by product id. */
    private suspend fun fetchProductsOnce(venueId: String?, locationId: String?): List<JSONObject> = withContext(Dispatchers.IO) {
        // A LinkedHashMap keeps first-seen order. A later row with a repeated id replaces the
        // stored value but keeps its original position, and rows with no id are dropped.
        val merged = LinkedHashMap<String, JSONObject>()
        var page = 1
        val limit = PRODUCTS_PAGE_LIMIT
        var serverTotal: Int? = null
        while (page <= MAX_PRODUCTS_PAGES) {
            val data = fetchProductsPage(venueId = venueId, locationId = locationId, page = page, limit = limit)
            // The total is fixed from page 1, and any total reported by a later page is not read
            // here.
            if (page == 1) {
                serverTotal = data.serverTotal
            }
            if (data.items.isEmpty()) break
            for (obj in data.items) {
                // The id comes from id, then _id, then product_id, and is trimmed. Example:
                // {"_id":" 7 "} is stored under "7".
                val id = obj.optString("id", "").ifBlank {
                    obj.optString("_id", "").ifBlank { obj.optString("product_id", "") }
                }.trim()
                if (id.isNotEmpty()) merged[id] = obj
            }
            val pageItems = data.items.size
            // The loop stops once the merged count reaches the page-1 total. Example: with total
            // 1200 and pages of 500, 500 and 200, the merged size is 1000 after page 2 and 1200
            // after page 3, so it stops there.
            val hitServerCap = serverTotal?.let { merged.size >= it } == true
            if (hitServerCap) break
            if (serverTotal == null && pageItems < limit) break
            // A page shorter than the limit ends the loop whether or not a total was reported.
            if (pageItems < limit) break
            page++
        }
        // The shortfall is only logged and the partial list is still returned. Duplicate ids
        // across pages also lower merged.size.
        if (serverTotal != null && merged.size < serverTotal) {
            Log.w(
                TAG,
                "fetchProducts: server count=$serverTotal but fetched ${merged.size} (venueId=${venueId ?: "null"} locationId=${locationId ?: "null"} pages=$page)",
            )
        }
        merged.values.toList()
    }

    /**
     * Tries the list-like keys in order, and the first array found wins. Next, an object that
     * itself looks like a product (id plus name or selling_variations) is wrapped alone. Otherwise
     * every object-valued field is collected, as for a map keyed by id; non-object values are
     * skipped, and the result is null if nothing is found.
     */
    private fun coerceObjectToProductArray(obj: JSONObject): JSONArray? {
        obj.optJSONArray("items")?.let { return it }
        obj.optJSONArray("data")?.let { return it }
        obj.optJSONArray("products")?.let { return it }
        obj.optJSONArray("results")?.let { return it }
        obj.optJSONArray("records")?.let { return it }
        if (obj.has("id") && (obj.has("name") || obj.optJSONArray("selling_variations") != null)) {
            return JSONArray().put(obj)
        }
        val names = obj.names() ?: return null
        if (names.length() == 0) return null
        val list = JSONArray()
        for (i in 0 until names.length()) {
            val v = obj.opt(names.optString(i)) ?: continue
            if (v is JSONObject) list.put(v)
        }
        return if (list.length() > 0) list else null
    }

    /**
     * For each container key in order, a direct array wins. Otherwise an object under that key is
     * coerced, and the search moves to the next key only if coercion gives null. If no key yields
     * anything, obj itself is coerced.
     */
    private fun arrayFromNestedObject(obj: JSONObject?): JSONArray? {
        if (obj == null) return null
        for (key in listOf("products", "items", "records", "data", "rows", "list", "values", "results")) {
            obj.optJSONArray(key)?.let { return it }
            obj.optJSONObject(key)?.let { nested -> coerceObjectToProductArray(nested)?.let { return it } }
        }
        return coerceObjectToProductArray(obj)
    }

    /**
     * Checks data, then result, then products, each first as an array and then as an object to
     * search. A root that looks like a single product is wrapped alone. Never returns null;
     * unrecognised shapes give an empty array. Example: {"data":{"rows":{"p1":{...}}}} yields
     * [p1].
     */
    internal fun extractProductsArray(root: JSONObject): JSONArray {
        root.optJSONArray("data")?.let { return it }
        root.optJSONObject("data")?.let { d -> arrayFromNestedObject(d)?.let { return it } }
        root.optJSONArray("result")?.let { return it }
        root.optJSONObject("result")?.let { r -> arrayFromNestedObject(r)?.let { return it } }
        root.optJSONArray("products")?.let { return it }
        root.optJSONObject("products")?.let { p ->
            coerceObjectToProductArray(p)?.let { return it }
        }
        if (root.has("id") && (root.has("name") || root.optJSONArray("selling_variations") != null)) {
            return JSONArray().put(root)
        }
        return JSONArray()
    }

    /**
     * Used only in log lines. Gives "[a,b]" style text, or "[]" when names() is null, as for an
     * empty object.
     */
    internal fun jsonObjectKeyNames(obj: JSONObject): String {
        val names = obj.names() ?: return "[]"
        val sb = StringBuilder()
        sb.append('[')
        for (i in 0 until names.length()) {
            if (i > 0) sb.append(',')
            sb.append(names.optString(i))
        }
        sb.append(']')
        return sb.toString()
    }

    /**
     * Fetches one page, with page numbering starting at 1. Blank venue or location values are left
     * out of the query.
     */
    private suspend fun fetchProductsPage(
        venueId: String?,
        locationId: String?,
        page: Int,
        limit: Int,
    ): ProductsFetchPage = withContext(Dispatchers.IO) {
        val params = mutableMapOf<String, String>()
        if (!venueId.isNullOrBlank()) params["venue_id"] = venueId
        if (!locationId.isNullOrBlank()) params["location_id"] = locationId
        params["limit"] = limit.toString()
        params["page"] = page.toString()
        val url = buildUrl("products", params)
        Log.d(TAG, "fetchProducts: $url")
        if (params.containsKey("venue_id")) {
            Log.d(TAG, "fetchProducts: venue_id in URL = ${params["venue_id"]}")
        }
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "products")
        try {
            val json = JSONObject(body)
            // The total is resolved before the items are extracted, and the limit is passed in so
            // has_more can be turned into a number.
            var serverTotal = resolveProductsServerTotal(json, limit)
            val arr = extractProductsArray(json)
            // Entries in the array that are not JSON objects are skipped.
            val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // Everything in this branch is logging only: the empty page is still returned, and the
            // caller treats it as the end.
            if (items.isEmpty()) {
                val d = json.optJSONObject("data")
                val dk = d?.let { jsonObjectKeyNames(it) } ?: "no data obj"
                Log.d(TAG, "fetchProducts: page=$page empty JSON keys=${jsonObjectKeyNames(json)} data keys=$dk")
                val scDirect = json.opt("success")
                val sucNested = d?.opt("success")
                // success may arrive as true, "true" or 1, either at the root or inside data; only
                // the log level of the message depends on it.
                val ok = (scDirect == true || scDirect == "true" || scDirect == 1) ||
                    (sucNested == true || sucNested == "true" || sucNested == 1)
                if (ok) {
                    Log.w(
                        TAG,
                        "fetchProducts: success but no product rows in payload (rawLength=${body.length}). Check Worker shape for venueId=${venueId ?: "null"} locationId=${locationId ?: "null"}",
                    )
                }
            }
            // A short later page with no reported total has its own item count recorded as the
            // page's total.
            if (items.isNotEmpty() && serverTotal == null && items.size < limit && page > 1) {
                Log.w(
                    TAG,
                    "fetchProducts: short page on page>1 with no total in payload — stopping pagination (possible API error). keys=${jsonObjectKeyNames(json)}",
                )
                serverTotal = items.size
            }
            ProductsFetchPage(items, serverTotal)
        } catch (e: Exception) {
            val msg = e.message ?: ""
            Log.e(TAG, "fetchProducts parse error page=$page (venueId=${venueId ?: "null"} locationId=${locationId ?: "null"}): $msg", e)
            throw Exception("Invalid products response: $msg", e)
        }
    }

    /** Configurators. GET .../syncApi?path=configurators. */
    suspend fun fetchConfigurators(venueId: String? = null): List<JSONObject> = withContext(Dispatchers.IO) {
        // Rows are taken from data or result; invalid JSON throws, because parseArrayFromResponse
        // is not wrapped here.
        val url = buildUrl("configurators", if (venueId != null) mapOf("venue_id" to venueId) else emptyMap())
        Log.d(TAG, "fetchConfigurators: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "configurators")
        val arr = parseArrayFromResponse(body)
        arr
    }

    /** Transactions from server. GET .../syncApi?path=transactions. Optional venue_id, limit. */
    suspend fun fetchTransactions(venueId: String? = null, limit: Int = 100): List<JSONObject> = withContext(Dispatchers.IO) {
        // The limit is always sent, so the default request carries limit=100 even without a venue.
        val params = mutableMapOf<String, String>()
        params["limit"] = limit.toString()
        if (venueId != null) params["venue_id"] = venueId
        val url = buildUrl("transactions", params)
        Log.d(TAG, "fetchTransactions: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "transactions")
        parseArrayFromResponse(body)
    }

    /** Venue printers. GET .../syncApi?path=printers&venue_id=. Items are read from `data` or `result`; empty on parse errors. */
    suspend fun fetchPrinters(venueId: String): List<JSONObject> = withContext(Dispatchers.IO) {
        val url = buildUrl("printers", mapOf("venue_id" to venueId))
        Log.d(TAG, "fetchPrinters: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "printers")
        try {
            val json = JSONObject(body)
            val arr = json.optJSONArray("data") ?: json.optJSONArray("result") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "fetchPrinters parse error", e)
            emptyList()
        }
    }

    /** Fetch stored sale groups for venue. GET .../syncApi?path=stored-sale-groups&venue_id=. */
    suspend fun fetchStoredSaleGroups(venueId: String): List<JSONObject> = withContext(Dispatchers.IO) {
        // HTTP failures and invalid JSON both throw here, with no empty-list fallback.
        val url = buildUrl("stored-sale-groups", mapOf("venue_id" to venueId))
        Log.d(TAG, "fetchStoredSaleGroups: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "stored-sale-groups")
        parseArrayFromResponse(body)
    }

    /** Fetch stored sales. GET .../syncApi?path=stored-sales&venue_id=&status=, optionally filtered by stored sale group. */
    suspend fun fetchStoredSales(
        venueId: String,
        status: String = "open",
        storedSaleGroupId: String? = null,
    ): List<JSONObject> = withContext(Dispatchers.IO) {
        // status defaults to "open", and the group filter is added only when an id is given.
        val params = mutableMapOf("venue_id" to venueId, "status" to status)
        if (storedSaleGroupId != null) params["stored_sale_group_id"] = storedSaleGroupId
        val url = buildUrl("stored-sales", params)
        Log.d(TAG, "fetchStoredSales: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "stored-sales")
        parseArrayFromResponse(body)
    }

    /**
     * Changed rows plus the server_time value; serverTime is null when that field is missing or
     * blank.
     */
    data class StoredSalesChangesResult(
        val data: List<JSONObject>,
        val serverTime: String?,
    )

    /** Stored sales changed since `since`, with the server time of the response when present. */
    suspend fun fetchStoredSalesChanges(venueId: String, since: String): StoredSalesChangesResult =
        withContext(Dispatchers.IO) {
            val url = buildUrl("stored-sales/changes", mapOf("venue_id" to venueId, "since" to since))
            Log.d(TAG, "fetchStoredSalesChanges: $url")
            val req = addAuth(Request.Builder().url(url)).get().build()
            val res = client.newCall(req).execute()
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) throwOnError(res.code, body, "stored-sales/changes")
            /**
             * Parsing is not wrapped, so a non-JSON success body throws to the caller.
             */
            val json = JSONObject(body)
            val arr = json.optJSONArray("data") ?: JSONArray()
            val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            val serverTime = json.optString("server_time", "").ifBlank { null }
            StoredSalesChangesResult(rows, serverTime)
        }

    /** Find stored sale by ssuuid. GET .../syncApi?path=stored-sales&ssuuid=. Returns data object or null. */
    suspend fun fetchStoredSaleBySsuuid(ssuuid: String): JSONObject? = withContext(Dispatchers.IO) {
        // Uses the same stored-sales route as the listing but filters only by ssuuid, with no
        // venue_id.
        val url = buildUrl("stored-sales", mapOf("ssuuid" to ssuuid))
        Log.d(TAG, "fetchStoredSaleBySsuuid: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) throwOnError(res.code, body, "stored-sales")
        try {
            val json = JSONObject(body)
            // Null when data is missing or not an object, or when the body does not parse.
            json.optJSONObject("data")
        } catch (_: Exception) { null }
    }

    /** Create stored sale. Returns whether the request succeeded and the ssuuid from the response, if any. */
    suspend fun createStoredSale(body: JSONObject): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        // The caller's object is posted unchanged. A non-2xx status gives (false, null) without
        // throwing, and a 2xx with an unreadable body gives (true, null). The ssuuid is read from
        // the root, not from data.
        val url = buildUrl("stored-sales")
        val jsonStr = body.toString()
        Log.d(TAG, "createStoredSale: $url")
        val req = addAuth(Request.Builder().url(url)).post(jsonStr.toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        val bodyStr = res.body?.string() ?: ""
        if (!res.isSuccessful) {
            Log.e(TAG, "createStoredSale: ${res.code} $bodyStr")
            return@withContext false to null
        }
        try {
            val json = JSONObject(bodyStr)
            val ssUuid = json.optString("ssuuid", "").ifBlank { null }
            true to ssUuid
        } catch (_: Exception) {
            true to null
        }
    }

    /** Update stored sale. PATCH .../syncApi?path=stored-sales with the updates plus ssuuid in the body. */
    suspend fun updateStoredSale(ssuuid: String, updates: JSONObject): Boolean = withContext(Dispatchers.IO) {
        val url = buildUrl("stored-sales")
        // Re-parsing makes a copy, so adding ssuuid does not change the caller's updates object;
        // any ssuuid already in updates is replaced.
        val body = JSONObject(updates.toString()).apply { put("ssuuid", ssuuid) }
        Log.d(TAG, "updateStoredSale: $url")
        val req = addAuth(Request.Builder().url(url)).patch(body.toString().toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) {
            Log.e(TAG, "updateStoredSale: ${res.code} ${res.body?.string()}")
            return@withContext false
        }
        true
    }

    /** POST JSON to the given full receive-order URL (not built from the sync base URL). */
    suspend fun postReceiveOrder(
        postUrl: String,
        payload: JSONObject,
        bearer: String,
    ): ReceiveOrderPostResult = withContext(Dispatchers.IO) {
        // The token is accepted with or without a leading "Bearer" and normalised. Example: "
        // Bearer abc " and "abc" both send "Bearer abc". An empty token sends no Authorization
        // header.
        val t = bearer.trim()
        val tokenOnly = t.removePrefix("Bearer").trim()
        val builder = Request.Builder().url(postUrl)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Kestrel-Till/1.0")
        if (tokenOnly.isNotEmpty()) builder.addHeader("Authorization", "Bearer $tokenOnly")
        val req = builder.post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) Log.e(TAG, "postReceiveOrder: ${res.code} ${text.take(300)}")
        // Never throws on an HTTP error; the caller gets the status code and up to 300 characters
        // of the body.
        ReceiveOrderPostResult(res.code, text.take(300))
    }

    /** Void stored sale. DELETE .../syncApi?path=stored-sales with body { ssuuid }. */
    suspend fun voidStoredSale(ssuuid: String): Boolean = withContext(Dispatchers.IO) {
        val url = buildUrl("stored-sales")
        // The ssuuid goes in a JSON body on the DELETE rather than in the query.
        val body = JSONObject().put("ssuuid", ssuuid).toString()
        Log.d(TAG, "voidStoredSale: $url")
        val req = addAuth(Request.Builder().url(url)).delete(body.toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) {
            Log.e(TAG, "voidStoredSale: ${res.code} ${res.body?.string()}")
            return@withContext false
        }
        true
    }

    /** Post single transaction. POST .../syncApi?path=transactions. */
    suspend fun postTransaction(payload: JSONObject): Boolean = withContext(Dispatchers.IO) {
        // Returns only whether the status was 2xx; the response body is read just for the error
        // log.
        val url = buildUrl("transactions")
        val body = payload.toString()
        Log.d(TAG, "postTransaction: $url")
        val req = addAuth(Request.Builder().url(url)).post(body.toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        val resBody = res.body?.string() ?: ""
        if (!res.isSuccessful) Log.e(TAG, "postTransaction: ${res.code} $resBody")
        res.isSuccessful
    }

    /** Bulk post of transactions in one request.
     *  Optional `prebuiltBody` is the exact JSON string to POST instead of serializing `payloads`. */
    suspend fun postTransactionsBulk(
        payloads: List<JSONObject>,
        prebuiltBody: String? = null,
    ): BulkPostResult = withContext(Dispatchers.IO) {
        val url = buildUrl("transactions")
        // A prebuilt body is sent verbatim, and in that case payloads only determines how many
        // entries results gets.
        val body = prebuiltBody ?: JSONArray(payloads).toString()
        Log.d(TAG, "postTransactionsBulk: $url")
        val req = addAuth(Request.Builder().url(url)).post(body.toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) Log.e(TAG, "postTransactionsBulk: ${res.code} ${text.take(300)}")
        val json = try { JSONObject(text) } catch (_: Exception) { null }
        val inserted = json?.takeIf { it.has("inserted_count") }?.optInt("inserted_count")
        val skipped = json?.takeIf { it.has("skipped_count") }?.optInt("skipped_count")
        // Every entry mirrors the one HTTP outcome. Example: three payloads and a 200 give [true,
        // true, true], and a 500 gives three false values.
        BulkPostResult(
            results = List(payloads.size) { res.isSuccessful },
            httpCode = res.code,
            bodySnippet = text.take(300),
            insertedCount = inserted,
            skippedCount = skipped,
        )
    }

    /**
     * results has one flag per payload, all equal to the overall HTTP success; the counts are null
     * when the body is not JSON or lacks the key.
     */
    data class BulkPostResult(
        val results: List<Boolean>,
        val httpCode: Int,
        val bodySnippet: String,
        /** Parsed `inserted_count` from the response body when present. */
        val insertedCount: Int? = null,
        /** Parsed `skipped_count` from the response body when present. */
        val skippedCount: Int? = null,
    )

    /** Result of the Hans lookup (`path=hans`). */
    data class HansLookupResult(val registered: Boolean, val hansDigest: String)

    /**
     * bodySnippet holds at most 300 characters of the response body.
     */
    data class ReceiveOrderPostResult(val httpCode: Int, val bodySnippet: String)

    /** Registers this till's journal public key. */
    suspend fun registerJournalKey(registerId: String, publicKeyPem: String): Boolean = withContext(Dispatchers.IO) {
        /**
         * till_id is sent both in the query, through buildUrl, and in the JSON body.
         */
        val url = buildUrl("journal/register-key")
        val body = JSONObject().apply {
            put("till_id", config.tillId)
            put("register_id", registerId)
            put("public_key_pem", publicKeyPem)
        }.toString()
        val req = addAuth(Request.Builder().url(url)).post(body.toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) Log.e(TAG, "registerJournalKey: ${res.code} ${text.take(300)}")
        res.isSuccessful
    }

    data class JournalBulkResult(
        val httpCode: Int,
        val bodySnippet: String,
        val acceptedCount: Int? = null,
        val skippedCount: Int? = null,
    ) {
        /**
         * Uses the same 200..299 range as OkHttp's isSuccessful.
         */
        val isSuccess: Boolean get() = httpCode in 200..299
    }

    /** Posts journal events in one request. */
    suspend fun postJournalBulk(events: List<JSONObject>): JournalBulkResult = withContext(Dispatchers.IO) {
        val url = buildUrl("journal/events-bulk")
        // Events are wrapped as {"events":[...]}, whereas postTransactionsBulk posts a bare array.
        val body = JSONObject().put("events", JSONArray(events)).toString()
        Log.d(TAG, "postJournalBulk: $url")
        val req = addAuth(Request.Builder().url(url)).post(body.toRequestBody("application/json".toMediaType())).build()
        val res = client.newCall(req).execute()
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) Log.e(TAG, "postJournalBulk: ${res.code} ${text.take(300)}")
        val json = try { JSONObject(text) } catch (_: Exception) { null }
        val accepted = json?.takeIf { it.has("accepted_count") }?.optInt("accepted_count")
        val skipped = json?.takeIf { it.has("skipped_count") }?.optInt("skipped_count")
        JournalBulkResult(res.code, text.take(300), accepted, skipped)
    }

    /**
     * Reads an array under data, else under result, else nothing. An object under data also falls
     * through to result, so {"data":{"x":1}} gives an empty list. Non-object entries are skipped,
     * and invalid JSON throws.
     */
    internal fun parseArrayFromResponse(body: String): List<JSONObject> {
        val json = JSONObject(body)
        val arr = json.optJSONArray("data") ?: json.optJSONArray("result") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * Returns data or result when either is an object, else the root. Example: {"data":[...]}
     * returns the root, because data is not an object.
     */
    internal fun parseWrappedResponse(body: String): JSONObject {
        val json = JSONObject(body)
        return json.optJSONObject("data") ?: json.optJSONObject("result") ?: json
    }

    /** Posts a pending command. POST .../syncApi?path=commands. */
    suspend fun postPendingCommand(payload: JSONObject) = withContext(Dispatchers.IO) {
        // use closes the response. A non-2xx status throws through throwOnError; otherwise the
        // call returns Unit and the body is not parsed.
        val url = buildUrl("commands")
        Log.d(TAG, "postPendingCommand: $url")
        val request = addAuth(Request.Builder().url(url))
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { res ->
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) throwOnError(res.code, body, "commands")
        }
    }

    /** List tills (units). GET .../syncApi?path=tills. */
    suspend fun fetchTills(): List<JSONObject> = withContext(Dispatchers.IO) {
        // Unlike the other reads, an HTTP failure gives an empty list instead of throwing.
        val url = buildUrl("tills")
        Log.d(TAG, "fetchTills: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: "{}"
        if (!res.isSuccessful) {
            Log.w(TAG, "fetchTills: HTTP ${res.code}")
            return@withContext emptyList()
        }
        try {
            val json = JSONObject(body)
            val data = json.opt("data")
            // The till list may be data itself, data.tills, data.items or a root-level tills
            // array; any other shape gives an empty list.
            val arr = when (data) {
                is JSONArray -> data
                is JSONObject -> data.optJSONArray("tills") ?: data.optJSONArray("items") ?: JSONArray()
                else -> json.optJSONArray("tills") ?: JSONArray()
            }
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "fetchTills parse error", e)
            emptyList()
        }
    }

    /** Fetch pending commands for this till. GET .../syncApi?path=commands&till_id=. */
    suspend fun fetchPendingCommands(): List<JSONObject> = withContext(Dispatchers.IO) {
        // till_id comes from buildUrl. A parse failure throws a generic "Invalid commands
        // response" instead of returning an empty list.
        val url = buildUrl("commands")
        Log.d(TAG, "fetchPendingCommands: $url")
        val req = addAuth(Request.Builder().url(url)).get().build()
        client.newCall(req).execute().use { res ->
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) throwOnError(res.code, body, "commands")
            try {
                val json = JSONObject(body)
                val arr = json.optJSONArray("data") ?: JSONArray()
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            } catch (e: Exception) {
                Log.e(TAG, "fetchPendingCommands parse error", e)
                throw Exception("Invalid commands response")
            }
        }
    }

    /** POST command result. POST .../syncApi?path=commands/result. */
    suspend fun postCommandResult(payload: JSONObject) = withContext(Dispatchers.IO) {
        // The response is closed by use and only its status is checked, so a non-2xx status throws
        // through throwOnError.
        val url = buildUrl("commands/result")
        Log.d(TAG, "postCommandResult: $url")
        val request = addAuth(Request.Builder().url(url))
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { res ->
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) throwOnError(res.code, body, "commands/result")
        }
    }

    companion object {
        /**
         * Sent as the limit on every products request and also used as the short-page threshold
         * that ends pagination.
         */
        private const val PRODUCTS_PAGE_LIMIT = 500
        /** Safety cap: ~20,000 products at 500/page. */
        private const val MAX_PRODUCTS_PAGES = 40
        /**
         * Log tag shared by every log call in this class.
         */
        private const val TAG = "HazeSyncApiClient"
    }
}
