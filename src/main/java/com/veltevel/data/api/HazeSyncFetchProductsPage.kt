/*
 * Requests one page of products, optionally scoped by venue and location, and returns its JSON
 * objects together with the server's total count when one can be resolved. HTTP failures go to
 * `throwOnError` before parsing. Inside the parse block, every thrown exception ends up with a
 * "products:" message prefix. Empty results are logged with the root's key names to help diagnose
 * an unexpected response shape.
 */
package com.veltevel.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

@Throws(Exception::class)
internal suspend fun HazeSyncApiClient.fetchProductsPage(
    venueId: String?,
    locationId: String?,
    limit: Int,
    page: Int,
): HazeSyncApiClient.ProductsFetchPage = withContext(Dispatchers.IO) {
    val params = mutableMapOf<String, String>()
    if (!venueId.isNullOrBlank()) params["venue_id"] = venueId
    if (!locationId.isNullOrBlank()) params["location_id"] = locationId
    params["limit"] = limit.toString()
    // Page 1 sends no `page` parameter, so the first page depends on the server's default.
    if (page > 1) {
        params["page"] = page.toString()
    }
    // Cache-buster query parameter.
    params["_"] = System.currentTimeMillis().toString()
    val url = buildUrl("products", params)
    Log.d("HazeSyncApiClient", "fetchProducts: $url")
    val req = Request.Builder()
        .url(url).addAuth()
        .addHeader("Cache-Control", "no-cache, no-store")
        .get()
        .build()
    val resp = client.newCall(req).execute()
    val body = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        Log.e("HazeSyncApiClient", "fetchProducts response: ${resp.code} $body")
        throwOnError(resp.code, body, "products")
    }
    try {
        val root = JSONObject(body)
        if (!root.optBoolean("success", true)) {
            // The message falls back from `error` to `message` to "request failed".
            val msg = root.optString("error").ifBlank {
                root.optString("message").ifBlank { "request failed" }
            }
            Log.e(
                "HazeSyncApiClient",
                "fetchProducts: success=false keys=${jsonObjectKeyNames(root)} error=$msg",
            )
            // The "products:" prefix lets the catch below recognise this exception and rethrow it
            // unchanged.
            throw Exception("products: $msg")
        }
        val arr = extractProductsArray(root)
        // This can be null; the array's length is passed so the resolver can use it.
        val serverTotal = resolveProductsServerTotal(root, arr.length())
        if (serverTotal != null) {
            Log.d(
                "HazeSyncApiClient",
                "fetchProducts: page=$page api count=$serverTotal pageSize=${arr.length()}",
            )
        }
        // A null total counts as 0 here. An empty array paired with a positive count gets its own
        // warning; otherwise an empty array with a non-empty root gets the general one.
        if (arr.length() == 0 && (serverTotal ?: 0) > 0) {
            val keys = jsonObjectKeyNames(root)
            Log.w("HazeSyncApiClient", "fetchProducts: count=$serverTotal but empty array; keys=$keys")
        } else if (arr.length() == 0 && root.length() > 0) {
            Log.w(
                "HazeSyncApiClient",
                "fetchProducts: empty product list; keys=${jsonObjectKeyNames(root)}",
            )
        }
        HazeSyncApiClient.ProductsFetchPage(
            items = buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    add(obj)
                }
            },
            serverTotal = serverTotal,
        )
    } catch (e: Exception) {
        // Exceptions already prefixed with "products:" pass through. Any other exception, such as
        // a JSON parse error, is rethrown as "products: failed to parse response (…)" and its
        // original cause is not attached.
        if (e.message?.startsWith("products:") == true) throw e
        Log.e("HazeSyncApiClient", "fetchProducts parse error", e)
        throw Exception("products: failed to parse response (${e.message})")
    }
}
