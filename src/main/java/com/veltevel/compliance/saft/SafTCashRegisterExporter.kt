/*
 * Builds one SAF-T cash register XML document as a string, nesting a header and a company,
 * location and cashregister chain, with every report event followed by every journal transaction
 * inside the cashregister element. export opens the outer elements, hands each section to a
 * private writer, then closes the elements in reverse order. All writers append to one shared
 * XmlBuilder, so the calls must run in this order to keep the tags balanced. XmlBuilder only joins
 * text and escapes values; it does not check structure or schema.
 */
package com.veltevel.compliance.saft

import com.veltevel.compliance.journal.JournalEntryView
import com.veltevel.compliance.journal.ZOrXReport

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

object SafTCashRegisterExporter {

    /**
     * Reports are always written before entries, whatever their times, and each list keeps its
     * given order. Empty lists leave the cashregister element holding only registerID.
     * auditFlagNote reaches the header and is dropped there when it is null or blank.
     */
    fun export(
        company: CompanyInfo,
        location: LocationInfo,
        registerId: String,
        entries: List<JournalEntryView>,
        reports: List<ZOrXReport>,
        generatedAt: Instant = Instant.now(),
        auditFlagNote: String? = null
    ): String {
        // The XML declaration is appended raw so it comes before the root element; open would wrap
        // it in tags.
        val xml = XmlBuilder()
        xml.append("""<?xml version="1.0" encoding="UTF-8"?>""")
        xml.open(
            "auditfile",
            attrs = mapOf(
                "xmlns" to "urn:StandardAuditFile-Taxation-CashRegister:NO"
            )
        )

        writeHeader(xml, generatedAt, auditFlagNote)
        xml.open("company")
        xml.simple("companyIdent", company.orgNumber)
        xml.simple("companyName", company.name)
        xml.simple("taxRegistrationCountry", "NO")
        xml.simple("taxRegIdent", company.orgNumber)
        xml.open("location")
        xml.simple("name", location.name)
        xml.open("cashregister")
        xml.simple("registerID", registerId)

        for (report in reports) {
            writeEvent(xml, report, company, registerId)
        }
        for (entry in entries) {
            writeCashTransaction(xml, entry)
        }

        // These closes must mirror the opens above in reverse. XmlBuilder does not track open
        // elements, so a missing or misordered close produces malformed XML without any error.
        xml.close("cashregister")
        xml.close("location")
        xml.close("company")
        xml.close("auditfile")
        return xml.toString()
    }

    /**
     * The fiscal period comes from the device's current date, not from the entries: a current year
     * Y gives fiscalYear Y, startDate Y-01-01 and endDate Y-12-31.
     */
    private fun writeHeader(xml: XmlBuilder, generatedAt: Instant, auditFlagNote: String?) {
        val today = LocalDate.now()
        xml.open("header")
        xml.simple("fiscalYear", today.year.toString())
        xml.simple("startDate", "${today.year}-01-01")
        xml.simple("endDate", "${today.year}-12-31")
        xml.simple("curCode", "NOK")
        xml.simple("dateCreated", LocalDate.now().toString())
        // Nanoseconds are zeroed so the time prints as HH:mm:ss. LocalTime.toString drops the
        // seconds when they are also zero, which gives HH:mm.
        xml.simple("timeCreated", LocalTime.now().withNano(0).toString())
        xml.simple("softwareDesc", "Flint EPOS")
        xml.simple("softwareVersion", "22flint")
        xml.simple("softwareCompanyName", "Sample Retail Systems")
        xml.simple("auditfileVersion", "1.00")
        // A blank note is treated like a missing one, so no empty additionalInformation element is
        // written.
        if (!auditFlagNote.isNullOrBlank()) {
            xml.simple("additionalInformation", auditFlagNote)
        }
        xml.close("header")
    }

