/*
 * Maps the API's discount-mode strings to enum values, ignoring case and surrounding spaces; null
 * or unknown input yields null.
 */
package com.veltevel.data.vouchers

enum class VoucherDiscountMode(val apiValue: String) {
    PERCENTAGE("percentage"),
    FIXED_AMOUNT("fixed_amount");

    companion object {
        fun fromApi(raw: String?): VoucherDiscountMode? {
            val key = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.apiValue == key }
        }
    }
}
