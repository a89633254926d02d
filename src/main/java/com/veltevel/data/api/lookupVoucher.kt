/*
 * Fetches one voucher for a venue by number or QR content through an authenticated GET on the IO
 * dispatcher. It returns null for blank input, an unsuccessful response, or a body that yields no
 * voucher.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.vouchers.Voucher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun HazeSyncApiClient.lookupVoucher(
  venueId: String,
  number: String? = null,
  qr: String? = null,
): Voucher? = withContext(Dispatchers.IO) {
  val v = venueId.trim()
  if (v.isEmpty()) return@withContext null

  val numberValue = number?.trim()?.takeIf { it.isNotEmpty() }
  val qrValue = qr?.trim()?.takeIf { it.isNotEmpty() }
  // At least one identifier is needed. When both are given, both go into the query.
  if (numberValue == null && qrValue == null) return@withContext null

  val q = mutableMapOf("venue_id" to v)
  numberValue?.let { q.put("number", it) }
  qrValue?.let { q.put("qr", it) }
  val url = buildUrl("vouchers", q)
  Log.d("HazeSyncApiClient", "lookupVoucher: $url")

  val req = addAuth(Request.Builder().url(url)).get().build()
  val resp = client.newCall(req).execute()
  val text = resp.body?.string().orEmpty()
  if (!resp.isSuccessful) {
    Log.w("HazeSyncApiClient", "lookupVoucher: ${resp.code} $text")
    return@withContext null
  }
  // Only the first parsed voucher is returned, and any others are ignored.
  parseVouchers(text).firstOrNull()
}
