package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.sync.TransactionUploadWorker
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ProductListViewModel(
    application: Application,
    val db: AppDatabase,
    private val staffSessionStore: StaffSessionStore
) : AndroidViewModel(application) {

    suspend fun saveSplitTransaction(
        reference: String,
        items: List<BasketItem>,
        payments: List<PartPayment>,
        changeGiven: Double,
        saleUuid: String? = null,
        storedSaleId: String? = null,
        tableName: String? = null,
        /** Items are already on the tab: no line items are uploaded for the stored sale. */
        itemsAlreadyOnTab: Boolean = false,
        /** When true, the transaction upload worker is not enqueued. */
        deferSyncUpload: Boolean = false,
        clientTxnId: String? = null
    ): String {
        val transactionType = "sale"
        val settlementItems = itemsForStoredSaleSettlement(
            items,
            storedSaleId,
            "split",
            transactionType
        )
        // A stored sale uploads either nothing, when its items are already on the tab, or the
        // items loaded for that stored sale. A new sale uploads its settlement items.
        val uploadItems = when {
            !storedSaleId.isNullOrBlank() -> when {
                itemsAlreadyOnTab -> emptyList()
                else -> getItemsForStoredSaleUpload(storedSaleId, "split")
            }
            else -> settlementItems
        }
        // Totals always come from the settlement items, so a tab settlement keeps its full amount
        // even when no line items are uploaded.
        val (net, tax, gv) = TaxInclusive.basketNetTaxGross(settlementItems)
        val syncType = inferSyncTransactionType(
            settlementItems,
            transactionType,
            gv,
            storedSaleId,
            "split"
        )
        val itemsArr = JSONArray()
        uploadItems.forEach { itemsArr.put(basketItemToLineJson(it)) }
        val paymentsArr = JSONArray()
        payments.forEach { 
            val obj = JSONObject()
            obj.put("method", it.method); obj.put("amount", it.amount)
            it.kineticTxnId?.let { tid -> obj.put("transaction_id", tid) }
            paymentsArr.put(obj)
        }

        val saleKind = when {
            !storedSaleId.isNullOrBlank() -> "tab_settlement"
            else -> "sale"
        }
        // A caller-supplied clientTxnId is reused so retries keep the same id. This id is also the
        // return value.
        val batchTxnId = clientTxnId ?: UUID.randomUUID().toString()
        val savedPriceLevel = resolvePriceLevelNameForPersist(
            explicit = null,
            items = settlementItems
        )
        // Member, member number and note are read here because they are cleared after the insert,
        // so they must be captured first.
        val memberSnap = currentMemberId()
        val memberNumberSnap = currentMemberNumber()
        val noteSnap = currentTransactionDescription()
        val isRet = syncType == "return"
        val splitPayments = paymentsArr.toString()
        val (vl, vp) = buildVoucherLineJsons(isRet, "split", splitPayments)
        // The stored sale id is what gets persisted as tableName. The tableName parameter is only
        // used for kitchen prints.
        val txn = Transaction(
            saleUuid = "txn-${System.currentTimeMillis()}",
            clientTxnId = batchTxnId,
            receiptRef = reference,
            itemsJson = itemsArr.toString(),
            totalAmount = net,
            taxAmount = tax,
            grandTotal = gv,
            paymentMethod = "split",
            splitPayments = splitPayments,
            changeAmount = changeGiven,
            tableName = storedSaleId,
            saleKind = saleKind,
            transactionType = syncType,
            status = "approved",
            syncedBatchId = saleUuid,
            acceptedByUserId = staffSessionStore.getUserId(),
            priceLevelName = savedPriceLevel,
            memberId = memberSnap,
            memberNumber = memberNumberSnap,
            mixedStock = false,
            transactionDescription = noteSnap,
            voucherLinesJson = vl,
            voucherSettlementsJson = vp
        )
        db.transactionDao().insert(txn)
        appendElectronicJournal(txn)
        clearTransactionDescription()
        clearAppliedVoucherWithoutRestore()
        ComponentLogger.log(getApplication<Application>(), ComponentLogger.Component.TransactionLog, "PAYMENT kind=$saleKind method=split reference=$reference total=$gv ${if (saleKind == "tab_settlement") "settlement uploadItems=${uploadItems.size} checkoutItems=${settlementItems.size}" else "items=${uploadItems.size}"} parts=[${payments.joinToString(",") { "${it.method}@${it.amount}" }}]")
        logConfiguratorLinesPersisted(batchTxnId, reference, uploadItems)
        // Kitchen prints are queued only when storedSaleId is null, because a stored sale's items
        // were already sent when the tab was built.
        if (storedSaleId == null) queueKitchenPrints(items, tableName, reference)
        // With deferSyncUpload the row stays local until another enqueue uploads it.
        if (!deferSyncUpload) {
            TransactionUploadWorker.enqueue(getApplication())
        }
        clearAttachedMemberWithoutReprice()
        return batchTxnId
    }

    suspend fun saveCancelledSplitPartPayments(
        items: List<BasketItem>,
        payments: List<PartPayment>,
        saleUuid: String
    ) {
        // Each part payment is saved as its own one-item transaction priced at that part's amount,
        // with no change given.
        payments.forEach { payment ->
            val partialItem = BasketItem(
                id = "partial",
                name = "Partial payment (Sale $saleUuid)",
                nameAr = "",
                unitPrice = payment.amount,
                costPrice = 0.0,
                quantity = 1
            )
            val b2txnId = "TXN-" + System.currentTimeMillis() + "-" + payment.method
            val paymentJson = JSONObject().apply {
                put("method", payment.method)
                put("amount", payment.amount)
                payment.kineticTxnId?.let { put("transaction_id", it) }
            }.toString()
            saveTransaction(
                txnId = b2txnId,
                items = listOf(partialItem),
                paymentMethod = payment.method,
                paymentJson = paymentJson,
                changeGiven = 0.0,
                kineticTxnId = payment.kineticTxnId,
                saleUuid = saleUuid
            )
        }
    }

}
