/*
 * Builds the public receipt landing URL for a sale, either from explicit values or from the till's
 * stored settings.
 */
package com.veltevel.postsale

import android.content.Context

import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore

import java.net.URLEncoder

object PostSaleReceiptUrl {

    fun buildLandingUrl(
        syncBaseUrl: String,
        clientTxnId: String,
        tillId: String,
        venueId: String?,
    ): String {
        val origin = SyncTokenStore.publicOriginFromSyncBase(syncBaseUrl)
        val query = buildString {
            append("till_id=").append(URLEncoder.encode(tillId, "UTF-8"))
            // venue_id is dropped when null or blank, but till_id is always sent, even when empty.
            if (!venueId.isNullOrBlank()) {
                append("&venue_id=").append(URLEncoder.encode(venueId, "UTF-8"))
            }
        }
        // URLEncoder turns a space into '+', so txn "a b" gives path segment "a+b".
        val encodedTxn = URLEncoder.encode(clientTxnId, "UTF-8")
        // Trimming the trailing slash avoids "//receipt" when the origin ends with one.
        return "${origin.trimEnd('/')}/receipt/$encodedTxn?$query"
    }

    fun buildFromContext(context: Context, clientTxnId: String): String {
        // Falls back to a fixed base when no sync base URL is stored.
        val syncBase = SyncTokenStore(context).baseUrl ?: "https://receipts.example"
        val tillId = TillIdStore(context).tillId.orEmpty()
        return buildLandingUrl(
            syncBaseUrl = syncBase,
            clientTxnId = clientTxnId,
            tillId = tillId,
            venueId = TillConfigStore(context).venueId,
        )
    }
}
