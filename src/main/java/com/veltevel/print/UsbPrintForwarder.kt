/*
 * Sends raw ESC/POS bytes to the till that owns a USB printer and reports the outcome as a success
 * flag paired with an error message. forward looks up the owner in the venue tills cache and wraps
 * the bytes, as base64, in a JSON print body. It first tries a direct HTTP POST to the owner's
 * local API (postLan). If that fails and the owner has its tunnel enabled, it queues the same
 * request as a pending sync command (postSyncCommand). Both paths make blocking network calls on
 * the calling thread.
 */
package com.veltevel.print

import android.content.Context
import android.util.Base64
import android.util.Log
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.prefs.VenueTillsCacheStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Forwards USB ESC/POS bytes to the owner till of a USB printer, over LAN or the sync relay.
 */
object UsbPrintForwarder {

    private const val TAG = "UsbPrintForwarder"
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun forward(
        context: Context,
        ownerTillId: String,
        printerId: String?,
        connectionAddress: String?,
        bytes: ByteArray,
    ): Pair<Boolean, String?> {
        // Uses the application context so the stores created below hold no reference to the
        // caller's context.
        val app = context.applicationContext
        val cache = VenueTillsCacheStore(app)
        val owner = cache.getTill(ownerTillId)
        // NO_WRAP keeps the base64 text on one line, with no line breaks inside the JSON string.
        val dataB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Blank printer id and connection address are left out of the body, and the source till id
        // is added only when one is stored.
        fun printBodyJson(): JSONObject = JSONObject().apply {
            if (!printerId.isNullOrBlank()) put("printer_id", printerId)
            if (!connectionAddress.isNullOrBlank()) put("connection_address", connectionAddress)
            put("data_base64", dataB64)
            TillIdStore(app).tillId?.let { put("source_till_id", it) }
            put("forwarded", true)
        }

        // A till missing from the cache fails at once, before any network attempt.
        if (owner == null) {
            val err = "Cannot reach till $ownerTillId for printer ${printerId.orEmpty()} (till not in cache)"
            ComponentLogger.log(app, ComponentLogger.Component.KitchenPrint, "usb_forward: $err")
            return false to err
        }

        val body = printBodyJson()

        // Only an explicit false skips LAN; a null flag still tries the LAN post.
        val (lanOk, lanErr) = if (owner.sharePrintersEnabled == false) {
            ComponentLogger.log(app, ComponentLogger.Component.KitchenPrint, "usb_forward: skip LAN till=$ownerTillId share_printers_enabled=false")
            false to "Owner till $ownerTillId has share_printers_enabled=false"
        } else {
            postLan(app, owner, body)
        }
        if (lanOk) return true to null
        // Relay is tried only when the tunnel is enabled; its error wins, and the LAN error is
        // returned only when the relay gives none.
        if (owner.tunnelEnabled) {
            val (relayOk, relayErr) = postSyncCommand(app, ownerTillId, body, owner)
            if (relayOk) return true to null
            return false to (relayErr ?: lanErr)
        }
        val fallbackErr = lanErr ?: "Cannot reach till $ownerTillId for USB printer ${printerId.orEmpty()}"
        ComponentLogger.log(app, ComponentLogger.Component.KitchenPrint, "usb_forward: $fallbackErr")
        return false to fallbackErr
    }

    private fun postLan(
        context: Context,
        owner: VenueTillsCacheStore.CachedTill,
        body: JSONObject,
    ): Pair<Boolean, String?> {
        // With neither an endpoint nor an IP, no request is sent.
        val url = lanPrintUrl(owner) ?: return false to "Owner till ${owner.id} has no LAN IP"
        return try {
            // Builds a copy of the shared client with longer timeouts, so the shared instance
            // keeps its own settings.
            val http = SharedHttpClient.instance.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMedia))
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Flint-Target-Till-Id", owner.id)
            TillIdStore(context).tillId?.let { src ->
                request.addHeader("X-Flint-Source-Till-Id", src)
            }
            // The key is sent both as a Bearer token and in the X-Flint-Api-Key header.
            owner.localApiKey?.let {
                request.addHeader("Authorization", "Bearer $it")
                request.addHeader("X-Flint-Api-Key", it)
            }
            http.newCall(request.build()).execute().use { resp ->
                val ok = resp.code in 200..299
                // Any non-2xx code is a failure, and the response body is cut to 180 characters
                // for the message.
                val err = if (ok) null else "HTTP ${resp.code} ${resp.body?.string()?.take(180).orEmpty()}"
                ComponentLogger.log(context, ComponentLogger.Component.KitchenPrint, "usb_forward LAN url=$url http=${resp.code} ok=$ok")
                ok to err
            }
        } catch (e: Exception) {
            Log.w(TAG, "LAN forward failed", e)
            // Exceptions such as timeouts or refused connections become a false result instead of
            // propagating.
            false to (e.message ?: "LAN forward failed")
        }
    }

    private fun lanPrintUrl(owner: VenueTillsCacheStore.CachedTill): String? {
        val endpoint = owner.localApiEndpoint?.trim()?.takeIf { it.isNotBlank() }
        if (endpoint != null) {
            val base = endpoint.trimEnd('/')
            return if (base.endsWith("/api/v1")) "$base/print" else "$base/api/v1/print"
        }
        val ip = owner.ipAddress?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val host = ip.removePrefix("http://").removePrefix("https://").substringBefore('/')
        return "http://$host:${owner.localApiPort}/api/v1/print"
    }

    private fun postSyncCommand(
        context: Context,
        ownerTillId: String,
        printBody: JSONObject,
        owner: VenueTillsCacheStore.CachedTill,
    ): Pair<Boolean, String?> {
        return try {
            val tokenStore = SyncTokenStore(context)
            // A till id and a sync token must both be stored before a relay command can be built.
            val till = TillIdStore(context).tillId ?: return false to "No till id"
            val token = tokenStore.token ?: return false to "No sync token"
            val base = tokenStore.baseUrl ?: "https://pos-sync.example"
            val api = HazeSyncApiClient(
                HazeSyncConfig(base, token, till),
                context,
            )
            val command = JSONObject().apply {
                put("till_id", ownerTillId)
                put("method", "POST")
                put("path", "/api/v1/print")
                put("body", printBody)
                put(
                    "headers",
                    JSONObject().apply {
                        owner.localApiKey?.let { put("Authorization", "Bearer $it") }
                        put("X-Flint-Target-Till-Id", ownerTillId)
                    },
                )
            }
            // Blocks until the command is posted; success means the relay accepted the queued
            // command, not that the owner till has printed.
            runBlocking {
                api.postPendingCommand(command)
            }
            ComponentLogger.log(context, ComponentLogger.Component.KitchenPrint, "usb_forward relay queued till=$ownerTillId printer=${printBody.optString("printer_id")}")
            true to null
        } catch (e: Exception) {
            Log.w(TAG, "relay forward failed", e)
            ComponentLogger.log(context, ComponentLogger.Component.KitchenPrint, "usb_forward relay failed till=$ownerTillId error=${e.message}")
            false to (e.message ?: "Relay forward failed")
        }
    }
}
