package com.veltevel.compliance.receipts

import android.content.Context
import com.veltevel.compliance.ComplianceGate

/**
 * Enforces Kassaloven receipt rules: a sale may produce at most one duplicate
 * ("KOPI") after the original; electronic receipts and paper are mutually exclusive.
 */
object ReceiptPrintPolicy {

    /** Throws when physical printing is blocked because an electronic receipt was already delivered. */
    fun assertPhysicalPrintAllowed(context: Context, clientTxnId: String) {
        // Outside Norwegian venues nothing is checked, so electronic delivery never blocks paper
        // there.
        if (!ComplianceGate.isNorwayVenue(context)) return
        if (ElectronicReceiptRegistry.isDelivered(context, clientTxnId)) {
            throw ReceiptElectronicDeliveryException()
        }
    }

    /** Decides whether the next physical print is the original or the single allowed copy. */
    fun resolveNextPrintKind(context: Context, clientTxnId: String): ReceiptPrintKind {
        if (!ComplianceGate.isNorwayVenue(context)) return ReceiptPrintKind.ORIGINAL
        // This runs before the copy checks, so a sale with an electronic receipt throws even when
        // no original is recorded.
        assertPhysicalPrintAllowed(context, clientTxnId)
        return when {
            !ReceiptCopyRegistry.hasOriginal(context, clientTxnId) -> ReceiptPrintKind.ORIGINAL
            // A second copy throws instead of printing. The copy only counts once
            // recordSuccessfulPrint marks it, so a failed print can be retried.
            ReceiptCopyRegistry.hasCopy(context, clientTxnId) -> throw ReceiptCopyLimitException(
                "Only one duplicate receipt (KOPI) is allowed per sale (Kassaloven).",
            )
            else -> ReceiptPrintKind.COPY
        }
    }

    /** Call after an electronic receipt was successfully issued. */
    fun recordElectronicDelivery(context: Context, clientTxnId: String) {
        if (!ComplianceGate.isNorwayVenue(context)) return
        ElectronicReceiptRegistry.markDelivered(context, clientTxnId)
        // Electronic delivery counts as the original.
        if (!ReceiptCopyRegistry.hasOriginal(context, clientTxnId)) {
            ReceiptCopyRegistry.markOriginal(context, clientTxnId)
        }
    }

    /** Call after a physical print completes successfully. */
    fun recordSuccessfulPrint(
        context: Context,
        clientTxnId: String,
        kind: ReceiptPrintKind,
    ) {
        if (!ComplianceGate.isNorwayVenue(context)) return
        when (kind) {
            ReceiptPrintKind.ORIGINAL -> ReceiptCopyRegistry.markOriginal(context, clientTxnId)
            ReceiptPrintKind.COPY -> ReceiptCopyRegistry.markCopy(context, clientTxnId)
            // Goes through the full electronic path, which also marks the original.
            ReceiptPrintKind.ELECTRONIC -> recordElectronicDelivery(context, clientTxnId)
            else -> {}
        }
    }
}