    /**
     * Writes one event per report. The same isZReport flag picks both eventType and reportType, so
     * the two always agree. Amounts use toPlainString so values never print in exponent form: a
     * value of 1E+3 is written as 1000.
     */
    private fun writeEvent(xml: XmlBuilder, report: ZOrXReport, company: CompanyInfo, registerId: String) {
        xml.open("event")
        xml.simple("eventID", report.eventId)
        xml.simple("eventType", if (report.isZReport) "Z_REPORT" else "X_REPORT")
        xml.simple("eventDate", report.date.toString())
        xml.simple("eventTime", report.time.toString())
        xml.open("eventReport")
        xml.simple("reportID", report.reportId)
        xml.simple("reportType", if (report.isZReport) "Z report" else "X report")
        xml.simple("companyIdent", company.orgNumber)
        xml.simple("companyName", company.name)
        xml.simple("reportDate", report.date.toString())
        xml.simple("reportTime", report.time.toString())
        xml.simple("registerID", registerId)
        xml.open("reportTotalCashSales")
        xml.simple("totalCashSaleAmnt", report.totalCashSales.toPlainString())
        xml.close("reportTotalCashSales")
        xml.open("reportArtGroups")
        // An empty list still writes the wrapper element, with no children. The payment and VAT
        // lists below behave the same way.
        for (group in report.articleGroupTotals) {
            xml.open("reportArtGroup")
            xml.simple("artGroupID", group.groupId)
            xml.simple("artGroupNum", group.count.toString())
            xml.simple("artGroupAmnt", group.amount.toPlainString())
            xml.close("reportArtGroup")
        }
        xml.close("reportArtGroups")
        xml.open("reportPayments")
        for (payment in report.paymentTotals) {
            xml.open("reportPayment")
            xml.simple("paymentType", payment.type)
            xml.simple("paymentNum", payment.count.toString())
            xml.simple("paymentAmnt", payment.amount.toPlainString())
            xml.close("reportPayment")
        }
        xml.close("reportPayments")
        xml.open("reportCashSalesVat")
        for (vat in report.vatBreakdown) {
            xml.open("reportCashSaleVat")
            xml.simple("vatCode", vat.code)
            xml.simple("vatPerc", vat.percent.toPlainString())
            xml.simple("cashSaleAmnt", vat.baseAmount.toPlainString())
            xml.simple("vatAmnt", vat.vatAmount.toPlainString())
            xml.close("reportCashSaleVat")
        }
        xml.close("reportCashSalesVat")
        xml.simple("reportOpeningChangeFloat", report.openingFloat.toPlainString())
        xml.simple("reportReceiptNum", report.receiptCount.toString())
        xml.simple("reportOpenCashBoxNum", report.drawerOpenCount.toString())
        xml.simple("reportReceiptCopyNum", report.receiptCopyCount.toString())
        xml.simple("reportReceiptCopyAmnt", report.receiptCopyAmount.toPlainString())
        // Proforma and delivery counts and amounts are fixed at zero, and the three correction
        // sections are written as self-closing elements, whatever the report holds.
        xml.simple("reportReceiptProformaNum", "0")
        xml.simple("reportReceiptProformaAmnt", "0.00")
        xml.simple("reportReturnNum", report.returnCount.toString())
        xml.simple("reportReturnAmnt", report.returnAmount.toPlainString())
        xml.simple("reportDiscountNum", report.discountCount.toString())
        xml.simple("reportDiscountAmnt", report.discountAmount.toPlainString())
        xml.simple("reportVoidTransNum", report.voidCount.toString())
        xml.simple("reportVoidTransAmnt", report.voidAmount.toPlainString())
        xml.empty("reportCorrLines")
        xml.empty("reportPriceInquiries")
        xml.empty("reportOtherCorrs")
        xml.simple("reportReceiptDeliveryNum", "0")
        xml.simple("reportReceiptDeliveryAmnt", "0.00")
        xml.simple("reportTrainingNum", report.trainingModeCount.toString())
        xml.simple("reportTrainingAmnt", report.trainingModeAmount.toPlainString())
        xml.simple("reportGrandTotalSales", report.grandTotalSales.toPlainString())
        xml.simple("reportGrandTotalReturn", report.grandTotalReturns.toPlainString())
        xml.simple("reportGrandTotalSalesNet", report.grandTotalNet.toPlainString())
        xml.close("eventReport")
        xml.close("event")
    }

