/*
 * Fetches the membership plans for one venue with an authorized GET request on the IO dispatcher.
 * Parsing of the body is left to `parseMembershipPlans`.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.membership.MembershipPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

@Throws(Exception::class)
suspend fun HazeSyncApiClient.fetchMembershipPlans(venueId: String): List<MembershipPlan> = withContext(Dispatchers.IO) {
    val vid = venueId.trim()
    // A blank or whitespace-only venue returns an empty list without any network call.
    if (vid.isEmpty()) return@withContext emptyList()
    val url = buildUrl("membership-plans", mapOf("venue_id" to vid))
    Log.d("HazeSyncApiClient", "fetchMembershipPlans: $url")
    val req = Request.Builder().url(url).addAuth().get().build()
    val resp = client.newCall(req).execute()
    val body = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        Log.e("HazeSyncApiClient", "fetchMembershipPlans: ${resp.code} $body")
        // A non-success response hands the status, the body and the endpoint label to
        // `throwOnError`.
        throwOnError(resp.code, body, "membership-plans")
    }
    parseMembershipPlans(body)
}
