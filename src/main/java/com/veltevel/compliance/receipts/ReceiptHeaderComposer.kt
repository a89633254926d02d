/*
 * Builds receipt header lines from venue identity lines in the till configuration followed by
 * compliance header lines. It produces two shapes: ESC/POS header line objects and text-with-bold
 * pairs. Both combining methods share venueHeaderLines and put one blank line between the groups
 * only when both are non-empty.
 */
package com.veltevel.compliance.receipts

import android.content.Context
import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.print.EpsonEscPosPrinter.ReceiptHeaderLine

/**
 * Combines venue header lines with compliance header lines for receipts.
 */
object ReceiptHeaderComposer {

    /** Venue / business identity lines from the till configuration. */
    fun venueHeaderLines(tillConfigStore: TillConfigStore): List<ReceiptHeaderLine> {
        // A configured entry is kept only if cleanCatalogLabel yields non-null for its text, and
        // its bold and alignment settings pass through unchanged.
        val fromConfigBuilder = tillConfigStore.receiptHeader.mapNotNull { config ->
            cleanCatalogLabel(config.text)?.let { ReceiptHeaderLine(it, config.bold, config.alignment) }
        }
        // Any surviving configured line replaces the fallback entirely.
        if (fromConfigBuilder.isNotEmpty()) return fromConfigBuilder
        // listOfNotNull drops absent fields, so this fallback holds zero to three centered lines,
        // with only the business name bold.
        return listOfNotNull(
            cleanCatalogLabel(tillConfigStore.businessName)
                ?.let { ReceiptHeaderLine(it, bold = true, alignment = "center") },
            cleanCatalogLabel(tillConfigStore.locationName)
                ?.let { ReceiptHeaderLine(it, bold = false, alignment = "center") },
            cleanCatalogLabel(tillConfigStore.venueReceiptMessage)
                ?.let { ReceiptHeaderLine(it, bold = false, alignment = "center") },
        )
    }

    fun escPosHeaderLines(
        context: Context,
        tillConfigStore: TillConfigStore,
        printKind: ReceiptPrintKind = ReceiptPrintKind.ORIGINAL,
        journalSequence: Long? = null,
    ): List<ReceiptHeaderLine> {
        val venue = venueHeaderLines(tillConfigStore)
        val compliance = ComplianceReceiptHeaders.escPosHeaderLines(
            context = context,
            printKind = printKind,
            journalSequence = journalSequence,
        )
        // Example: two venue lines and three compliance lines give six lines, with the blank
        // third. With no venue lines, the compliance list is returned alone, even if it is empty.
        return when {
            venue.isNotEmpty() && compliance.isNotEmpty() -> venue + ESC_POS_BLANK_LINE + compliance
            venue.isNotEmpty() -> venue
            else -> compliance
        }
    }

    fun kineticHeaderTexts(
        context: Context,
        tillConfigStore: TillConfigStore,
        printKind: ReceiptPrintKind = ReceiptPrintKind.ORIGINAL,
        journalSequence: Long? = null,
    ): List<Pair<String, Boolean>> {
        val venue = venueHeaderLines(tillConfigStore).map { it.text to it.bold }
        val compliance = ComplianceReceiptHeaders.kineticHeaderTexts(
            context = context,
            printKind = printKind,
            journalSequence = journalSequence,
        )
        return when {
            // The empty, non-bold pair plays the role of ESC_POS_BLANK_LINE.
            venue.isNotEmpty() && compliance.isNotEmpty() -> venue + ("" to false) + compliance
            venue.isNotEmpty() -> venue
            else -> compliance
        }
    }

    private val ESC_POS_BLANK_LINE = ReceiptHeaderLine(text = "", bold = false, alignment = "left")
}
