package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.journal.SyncPriority
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.TransactionUploadWorker
import com.veltevel.data.vouchers.AppliedVoucher
import kotlinx.coroutines.flow.MutableStateFlow

class ProductListViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _orderPriceLevelOverride: MutableStateFlow<OrderPriceLevelOverride>
    private lateinit var db: AppDatabase
    private lateinit var tillConfigStore: TillConfigStore
    private lateinit var staffSessionStore: StaffSessionStore
    private lateinit var _returnModeNextSale: MutableStateFlow<Boolean>
    private lateinit var _appliedVoucher: MutableStateFlow<AppliedVoucher?>

    /** Persists a sale or payment transaction and returns its client transaction id. */
    suspend fun saveTransaction(
        reference: String? = null,
        items: List<BasketItem> = emptyList(),
        paymentMethod: String,
        paymentsJson: String? = null,
        changeGiven: Double = 0.0,
        kineticTxnId: String? = null,
        hansDigest: String? = null,
        saleUuid: String? = null,
        parentSaleUuid: String? = null,
        storedSaleId: String? = null,
        tableName: String? = null,
        transactionType: String? = null,
        queueKitchenAfterSave: Boolean = true,
        clientTxnId: String? = null,
        customerPhone: String? = null,
        customerEmail: String? = null,
        ecomCustomerName: String? = null,
        ecomType: String? = null,
        deferSyncUpload: Boolean = false,
        memberId: String? = null,
        memberNumber: String? = null,
        priceLevelName: String? = null,
        transactionDescription: String? = null
    ): String {
        // This throws before anything is persisted, so a blocked sale leaves no row.
        kassalovenSalesBlockedReason()?.let { msg ->
            throw IllegalStateException("Kassaloven sales blocked: $msg")
        }
        val checkoutItems = itemsForStoredSaleSettlement(
            items, storedSaleId, paymentMethod, transactionType
        )
        val (totalNet, totalTax, totalGross) = TaxInclusive.basketNetTaxGross(checkoutItems)
        val inferredTxnType = inferSyncTransactionType(
            checkoutItems, transactionType, totalGross, storedSaleId, paymentMethod
        )
        // Branch order matters. A stored sale with method "none" is a tab add. Any inferred type
        // other than "sale" is recorded as a plain sale even with a stored sale. Only a paid
        // stored sale of type "sale" becomes "tab_settlement".
        val kineticType = when {
            storedSaleId.isNullOrBlank() == false && paymentMethod == "none" -> "tab_add"
            inferredTxnType != "sale" -> "sale"
            storedSaleId.isNullOrBlank() -> "sale"
            else -> "tab_settlement"
        }
        // On settlement the uploaded lines come from the stored sale, while the totals above still
        // come from checkoutItems.
        val itemsForUpload = if (kineticType == "tab_settlement") {
            getItemsForStoredSaleUpload(storedSaleId, paymentMethod, transactionType)
        } else {
            checkoutItems
        }
        val resolvedPriceLevel = resolvePriceLevelNameForPersist(priceLevelName, itemsForUpload)
        // A missing price level is only logged and the save continues.
        if (resolvedPriceLevel.isNullOrBlank()) {
            val ctx = locationResolutionContext()
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.Transactions,
                "priceLevel MISSING at save ref=$reference ctx=${ctx.defaultPriceLevel} " +
                    "tillDefault=${tillConfigStore.getDefaultPriceLevel()} " +
                    "venueEnabled=${tillConfigStore.getVenuePriceLevelsEnabled()} " +
                    "venueLevels=${tillConfigStore.getVenuePriceLevelNames()} " +
                    "overrideId=${(_orderPriceLevelOverride.value.id ?: "(none)")} " +
                    "overrideName=${(_orderPriceLevelOverride.value.name ?: "(none)")}"
            )
        }
        // Blank or whitespace caller values fall back to the current session values.
        val resolvedMemberNumber = memberNumber?.trim()?.takeIf { it.isNotBlank() }
            ?: currentMemberNumber()
        val resolvedDescription = transactionDescription?.trim()?.takeIf { it.isNotBlank() }
            ?: currentTransactionDescription()
        val lineItemsArray = org.json.JSONArray()
        for (item in itemsForUpload) {
            lineItemsArray.put(basketItemToLineJson(item))
        }
        val lineItemsJsonStr = lineItemsArray.toString()
        // A non-blank caller id is kept as given. Otherwise a new random UUID is used, and that
        // value is returned.
        val resolvedTxnId = clientTxnId?.trim()?.takeIf { it.isNotBlank() }
            ?: java.util.UUID.randomUUID().toString()
        // The "pay_link" method is matched in any case here, so the status rule below also catches
        // mixed-case pay_link through resolvedEcomType.
        val resolvedEcomType = ecomType?.trim()?.takeIf { it.isNotBlank() }
            ?: if (paymentMethod.equals("pay_link", ignoreCase = true)) "pay_link" else null
        val payLinkReference = if (!tableName.isNullOrBlank()) {
            "Table Payment — $tableName"
        } else {
            "Payment $reference"
        }
        // For pay_link the caller's paymentsJson is replaced by a backup built from the customer
        // contact details.
        val persistedPaymentsJson = if (paymentMethod.equals("pay_link", ignoreCase = true)) {
            com.veltevel.data.api.PayLinkSyncDetails.buildPaymentsJsonBackup(
                email = customerEmail,
                name = ecomCustomerName,
                phone = customerPhone,
                reference = payLinkReference
            )
        } else {
            paymentsJson
        }
        // Cancelled and no-sale are checked first so they win over the pending rules below. A tab
        // add has method "none", so it must come before the "none" branch or it would be saved as
        // pending.
        val initialStatus = when {
            inferredTxnType == "cancelled" -> "cancelled"
            inferredTxnType == "no_sale" -> "approved"
            kineticType == "tab_add" -> "approved"  // no payment captured
            !resolvedEcomType.isNullOrBlank() || paymentMethod == "pay_link" -> "pending"  // awaiting payment
            paymentMethod == "none" -> "pending"  // not paid yet
            else -> "approved"
        }
        val isReturn = inferredTxnType == "return"
        val (voucherLinesJson, tenderLinesJson) = buildVoucherLineJsons(
            isReturn = isReturn,
            paymentMethod = paymentMethod,
            paymentsJsonBackup = persistedPaymentsJson
        )
        // Tender lines are rebuilt only for a single tender alongside a stored-value voucher. Any
        // remainder at or below 0.009 counts as fully covered. For example, a 10.00 basket with a
        // 9.995 voucher keeps the original tender lines.
        val effectiveTenderLinesJson = if (tenderLinesJson != null && storedValueTenderAmount() > 0.0 &&
            paymentMethod !in listOf("split", "none", "pay_link")
        ) {
            val due = amountDueAfterVoucher(checkoutItems)
            if (due > 0.009) {
                com.veltevel.data.vouchers.VoucherTxnLines.tenderLinesJson(
                    _appliedVoucher.value?.takeIf {
                        it.voucher.type == com.veltevel.data.vouchers.VoucherType.STORED_VALUE
                    },
                    listOf(paymentMethod.lowercase() to due),
                    isReturn
                )
            } else tenderLinesJson
        } else tenderLinesJson
        val txn = com.veltevel.data.entities.Transaction(
            id = "txn-" + System.currentTimeMillis(),
            clientTxnId = resolvedTxnId,
            reference = reference,
            itemsJson = lineItemsJsonStr,
            totalAmount = totalNet,
            taxAmount = totalTax,
            grossAmount = totalGross,
            paymentMethod = paymentMethod,
            paymentSplitsJson = persistedPaymentsJson,
            changeGiven = changeGiven,
            tableId = storedSaleId,
            type = kineticType,
            transactionType = inferredTxnType,
            status = initialStatus,
            squareTxnId = null,
            saleUuid = saleUuid?.let { it },
            parentSaleUuid = parentSaleUuid?.let { it },
            userId = staffSessionStore.getUserId(),
            customerPhone = customerPhone?.trim()?.takeIf { it.isNotBlank() },
            customerEmail = customerEmail?.trim()?.takeIf { it.isNotBlank() },
            ecomCustomerName = ecomCustomerName?.trim()?.takeIf { it.isNotBlank() },
            ecomType = resolvedEcomType,
            hansDigest = hansDigest?.trim()?.takeIf { it.isNotBlank() },
            memberId = memberId?.trim()?.takeIf { it.isNotBlank() } ?: currentMemberId(),
            memberNumber = resolvedMemberNumber,
            priceLevelName = resolvedPriceLevel,
            synced = false,
            transactionDescription = resolvedDescription,
            voucherLinesJson = voucherLinesJson,
            tenderLinesJson = effectiveTenderLinesJson
        )
        // The row is written before the journal entry and before the description and voucher are
        // cleared. If the insert throws, both stay in place for another attempt.
        db.transactionDao().insert(txn)
        appendElectronicJournal(txn)
        clearTransactionDescription()
        clearAppliedVoucherWithoutRestore()
        if (paymentMethod.equals("pay_link", ignoreCase = true)) {
            com.veltevel.data.log.PayLinkTransactionLogger.logSaved(
                getApplication(),
                txn,
                customerEmail
            )
        }
        val sb = StringBuilder()
        sb.append("PAYMENT kind=").append(kineticType)
        sb.append(" syncType=").append(inferredTxnType)
        sb.append(" method=").append(paymentMethod)
        sb.append(" reference=").append(reference)
        sb.append(" total=").append(totalGross)
        if (kineticType == "tab_settlement") {
            sb.append(" settlement uploadItems=").append(itemsForUpload.size)
            sb.append(" checkoutItems=").append(checkoutItems.size)
        } else {
            sb.append(" items=").append(itemsForUpload.size)
        }
        if (storedSaleId != null) sb.append(" table=").append(storedSaleId)
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            sb.toString()
        )
        logConfiguratorLinesPersisted(resolvedTxnId, reference, itemsForUpload)
        val phoneLogged = !customerPhone.isNullOrBlank()
        val hansLogged = !hansDigest.isNullOrBlank()
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.Transactions,
            "saved txn clientTxnId=$resolvedTxnId phone=$phoneLogged hans=$hansLogged priceLevel=${resolvedPriceLevel ?: "(none)"} " +
                "pricingCtx=${locationResolutionContext().defaultPriceLevel ?: "(none)"} " +
                "ecomType=${resolvedEcomType ?: "(none)"} " +
                "ecomEmail=${customerEmail?.trim()?.takeIf { it.isNotBlank() } ?: "(none)"}"
        )
        // Only sales with at least one positive-quantity line reach the kitchen. For a stored sale
        // this happens only when adding to the tab, not on settlement.
        if (queueKitchenAfterSave && inferredTxnType == "sale") {
            val shouldQueueKitchen = paymentMethod == "none" || storedSaleId == null
            if (shouldQueueKitchen && itemsForUpload.any { it.quantity > 0 }) {
                queueKitchenPrints(itemsForUpload, tableName, reference)
            }
        }
        // Trigger the upload worker (picks up this new transaction)
        if (!deferSyncUpload) {
            // The transaction is already committed here, so upload failures are swallowed and the
            // id is still returned.
            try {
                TransactionUploadWorker.enqueue(getApplication())
                val ejService = ElectronicJournalService.getInstance(getApplication())
                // An immediate upload runs alongside the queued worker only when the journal is
                // enabled and asks for IMMEDIATE priority.
                if (ejService.isEnabled &&
                    ejService.offlineStatus().syncPriority == SyncPriority.IMMEDIATE
                ) {
                    uploadPendingTransactions()
                }
            } catch (_: Exception) {}
        } else {
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.Transactions,
                "sync upload deferred until loyalty/post-sale phone clientTxnId=$resolvedTxnId"
            )
        }
        // Return mode and the attached member are kept through a tab add with method "none". They
        // are reset only after a paid sale or return.
        if ((inferredTxnType == "sale" || inferredTxnType == "return") && paymentMethod != "none") {
            _returnModeNextSale.value = false
            clearAttachedMemberWithoutReprice()
        }
        // Cancelled and no-sale results leave the active held sale open.
        if (inferredTxnType != "cancelled" && inferredTxnType != "no_sale") {
            finalizeActiveHeldSale(resolvedTxnId)
        }
        return resolvedTxnId
    }

}
