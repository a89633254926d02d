/*
 * Decides whether a voucher may be redeemed by running checks in order: status, remaining value,
 * expiry, location and, optionally, member. It returns Invalid with a message at the first
 * failure, otherwise Valid wrapping the voucher. A `now` argument lets expiry be judged at a
 * chosen instant.
 */
package com.veltevel.data.vouchers

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Checks whether a voucher can be redeemed here and now. */
object VoucherValidator {

    sealed class Result {
        data class Valid(val voucher: Voucher) : Result()
        data class Invalid(val message: String) : Result()
    }

    fun validate(
        voucher: Voucher,
        currentLocationId: String?,
        attachedMemberId: String?,
        requireMemberMatch: Boolean = false,
        now: Instant = Instant.now(),
    ): Result {
        // Only these three exact status strings pass, so a status that differs only in case fails.
        if (voucher.status !in listOf("active", "issued", "partially_redeemed")) {
            return Result.Invalid("Voucher status is ${voucher.status}")
        }
        if (voucher.remainingValue <= 0.0) {
            return Result.Invalid("Voucher has no remaining value")
        }
        // A missing or unparseable expiry does not block redemption.
        parseInstant(voucher.expiresAt)?.let { exp ->
            if (now.isAfter(exp)) return Result.Invalid("Voucher expired")
        }
        // Location is compared, ignoring case, only when both sides are non-blank; a blank voucher
        // or current location lets the voucher pass.
        if (!voucher.redeemableAnyLocation) {
            val vLoc = voucher.locationId?.trim().orEmpty()
            val cur = currentLocationId?.trim().orEmpty()
            if (vLoc.isNotEmpty() && cur.isNotEmpty() && !vLoc.equals(cur, ignoreCase = true)) {
                return Result.Invalid("Voucher is not valid at this location")
            }
        }
        // Runs only when requested and when the voucher names a member; then a missing or
        // different attached member fails.
        if (requireMemberMatch) {
            val vMember = voucher.memberId?.trim().orEmpty()
            if (vMember.isNotEmpty()) {
                val attached = attachedMemberId?.trim().orEmpty()
                if (attached.isEmpty() || !attached.equals(vMember, ignoreCase = true)) {
                    return Result.Invalid("Voucher belongs to a different member")
                }
            }
        }
        return Result.Valid(voucher)
    }

    /**
     * Tries a full ISO instant first, then the first ten characters as a date at UTC midnight, so
     * a date-only expiry ends at the start of that day in UTC.
     */
    private fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching {
                LocalDate.parse(raw.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant()
            }.getOrNull()
    }
}
