/*
 * Maps the API's voucher-type strings to enum values, ignoring case and surrounding spaces; null
 * or unknown input yields null.
 */
package com.veltevel.data.vouchers

enum class VoucherType(val apiValue: String) {
    STORED_VALUE("stored_value"),
    DISCOUNT_ALLOWANCE("discount_allowance");

    companion object {
        fun fromApi(raw: String?): VoucherType? {
            val key = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.apiValue == key }
        }
    }
}
