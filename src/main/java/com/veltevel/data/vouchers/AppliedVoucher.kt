/*
 * Pairs a Voucher with an amount recorded as applied from it.
 */
package com.veltevel.data.vouchers

data class AppliedVoucher(
    val voucher: Voucher,
    val appliedAmount: Double
)
