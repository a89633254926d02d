/*
 * Builds the header lines printed at the top of a receipt, in two parallel forms:
 * EpsonEscPosPrinter.ReceiptHeaderLine objects and plain text-and-flag pairs. Both public builders
 * read training mode and the venue check first. Outside Norway they emit only a proforma notice or
 * an English training banner. Norway venues get a Norwegian title for the print kind, an optional
 * journal sequence line and a Norwegian training watermark. journalSequenceForClientTxn looks that
 * sequence up in the electronic journal, so its result can be passed in as journalSequence.
 */
package com.veltevel.compliance.receipts

import android.content.Context
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.TrainingModeStore
import com.veltevel.print.EpsonEscPosPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Norway receipt header labels.
 */
object ComplianceReceiptHeaders {

    /**
     * Builds a new TrainingModeStore on each call and reads its current flag, so nothing is cached
     * here.
     */
    fun isTrainingMode(context: Context): Boolean =
        TrainingModeStore(context).enabled

    fun escPosHeaderLines(
        context: Context,
        printKind: ReceiptPrintKind = ReceiptPrintKind.ORIGINAL,
        journalSequence: Long? = null,
    ): List<EpsonEscPosPrinter.ReceiptHeaderLine> {
        val training = isTrainingMode(context)
        // Outside Norway the proforma check comes before the training check, so a proforma printed
        // in training mode gets only the proforma line. journalSequence is ignored on this path.
        if (!ComplianceGate.isNorwayVenue(context)) {
            if (printKind == ReceiptPrintKind.PROFORMA) {
                return listOf(EpsonEscPosPrinter.ReceiptHeaderLine("Ikke kvittering for kjøp", true, "center"))
            }
            if (training) {
                return listOf(
                    EpsonEscPosPrinter.ReceiptHeaderLine("TRAINING RECEIPT", true, "center"),
                    EpsonEscPosPrinter.ReceiptHeaderLine("TRAINING — NOT A VALID RECEIPT", true, "center"),
                )
            }
            // ORIGINAL, COPY and ELECTRONIC prints outside Norway with training off get no header
            // at all.
            return emptyList()
        }

        return buildNorwayHeaders(training, printKind, journalSequence)
    }

    /**
     * Mirrors escPosHeaderLines branch for branch but returns text/flag pairs, so any wording or
     * order change must be made in both builders.
     */
    fun kineticHeaderTexts(
        context: Context,
        printKind: ReceiptPrintKind = ReceiptPrintKind.ORIGINAL,
        journalSequence: Long? = null,
    ): List<Pair<String, Boolean>> {
        val training = isTrainingMode(context)
        if (!ComplianceGate.isNorwayVenue(context)) {
            if (printKind == ReceiptPrintKind.PROFORMA) {
                return listOf("Ikke kvittering for kjøp" to true)
            }
            if (training) {
                return listOf(
                    "TRAINING RECEIPT" to true,
                    "TRAINING — NOT A VALID RECEIPT" to true,
                )
            }
            return emptyList()
        }
        return buildNorwayHeaderTexts(training, printKind, journalSequence)
    }

    private const val HEADER_TRAINING = "Treningskvittering"
    private const val HEADER_TRAINING_EN = "TRAINING RECEIPT"
    private const val HEADER_SALE = "Salskvittering"
    private const val HEADER_ELECTRONIC = "Elektronisk kvittering"
    private const val HEADER_COPY = "KOPI"
    private const val HEADER_PROFORMA = "Ikke kvittering for kjøp"

    private const val TRAINING_WATERMARK = "TRENING — IKKE GYLDIG KVITTERING"
    private const val TRAINING_WATERMARK_EN = "TRAINING — NOT A VALID RECEIPT"

    private fun buildNorwayHeaders(
        training: Boolean,
        printKind: ReceiptPrintKind,
        journalSequence: Long?,
    ): List<EpsonEscPosPrinter.ReceiptHeaderLine> {
        val lines = mutableListOf<EpsonEscPosPrinter.ReceiptHeaderLine>()

        // Any ReceiptPrintKind value not listed falls to else and gets no title, though it can
        // still get the sequence line and watermark.
        when (printKind) {
            ReceiptPrintKind.PROFORMA -> {
                lines += EpsonEscPosPrinter.ReceiptHeaderLine(HEADER_PROFORMA, true, "center")
            }
            ReceiptPrintKind.COPY -> {
                lines += EpsonEscPosPrinter.ReceiptHeaderLine(HEADER_COPY, true, "center")
            }
            ReceiptPrintKind.ELECTRONIC -> {
                lines += EpsonEscPosPrinter.ReceiptHeaderLine(HEADER_ELECTRONIC, true, "center")
            }
            // Example: a training ORIGINAL with sequence 42 yields "Treningskvittering", then
            // "Kvittering nr 42", then the watermark, for three lines in total.
            ReceiptPrintKind.ORIGINAL -> {
                lines += EpsonEscPosPrinter.ReceiptHeaderLine(
                    if (training) HEADER_TRAINING else HEADER_SALE,
                    true,
                    "center",
                )
            }
            else -> Unit
        }

        // Unlike the title and watermark lines, the sequence line is built with the flag set to
        // false; a null sequence adds no line.
        journalSequence?.let { seq ->
            lines += EpsonEscPosPrinter.ReceiptHeaderLine("Kvittering nr $seq", false, "center")
        }

        // The watermark is appended for every print kind in training, including COPY and PROFORMA,
        // and always comes last.
        if (training) {
            lines += EpsonEscPosPrinter.ReceiptHeaderLine(TRAINING_WATERMARK, true, "center")
        }
        return lines
    }

    /**
     * Must produce the same lines in the same order as buildNorwayHeaders, only as pairs.
     */
    private fun buildNorwayHeaderTexts(
        training: Boolean,
        printKind: ReceiptPrintKind,
        journalSequence: Long?,
    ): List<Pair<String, Boolean>> {
        val lines = mutableListOf<Pair<String, Boolean>>()
        when (printKind) {
            ReceiptPrintKind.PROFORMA -> lines += HEADER_PROFORMA to true
            ReceiptPrintKind.COPY -> lines += HEADER_COPY to true
            ReceiptPrintKind.ELECTRONIC -> lines += HEADER_ELECTRONIC to true
            ReceiptPrintKind.ORIGINAL -> lines += (if (training) HEADER_TRAINING else HEADER_SALE) to true
            else -> Unit
        }
        journalSequence?.let { seq -> lines += "Kvittering nr $seq" to false }
        if (training) lines += TRAINING_WATERMARK to true
        return lines
    }

    /**
     * Returns null straight away for venues outside Norway, without touching the database.
     * Otherwise it runs on the IO dispatcher because provisioning and the DAO query block. It also
     * returns null when no journal entry matches clientTxnId.
     */
    suspend fun journalSequenceForClientTxn(context: Context, clientTxnId: String): Long? =
        withContext(Dispatchers.IO) {
            if (!ComplianceGate.isNorwayVenue(context)) return@withContext null
            // Provisions the journal before the lookup, so the query runs against a provisioned
            // journal.
            ElectronicJournalService.getInstance(context).provisionIfNeeded()
            AppDatabase.getInstance(context)
                .electronicJournalDao()
                .findByClientTxnId(clientTxnId)
                ?.sequenceNumber
        }
}
