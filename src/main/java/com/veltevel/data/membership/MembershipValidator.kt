/*
 * Checks a Member in order: status, then trial end, then expiry, and returns the first failure as
 * Invalid. Only "active" and "trialing" pass the status check. A date that is missing or cannot be
 * parsed sets no limit.
 */
package com.veltevel.data.membership

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Checks a member's status and trial/expiry dates.
 */
object MembershipValidator {
    fun validate(member: Member, now: Instant = Instant.now()): Result {
        when (member.status) {
            "active", "trialing" -> Unit
            else -> return Result.Invalid("Member status is ${member.status}")
        }
        if (member.status == "trialing") {
            val trialEnd = parseInstant(member.trialEndDate)
            // isAfter is strict, so a member whose trial ends exactly at now still passes.
            if (trialEnd != null && now.isAfter(trialEnd)) {
                return Result.Invalid("Trial membership expired")
            }
        }
        // Expiry applies to trialing members too, after their trial-end check.
        val expiry = parseInstant(member.expiryDate)
        if (expiry != null && now.isAfter(expiry)) {
            return Result.Invalid("Membership expired")
        }
        return Result.Valid(member)
    }

    // Accepts a full ISO instant, or falls back to the leading yyyy-MM-dd date at UTC midnight.
    private fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return try {
            Instant.parse(raw)
        } catch (e: Throwable) {
            try {
                // Text such as a date-time without an offset fails Instant.parse, but its first
                // ten characters may still parse as a date. A date-only expiry then ends at the
                // start of that day in UTC.
                LocalDate.parse(raw.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant()
            } catch (e: Throwable) {
                null
            }
        }
    }

    sealed class Result {
        data class Valid(val member: Member) : Result()
        data class Invalid(val message: String) : Result()
    }
}
