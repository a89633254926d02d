/*
 * Turns a cached member JSON row into a Member, matches members against first and last name search
 * terms, and normalizes phone numbers for lookup. fromJson reads each field under its snake_case
 * key and falls back to the camelCase key when that value is blank. Blank optional strings become
 * null. A row without an id yields no Member at all. Name matching lowercases both the member's
 * name variants and the queries, and each query is checked on its own.
 */
package com.veltevel.data.membership

import com.veltevel.data.sync.ProductLocationResolver
import org.json.JSONObject
import java.util.Locale

/**
 * POS-cached member record. Partial payloads (e.g. rows without [phone]) must not fail
 * deserialization — missing optional fields become null.
 */
data class Member(
    val id: String,
    val fullName: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val phone: String?,
    val memberNumber: String?,
    val membershipPlanId: String?,
    val planName: String?,
    val status: String,
    val expiryDate: String?,
    val trialEndDate: String?,
    val photoUrl: String?,
    val discountPercentage: Double?,
    val priceLevel: String?,
    val priceLevelId: String?
) {
    /** Each non-blank query must appear as a substring of the full, first, last or combined name (case-insensitive). */
    fun matchesNameQuery(firstNameQuery: String?, lastNameQuery: String?): Boolean {
        // With no usable query every member matches, so an empty search lists everyone.
        if (firstNameQuery.isNullOrBlank() && lastNameQuery.isNullOrBlank()) return true
        // Besides each name field, the haystack holds "first last" joined: firstName "Ana" and
        // lastName "Ruiz" add "ana ruiz", so the query "a r" matches although neither part
        // contains it.
        val haystack =
            listOfNotNull(fullName, firstName, lastName, listOfNotNull(firstName, lastName).joinToString(" ").takeIf { it.isNotBlank() })
                .map { it.lowercase() }
        fun containsNeedle(q: String): Boolean {
            val needle = q.trim().lowercase()
            if (needle.isEmpty()) return true
            return haystack.any { it.contains(needle) }
        }
        // Both queries must match (AND), but each may hit any haystack entry, so a first-name
        // query that only matches the last name still passes.
        if (!firstNameQuery.isNullOrBlank() && !containsNeedle(firstNameQuery)) return false
        if (!lastNameQuery.isNullOrBlank() && !containsNeedle(lastNameQuery)) return false
        return true
    }

    companion object {
        fun normalizePhoneForLookup(raw: String?): String? {
            // Null, empty or whitespace-only input returns null.
            val t = raw?.trim().orEmpty()
            if (t.isEmpty()) return null
            // Only whitespace, parentheses, dots and hyphens are removed; "+" and digits stay, so
            // " (555) 123-4567 " becomes "5551234567" while "12-34" becomes "1234" and is rejected
            // below for being shorter than 7 characters.
            val compact = t.replace(Regex("[\\s().-]"), "")
            return compact.takeIf { it.length >= 7 }
        }

        fun fromJson(obj: JSONObject): Member? {
            // A blank or missing id returns null, so callers must skip that row.
            val id = obj.optString("id", "").trim().takeIf { it.isNotEmpty() } ?: return null
            // A JSON null gives null, and a missing key makes optDouble return NaN, which is
            // dropped; zero or negative values are dropped too, so 0 becomes null while 12.5 is
            // kept.
            val discount =
                if (obj.isNull("discount_percentage")) null
                else obj.optDouble("discount_percentage").takeIf { !it.isNaN() && it > 0.0 }
            val pl1 = obj.optString("price_level", "").ifBlank { obj.optString("priceLevel", "") }.trim().takeIf { it.isNotEmpty() }
            val plIdRaw =
                obj.optString("price_level_id", "").ifBlank { obj.optString("priceLevelId", "") }.trim().takeIf { it.isNotEmpty() }
            // The price level id is kept only when ProductLocationResolver.isValidPriceLevelId
            // accepts it, but priceLevel is kept regardless.
            val plId = plIdRaw?.takeIf { ProductLocationResolver.isValidPriceLevelId(it) }
            val firstName =
                obj.optString("first_name", "").ifBlank { obj.optString("firstName", "") }.trim().takeIf { it.isNotEmpty() }
            val lastName =
                obj.optString("last_name", "").ifBlank { obj.optString("lastName", "") }.trim().takeIf { it.isNotEmpty() }
            // status is never null: it is lowercased with Locale.ROOT and may be an empty string.
            return Member(
                id = id,
                fullName = obj.optString("full_name", "").ifBlank { obj.optString("fullName", "") }.ifBlank {
                    // fullName falls back from full_name to fullName, then to "first last", then
                    // to the literal "Member", so it is never blank; unlike the other fields it is
                    // not trimmed.
                    listOfNotNull(firstName, lastName).joinToString(" ")
                }.ifBlank { "Member" },
                firstName = firstName,
                lastName = lastName,
                email = obj.optString("email", "").trim().takeIf { it.isNotEmpty() },
                phone = obj.optString("phone", "").trim().takeIf { it.isNotEmpty() },
                memberNumber = obj.optString("member_number", "").trim().takeIf { it.isNotEmpty() },
                membershipPlanId =
                    obj.optString("membership_plan_id", "").ifBlank { obj.optString("membershipPlanId", "") }.trim().takeIf { it.isNotEmpty() },
                planName = obj.optString("plan_name", "").trim().takeIf { it.isNotEmpty() },
                status = obj.optString("status", "").trim().lowercase(Locale.ROOT),
                expiryDate = obj.optString("expiry_date", "").trim().takeIf { it.isNotEmpty() },
                trialEndDate = obj.optString("trial_end_date", "").trim().takeIf { it.isNotEmpty() },
                photoUrl = obj.optString("photo_url", "").ifBlank { obj.optString("photoUrl", "") }.trim().takeIf { it.isNotEmpty() },
                discountPercentage = discount,
                priceLevel = pl1,
                priceLevelId = plId
            )
        }
    }
}
