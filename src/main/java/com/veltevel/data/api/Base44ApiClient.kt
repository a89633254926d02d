/*
 * Fetches entity records from a remote REST endpoint and returns them as JSON objects, doing the
 * work on the IO dispatcher. buildRequest puts the shared headers on every call: the app id, a
 * JSON content type and, when a token is set, a bearer token. fetchEntities builds the URL from
 * the config, runs a blocking OkHttp call and turns either a bare array or a {data: [...]} wrapper
 * into a list. The department and product helpers only fix the entity name, sort and limit.
 */
package com.veltevel.data.api

import com.veltevel.data.network.SharedHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Base44ApiClient(private val config: Base44Config) {

    private val client: OkHttpClient = SharedHttpClient.instance

    private fun buildRequest(url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .addHeader("X-App-Id", config.appId)
            .addHeader("Content-Type", "application/json")
        // Authorization is added only when a token is configured; otherwise only the app id and
        // content type headers are sent.
        if (config.accessToken != null) {
            builder.addHeader("Authorization", "Bearer ${config.accessToken}")
        }
        return builder
    }

    suspend fun fetchEntities(entityName: String, sort: String = "name", limit: Int = 200): List<JSONObject> = withContext(Dispatchers.IO) {
        // For example, fetchProducts yields ".../entities/Product?sort=name&limit=200".
        val url = "${config.entityUrl(entityName)}?sort=${sort}&limit=$limit"
        val request = buildRequest(url).get().build()
        // execute() blocks, which is why the whole body runs inside withContext(Dispatchers.IO).
        val response = client.newCall(request).execute()
        // Any non-2xx status throws with the code and message, so callers must catch it.
        if (!response.isSuccessful) {
            throw Exception("Base44 fetch failed: ${response.code} ${response.message}")
        }
        // A missing body counts as an empty array, so the result is an empty list.
        val body = response.body?.string() ?: "[]"
        val array = try {
            JSONArray(body)
        } catch (e: Exception) {
            // Handle wrapped responses like { data: [...] }
            val wrapped = JSONObject(body)
            // A body that is neither an array nor an object makes JSONObject throw, and that
            // exception reaches the caller.
            wrapped.optJSONArray("data") ?: JSONArray()
        }

        val list = mutableListOf<JSONObject>()
        for (i in 0 until array.length()) {
            // Array elements that are not objects, such as numbers, strings or nulls, are skipped.
            array.optJSONObject(i)?.let { list.add(it) }
        }
        list
    }

    // Convenience helpers for specific entities
    suspend fun fetchDepartments(): List<JSONObject> =
        fetchEntities("Department", sort = "sort_order", limit = 100)

    suspend fun fetchProducts(): List<JSONObject> =
        fetchEntities("Product", sort = "name", limit = 200)
}
