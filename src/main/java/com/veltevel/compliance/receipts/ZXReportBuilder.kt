/*
 * Builds a Z or X register report from journal entries, then turns it into label/value rows for
 * printing. buildReport splits the entries into void, training and return subsets and aggregates
 * payment, VAT and article-group totals from the non-void ones into a ZOrXReport. toPrintLines
 * reads part of that report back out, and each report is stamped with the current clock time.
 */
package com.veltevel.compliance.receipts

import com.veltevel.compliance.journal.ArticleGroupTotal
import com.veltevel.compliance.journal.JournalEntryView
import com.veltevel.compliance.journal.JournalLineItem
import com.veltevel.compliance.journal.JournalPayment
import com.veltevel.compliance.journal.PaymentTotal
import com.veltevel.compliance.journal.VatTotal
import com.veltevel.compliance.journal.ZOrXReport

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime

object ZXReportBuilder {

    fun buildReport(
        entries: List<JournalEntryView>,
        registerId: String,
        reportDate: LocalDate,
        isZReport: Boolean,
        openingFloat: BigDecimal,
    ): ZOrXReport {
        // Training and return subsets come from all entries, voided ones included. Payment, VAT,
        // article, sales and discount figures use nonVoid only.
        val nonVoid = entries.filter { !it.isVoid }
        val voids = entries.filter { it.isVoid }
        val trainings = entries.filter { it.isTrainingMode }
        val returns = entries.filter { it.isReturn }

        // groupBy keeps first-seen order, so totals follow the order in which each type first
        // occurs. For example, CASH payments of 10 and 5 give count 2 and amount 15.
        val paymentTotals = nonVoid
            .flatMap { it.payments }
            .groupBy { it.type }
            .map { (type, payments) ->
                PaymentTotal(
                    type = type,
                    count = payments.size,
                    amount = payments.fold(BigDecimal.ZERO) { acc, p -> acc + p.amount },
                )
            }

        // Each group's percent is taken from its first item only, while both sums cover every item
        // with that code.
        val vatBreakdown = nonVoid
            .flatMap { it.lineItems }
            .groupBy { it.vatCode }
            .map { (code, items) ->
                VatTotal(
                    code,
                    items.first().vatPercent,
                    items.fold(BigDecimal.ZERO) { acc, li -> acc + li.amountExVat },
                    items.fold(BigDecimal.ZERO) { acc, li -> acc + li.vatAmount },
                )
            }

        val articleTotals = nonVoid
            .flatMap { it.lineItems }
            .groupBy { it.articleGroupId }
            .map { (groupId, items) ->
                ArticleGroupTotal(
                    groupId,
                    items.size,
                    items.fold(BigDecimal.ZERO) { acc, li -> acc + li.amountIncVat },
                )
            }

        // Sales exclude returns, so sales of 100 with returns of 20 give a net of 80.
        val grandTotalSales = nonVoid.filter { !it.isReturn }
            .fold(BigDecimal.ZERO) { acc, e -> acc + e.totalIncVat }

        val grandTotalReturns = returns
            .fold(BigDecimal.ZERO) { acc, e -> acc + e.totalIncVat }

        return ZOrXReport(
            "${registerId}_${reportDate}_${if (isZReport) "Z" else "X"}",
            "${registerId}_${System.currentTimeMillis()}",
            isZReport,
            reportDate,
            LocalTime.now().withNano(0),
            paymentTotals.firstOrNull { it.type.equals("CASH", ignoreCase = true) }?.amount
                ?: BigDecimal.ZERO,
            articleTotals,
            paymentTotals,
            vatBreakdown,
            openingFloat,
            nonVoid.size,
            entries.count { it.drawerOpened },
            entries.count { it.isReprint },
            entries.filter { it.isReprint }
                .fold(BigDecimal.ZERO) { acc, e -> acc + e.totalIncVat },
            returns.size,
            grandTotalReturns,
            nonVoid.count { it.hasDiscount },
            nonVoid.filter { it.hasDiscount }
                .fold(BigDecimal.ZERO) { acc, e -> acc + e.discountAmount },
            voids.size,
            voids.fold(BigDecimal.ZERO) { acc, e -> acc + e.totalIncVat },
            trainings.size,
            trainings.fold(BigDecimal.ZERO) { acc, e -> acc + e.totalIncVat },
            grandTotalSales,
            grandTotalReturns,
            grandTotalSales - grandTotalReturns,
        )
    }

    /**
     * Rows are the title, date and time, the headline totals, then one row per payment type and
     * per VAT code. toPlainString keeps amounts out of exponent notation.
     */
    fun toPrintLines(report: ZOrXReport): List<Pair<String, String>> {
        val title = if (report.isZReport) "Z-rapport" else "X-rapport"
        return buildList {
            add(title to "")
            add(report.date.toString() to report.time.toString())
            add("Kvitteringer" to report.receiptCount.toString())
            add("Salg totalt" to report.grandTotalSales.toPlainString())
            add("Retur totalt" to report.grandTotalReturns.toPlainString())
            add("Netto" to report.grandTotalNet.toPlainString())
            report.paymentTotals.forEach { add("${it.type} (${it.count})" to it.amount.toPlainString()) }
            report.vatBreakdown.forEach { add("MVA ${it.code} ${it.percent}%" to it.vatAmount.toPlainString()) }
        }
    }
}
