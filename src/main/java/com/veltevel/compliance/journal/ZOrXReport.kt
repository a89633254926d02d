/*
 * Holds one register report as immutable values: identifiers, date and time, counts paired with
 * BigDecimal amounts, and lists of article-group, payment and VAT totals.
 */
package com.veltevel.compliance.journal

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime

/**
 * isZReport picks which of two report kinds this is; generated equals compares every field, so
 * amounts differing only in scale make reports unequal.
 */
data class ZOrXReport(
    val eventId: String,
    val reportId: String,
    val isZReport: Boolean,
    val date: LocalDate,
    val time: LocalTime,
    val totalCashSales: BigDecimal,
    val articleGroupTotals: List<ArticleGroupTotal>,
    val paymentTotals: List<PaymentTotal>,
    val vatBreakdown: List<VatTotal>,
    val openingFloat: BigDecimal,
    val receiptCount: Int,
    val drawerOpenCount: Int,
    val receiptCopyCount: Int,
    val receiptCopyAmount: BigDecimal,
    val returnCount: Int,
    val returnAmount: BigDecimal,
    val discountCount: Int,
    val discountAmount: BigDecimal,
    val voidCount: Int,
    val voidAmount: BigDecimal,
    val trainingModeCount: Int,
    val trainingModeAmount: BigDecimal,
    val grandTotalSales: BigDecimal,
    val grandTotalReturns: BigDecimal,
    val grandTotalNet: BigDecimal,
)