    /**
     * Writes one cashtransaction per journal entry, with its line items, then its payments, then
     * its signature fields.
     */
    private fun writeCashTransaction(xml: XmlBuilder, entry: JournalEntryView) {
        xml.open("cashtransaction")
        xml.simple("nr", entry.sequenceNumber.toString())
        xml.simple("transID", entry.transactionId)
        xml.simple(
            "transType",
            when {
                entry.isVoid -> "VOID"
                entry.isReturn -> "RETURN"
                else -> "SALE"
            }
        )
        xml.simple("transAmntIn", entry.totalIncVat.toPlainString())
        xml.simple("transAmntEx", entry.totalExVat.toPlainString())
        // At transaction level, a void or a return is marked D and anything else C.
        xml.simple("amntTp", if (entry.isReturn || entry.isVoid) "D" else "C")
        xml.simple("empID", entry.employeeId)
        xml.simple("transDate", entry.date.toString())
        xml.simple("transTime", entry.time.toString())
        // Line nr values are 1-based positions within this entry: the third line item gets nr 3,
        // independent of its lineId.
        for ((i, line) in entry.lineItems.withIndex()) {
            xml.open("ctLine")
            xml.simple("nr", (i + 1).toString())
            xml.simple("lineID", line.lineId)
            xml.simple("lineType", "ARTICLE")
            xml.simple("artID", line.articleId)
            xml.simple("qnt", line.quantity.toPlainString())
            xml.simple("lineAmntIn", line.amountIncVat.toPlainString())
            xml.simple("lineAmntEx", line.amountExVat.toPlainString())
            xml.simple("amntTp", if (entry.isReturn) "D" else "C")
            xml.open("vat")
            xml.simple("vatCode", line.vatCode)
            xml.simple("vatPerc", line.vatPercent.toPlainString())
            xml.simple("vatAmnt", line.vatAmount.toPlainString())
            xml.close("vat")
            xml.close("ctLine")
        }
        // Payments are written in list order after all lines; an entry with no payments writes no
        // payment element.
        for (payment in entry.payments) {
            xml.open("payment")
            xml.simple("paymentType", payment.type)
            xml.simple("paidAmnt", payment.amount.toPlainString())
            xml.close("payment")
        }
        xml.simple("signature", entry.signature)
        xml.simple("keyVersion", entry.keyTier.name)
        // Void and training markers are written only when set; otherwise the elements are left out
        // entirely.
        if (entry.isVoid) xml.simple("voidTransaction", "true")
        if (entry.isTrainingMode) xml.simple("trainingID", "true")
        xml.close("cashtransaction")
    }

    /**
     * Appends everything to one StringBuilder. Only text content and attribute values are escaped,
     * while element names and attribute keys are written as given. The caller must pair each open
     * with a close.
     */
    private class XmlBuilder {
        private val sb = StringBuilder()

        fun append(raw: String) {
            sb.append(raw)
        }

        fun open(name: String, attrs: Map<String, String> = emptyMap()) {
            sb.append('<').append(name)
            for ((k, v) in attrs) {
                sb.append(' ').append(k).append("=\"").append(escapeAttr(v)).append('"')
            }
            sb.append('>')
        }

        fun close(name: String) {
            sb.append("</").append(name).append('>')
        }

        fun empty(name: String) {
            sb.append('<').append(name).append("/>")
        }

        fun simple(name: String, value: String) {
            open(name)
            sb.append(escapeText(value))
            close(name)
        }

        override fun toString(): String = sb.toString()

        /**
         * Quotes need no escaping in text content, so only &, < and > are replaced: "A&B" becomes
         * "A&amp;B". The length passed to buildString is only an initial capacity.
         */
        private fun escapeText(s: String): String = buildString(s.length) {
            for (c in s) {
                when (c) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    else -> append(c)
                }
            }
        }

        /**
         * Double quotes are also escaped here because open wraps every attribute value in double
         * quotes.
         */
        private fun escapeAttr(s: String): String = buildString(s.length) {
            for (c in s) {
                when (c) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    else -> append(c)
                }
            }
        }
    }
}
