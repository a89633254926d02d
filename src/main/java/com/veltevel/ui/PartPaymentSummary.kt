/*
 * Formats a part payment as method and amount separated by a colon.
 */
package com.veltevel.ui

internal fun partPaymentSummary(it: PartPayment): String =
    "${it.method}:${it.amount}"
