/*
 * Looks up a venue's members by member number, email, phone or name with an authenticated GET run
 * on the IO dispatcher, then parses the response into members. Inputs are trimmed and blank ones
 * are dropped. Name fields are sent only when no other identifier is present. An empty list comes
 * back for a blank venue, for no usable criteria, or for an unsuccessful response.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.membership.Member
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun HazeSyncApiClient.lookupMembers(
  venueId: String,
  memberNumber: String? = null,
  email: String? = null,
  phone: String? = null,
  firstName: String? = null,
  lastName: String? = null,
): List<Member> = withContext(Dispatchers.IO) {
  val v = venueId.trim()
  // A blank venue id returns early, before any request is built.
  if (v.isEmpty()) return@withContext emptyList()

  val memberNumberValue = memberNumber?.trim()?.takeIf { it.isNotEmpty() }
  val emailValue = email?.trim()?.takeIf { it.isNotEmpty() }
  val phoneValue = phone?.trim()?.takeIf { it.isNotEmpty() }
  val firstValue = firstName?.trim()?.takeIf { it.isNotEmpty() }
  val lastValue = lastName?.trim()?.takeIf { it.isNotEmpty() }
  // Example: firstName " Ana " and lastName null give "Ana". If both are blank the result is null.
  val fullNameValue =
    listOfNotNull(firstValue, lastValue).joinToString(" ").trim().takeIf { it.isNotEmpty() }

  // With nothing to match on, no request is made at all.
  if (
    memberNumberValue == null &&
      emailValue == null &&
      phoneValue == null &&
      fullNameValue == null
  ) {
    return@withContext emptyList()
  }

  val q = mutableMapOf("venue_id" to v)
  memberNumberValue?.let { q.put("member_number", it) }
  emailValue?.let { q.put("email", it) }
  phoneValue?.let { q.put("phone", it) }

  // Names act only as a fallback. For example, an email plus a first name sends just venue_id and
  // email.
  val canSendFallbackName = memberNumberValue == null && emailValue == null && phoneValue == null
  if (canSendFallbackName) {
    firstValue?.let { q.put("first_name", it) }
    lastValue?.let { q.put("last_name", it) }
    fullNameValue?.let { q.put("name", it) }
  }
  val url = buildUrl("members", q)
  Log.d("HazeSyncApiClient", "lookupMembers: $url")

  val req = addAuth(Request.Builder().url(url)).get().build()
  val resp = client.newCall(req).execute()
  // The body is read before the status check so that failures can log it.
  val text = resp.body?.string().orEmpty()
  if (!resp.isSuccessful) {
    Log.w("HazeSyncApiClient", "lookupMembers: ${resp.code} $text")
    return@withContext emptyList()
  }
  parseMembers(text)
}
