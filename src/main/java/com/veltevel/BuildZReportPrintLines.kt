/*
 * Reads today's electronic journal entries for this register, builds a Z report from them with a
 * zero opening float, and records a Z_REPORT system event. It then returns the report as label and
 * optional value print lines.
 */
package com.veltevel

import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.receipts.ZXReportBuilder
import java.math.BigDecimal
import java.time.LocalDate

/** Builds journal-backed Z-report print lines for today and records the Z-report system event. */
internal suspend fun buildZReportPrintLines(activity: MainActivity): List<Pair<String, String?>> {
    val service = ElectronicJournalService.getInstance(activity)
    service.provisionIfNeeded()
    val registerId = service.ensureRegisterId()
    val zone = java.time.ZoneId.systemDefault()
    val day = LocalDate.now(zone)
    val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
    // The window runs from one local midnight to the next, so on a daylight-saving change day it
    // spans 23 or 25 hours rather than a fixed 24.
    val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val entries = service.getEntriesInRange(start, end, registerId)
    val sales = service.toViews(entries)
    val report = ZXReportBuilder.buildReport(
        entries = sales,
        registerId = registerId,
        reportDate = day,
        isZReport = true,
        openingFloat = BigDecimal.ZERO,
    )
    // The event is appended after the report is built so that it can carry the generated reportId
    // and the plain-string grand net total.
    service.appendSystemEvent(
        "Z_REPORT",
        "Z-report generated reportId=${report.reportId}",
        report.grandTotalNet.toPlainString(),
        report.reportId,
    )
    return ZXReportBuilder.toPrintLines(report)
}
