/*
 * Turns one staff JSON object into a StaffUser for PIN login. Entries without a PIN are rejected,
 * and a missing id, name or role is filled with a fallback.
 */
package com.veltevel.data.api

import org.json.JSONObject

data class StaffUser(
    val id: String,
    val fullName: String,
    val email: String,
    val role: String,
    val venueId: String?,
    val posPin: String
) {
    companion object {
        fun fromJson(o: JSONObject, index: Int = 0): StaffUser? {
            // A missing or blank pos_pin returns null, so callers can skip the entry.
            val pin = o.optString("pos_pin", "").trim()
            if (pin.isEmpty()) return null

            // full_name is used unless it is blank, then name.
            val fullName = o.optString("full_name", "")
                .ifBlank { o.optString("name", "") }
                .trim()
            val role = o.optString("role", "").trim().ifBlank { "staff" }
            // index is part of the synthetic id's input, so otherwise identical entries hash
            // different strings.
            val id = parseId(o) ?: syntheticId(fullName, pin, role, index)

            return StaffUser(
                id = id,
                fullName = fullName.ifBlank { id },
                email = o.optString("email", "").trim(),
                role = role,
                venueId = o.optString("venue_id", "").trim().ifBlank { null },
                posPin = pin
            )
        }

        private fun parseId(json: JSONObject): String? {
            // Keys are tried in the order id, user_id, _id, userId, and the first usable value
            // wins.
            parseIdValue(json, "id")?.let { return it }
            listOf("user_id", "_id", "userId").forEach { key ->
                parseIdValue(json, key)?.let { return it }
            }
            return null
        }

        private fun parseIdValue(json: JSONObject, key: String): String? {
            if (!json.has(key) || json.isNull(key)) return null
            // Numbers are truncated to a Long, e.g. 42.0 becomes "42"; empty strings count as
            // absent.
            return when (val value = json.get(key)) {
                is String -> value.trim().ifEmpty { null }
                is Number -> value.toLong().toString()
                else -> json.optString(key, "").trim().ifEmpty { null }
            }
        }

        // Fallback id built from the user's fields when the JSON carries none.
        private fun syntheticId(fullName: String, pin: String, role: String, index: Int): String =
            "staff-${listOf(fullName.lowercase(), pin, role.lowercase(), index.toString()).joinToString("|").hashCode()}"
    }
}
