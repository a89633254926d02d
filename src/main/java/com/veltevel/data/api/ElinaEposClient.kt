/*
 * Verifies room reservations against a remote HTTP service and posts charge tickets to them. Each
 * request is a JSON POST sent on the IO dispatcher through one shared OkHttpClient, with the
 * password as a bearer token and the username in its own header. `verifyRoom` turns every failure
 * into a failed `VerifyRoomResult`, while `chargeRoom` lets network and parse exceptions reach its
 * caller. Response parsing accepts both camelCase and PascalCase keys, trying camelCase first.
 */
package com.veltevel.data.api

import android.content.Context

import com.veltevel.data.log.ComponentLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class ElinaEposClient(
    private val context: Context,
    private val baseUrl: String,
    private val username: String,
    private val password: String
) {
    /**
     * One client is reused by both calls, so they share its connection pool.
     */
    private val client: OkHttpClient = OkHttpClient()

    private fun buildUrl(path: String): String {
        val base = baseUrl.trimEnd('/')
        val apiBase = if (base.endsWith("/epos")) base else "$base/epos"
        return "$apiBase/$path"
    }

    /**
     * Returns the builder it was given, so callers can keep chaining on it.
     */
    private fun addElinaAuth(builder: Request.Builder): Request.Builder {
        return builder
            .addHeader("Authorization", "Bearer $password")
            .addHeader("X-Auth-Username", username)
    }

    /**
     * Content-Type is added as an explicit header as well as being carried by the body's media
     * type.
     */
    private fun buildRequest(body: JSONObject, path: String): Request {
        val b = Request.Builder()
        b.url(buildUrl(path))
        addElinaAuth(b)
        b.post(body.toString().toRequestBody("application/json".toMediaType()))
        b.addHeader("Content-Type", "application/json")
        return b.build()
    }

    /**
     * `success` is the server's own flag, and `errorMessage` is null when the server sent no error
     * text.
     */
    data class VerifyRoomResult(
        val success: Boolean,
        val reservations: List<Reservation>,
        val errorMessage: String?
    )

    data class Reservation(
        val roomNumber: String,
        val reservationNumber: String,
        val isChargeAllowed: Boolean,
        val creditLimit: Double,
        val guests: List<Guest>
    )

    data class Guest(
        val lastName: String,
        val firstName: String,
        val title: String
    )

    /**
     * Sends the verify type and value, retries once under a lowercase path on 404, then builds the
     * result from the response.
     */
    suspend fun verifyRoom(verifyType: String, verifyValue: String): VerifyRoomResult = withContext(Dispatchers.IO) {
        ComponentLogger.log(context, ComponentLogger.Component.Elina, "verifyRoom: type=$verifyType value=$verifyValue")
        try {
            val jsonBody = JSONObject().apply {
                put("VerifyType", verifyType)
                put("VerifyValue", verifyValue)
            }
            var request = buildRequest(jsonBody, "VerifyRoom")
            var response = client.newCall(request).execute()
            // Retry with the lowercase endpoint name if the first one is not found
            if (response.code == 404) {
                request = buildRequest(jsonBody, "verifyroom")
                response = client.newCall(request).execute()
            }
            // The body can be read only once, so it is kept as a string for both the error path
            // and the success path.
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val errorMsg = try {
                    val json = JSONObject(bodyStr)
                    // Prefers "errorMessage", then "error", then "message"; a body that is not
                    // JSON yields "" and falls through to the status text.
                    json.optString("errorMessage", json.optString("error", json.optString("message", "")))
                } catch (_: Exception) { "" }
                // For code 500 with body "Server\nDown", this yields "HTTP 500: Server Down",
                // keeping at most 150 characters of the body.
                val statusMsg = "HTTP ${response.code}: ${bodyStr.take(150).replace("\n"," ").trim()}"
                val fullError = if (errorMsg.isNotBlank()) errorMsg else statusMsg
                ComponentLogger.log(context, ComponentLogger.Component.Elina, "verifyRoom failed: $fullError")
                return@withContext VerifyRoomResult(false, emptyList(), fullError)
            }

            val json = try {
                // An empty body becomes "{}", giving success=false and no reservations instead of
                // a parse error.
                JSONObject(bodyStr.ifEmpty { "{}" })
            } catch (e: Exception) {
                return@withContext VerifyRoomResult(false, emptyList(), "Invalid response: ${bodyStr.take(100)}")
            }
            val success = json.optBoolean("success", false)

            val reservations = parseReservations(json)
            ComponentLogger.log(context, ComponentLogger.Component.Elina, "verifyRoom: success=$success reservations=${reservations.size}")
            // Unlike the failure path, "message" is not consulted here, and "errorMessage" wins
            // over "error".
            val apiErrorMessage = json.optString("errorMessage", json.optString("error", ""))
            val errText = if (apiErrorMessage.isNotEmpty()) apiErrorMessage else null
            return@withContext VerifyRoomResult(success, reservations, errText)
        } catch (e: Exception) {
            ComponentLogger.log(context, ComponentLogger.Component.Elina, "verifyRoom exception", e)
            return@withContext VerifyRoomResult(false, emptyList(), e.message ?: "Verification failed")
        }
    }

    private fun parseReservations(json: JSONObject): List<Reservation> {
        val result = mutableListOf<Reservation>()
        // An absent array under either spelling yields an empty list.
        val arr = json.optJSONArray("reservations") ?: json.optJSONArray("Reservations") ?: return result
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val obj = arr.optJSONObject(i) ?: continue
            val guests = mutableListOf<Guest>()
            val guestsArr = obj.optJSONArray("guests") ?: obj.optJSONArray("Guests")
            if (guestsArr != null) {
                for (j in 0 until guestsArr.length()) {
                    val g = guestsArr.optJSONObject(j) ?: continue
                    guests.add(Guest(
                        lastName = g.optString("lastName", g.optString("LastName", "")),
                        firstName = g.optString("firstName", g.optString("FirstName", "")),
                        title = g.optString("title", g.optString("Title", ""))
                    ))
                }
            }
            result.add(Reservation(
                roomNumber = obj.optString("roomNumber", obj.optString("RoomNumber", "")),
                reservationNumber = obj.optString("reservationNumber", obj.optString("ReservationNumber", "")),
                isChargeAllowed = obj.optBoolean("isChargeAllowed", obj.optBoolean("IsChargeAllowed", false)),
                creditLimit = obj.optDouble("creditLimit", obj.optDouble("CreditLimit", 0.0)),
                guests = guests
            ))
        }
        return result
    }

    data class ChargeRoomResult(val success: Boolean, val reservationNumber: String, val ticketNumber: String, val errorMessage: String?)

    /**
     * Amounts and VAT are whole cents; the revenue fields default to fixed strings unless the
     * caller overrides them.
     */
    data class TicketDetail(
        val description: String,
        val amountCents: Int,
        val quantity: Int,
        val vatPercentage: Double,
        val vatChargedCents: Int,
        val revenueGroup: String = "1",
        val revenueCenter: String = "2",
        val plu: String = ""
    )

    /**
     * Unlike `verifyRoom`, this has no try/catch, no 404 retry and no HTTP status check, so
     * callers must handle exceptions themselves.
     */
    suspend fun chargeRoom(
        reservationNumber: String,
        ticketNumber: String,
        ticketDetails: List<TicketDetail>,
        posDate: String,
        tableNumber: String = "",
        covers: Int = 1,
        waiter: String = ""
    ): ChargeRoomResult = withContext(Dispatchers.IO) {
        ComponentLogger.log(context, ComponentLogger.Component.Elina, "chargeRoom: reservation=$reservationNumber ticket=$ticketNumber details=${ticketDetails.size}")
        val detailsArr = JSONArray()
        for (d in ticketDetails) {
            detailsArr.put(JSONObject().apply {
                put("Description", d.description)
                put("Amount", d.amountCents)
                put("Quantity", d.quantity)
                put("VATPercentage", d.vatPercentage)
                put("VATCharged", d.vatChargedCents)
                put("RevenueGroup", d.revenueGroup)
                put("RevenueCenter", d.revenueCenter)
                // Every detail line sends an empty revenue period.
                put("RevenuePeriod", "")
                put("PLU", d.plu)
            })
        }
        val jsonBody = JSONObject().apply {
            put("ReservationNumber", reservationNumber)
            // Batch, ChargeType and the top-level RevenueCenter are always sent empty, and IsVoid
            // is always false.
            put("Batch", "")
            put("TicketNumber", ticketNumber)
            put("ChargeType", "")
            put("RevenueCenter", "")
            put("PosDate", posDate)
            put("TableNumber", tableNumber)
            put("Covers", covers)
            put("Waiter", waiter)
            put("IsVoid", false)
            put("VoidReason", "")
            put("TicketDetails", detailsArr)
        }
        val url = buildUrl("chargeroomrequest")
        val b = Request.Builder()
            .url(url)
        /**
         * `addElinaAuth` returns `b` itself, so the chained `post` sets the method and body on the
         * same builder.
         */
        addElinaAuth(b)
            .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
        b.addHeader("Content-Type", "application/json")
        val request = b.build()
        val response = client.newCall(request).execute()
        /**
         * A missing body falls back to "{}", but a non-JSON error body makes `JSONObject` throw
         * out of this method.
         */
        val bodyStr = response.body?.string() ?: "{}"
        val json = JSONObject(bodyStr)
        val success = json.optBoolean("success", false)
        /**
         * Here "error" takes precedence over "errorMessage", the reverse of `verifyRoom`.
         */
        val error = json.optString("error", json.optString("errorMessage", "")).takeIf { it.isNotEmpty() }
        ComponentLogger.log(context, ComponentLogger.Component.Elina, "chargeRoom: success=$success reservation=$reservationNumber ticket=$ticketNumber${if (error != null) " error=$error" else ""}")
        return@withContext ChargeRoomResult(
            success = success,
            reservationNumber = json.optString("reservationNumber", reservationNumber),
            ticketNumber = json.optString("ticketNumber", ticketNumber),
            errorMessage = error
        )
    }
}
