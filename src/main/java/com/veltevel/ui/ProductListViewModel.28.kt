package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TrainingModeStore
import com.veltevel.data.sync.TransactionUploadWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProductListViewModel(
    application: Application,
    private val db: AppDatabase,
    private val _currentTable: MutableStateFlow<Pair<String, String>?>,
) : AndroidViewModel(application) {

    /** Sequence number from the most recent electronic-journal append. */
    @Volatile var lastJournalSequenceNumber: Long? = null

    /**
     * Store the customer's phone number (trimmed; blank clears it) against a local saved transaction.
     */
    suspend fun updateCustomerPhone(clientTxnId: String, phone: String?) {
        // Whitespace-only or null input stores null, e.g. " 555 " gives "555" and "  " clears the
        // number.
        val trimmed = phone?.trim()?.takeIf { it.isNotBlank() }
        db.transactionDao().updateCustomerPhone(clientTxnId, trimmed)
    }

    /**
     * Release the sync hold on a locally saved transaction.
     */
    suspend fun releaseTransactionSyncHold(clientTxnId: String) {
        db.transactionDao().releaseSyncHold(clientTxnId)
    }

    /**
     * Ladda upp väntande transaktioner — schemalägger [TransactionUploadWorker] och laddar
     * dessutom upp direkt i bakgrunden.
     */
    fun flushPendingTransactionUpload() {
        try {
            TransactionUploadWorker.enqueue(getApplication())
        } catch (_: Exception) { /* ignoreras — direktuppladdningen nedan körs ändå */ }
        viewModelScope.launch(Dispatchers.IO) {
            // Upload errors are swallowed. If the enqueue above succeeded, the scheduled worker is
            // the remaining path for pending rows.
            try { uploadPendingTransactions() } catch (_: Exception) { }
        }
    }

    /**
     * Like [flushPendingTransactionUpload] but suspends until the direct upload finishes and
     * returns the result of [uploadPendingTransactions].
     */
    suspend fun flushPendingTransactionUploadNow(): Int {
        try {
            TransactionUploadWorker.enqueue(getApplication())
        } catch (_: Exception) { }
        // Unlike flushPendingTransactionUpload, exceptions from the direct upload reach the caller
        // here; only an enqueue failure is ignored.
        return uploadPendingTransactions()
    }

    /**
     * Same persistence as normal checkout, then marks the online order as paid.
     */
    suspend fun saveOnlineOrderPayment(
        onlineOrderId: String,
        displayReference: String,
        items: List<BasketItem>,
        paymentMethod: String,
        paymentsJson: String,
        changeGiven: Double,
        kineticTxnId: String? = null,
        deferSyncUpload: Boolean = false,
    ): String {
        // A blank reference falls back to the order id, e.g. id "42" gives "ONLINE-42".
        val ref = displayReference.ifBlank { "ONLINE-$onlineOrderId" }
        val txnId = saveTransaction(
            displayReference = ref,
            items = items,
            paymentMethod = paymentMethod,
            paymentsJson = paymentsJson,
            changeGiven = changeGiven,
            customerPhone = null,
            tableNumber = null,
            tableArea = null,
            onlineOrderId = onlineOrderId,
            kineticTxnId = kineticTxnId,
            orderSource = "online_payment",
            awaitPublicRef = deferSyncUpload,
        )
        // Runs after saveTransaction so the order can be linked to txnId. If the save throws, the
        // order is never marked paid.
        db.onlineOrderDao().markPaid(onlineOrderId, "paid", System.currentTimeMillis(), txnId)
        return txnId
    }

    /**
     * Audit a no-sale: stored as an item-less row with payment method "none", zero change
     * and order source "no_sale".
     */
    suspend fun saveNoSaleAudit() {
        saveTransaction(
            displayReference = "NO-SALE-${System.currentTimeMillis()}",
            items = emptyList(),
            paymentMethod = "none",
            paymentsJson = null,
            changeGiven = 0.0,
            orderSource = "no_sale",
        )
    }

    /**
     * Mirror a sale into the electronic journal. Best-effort — a journal failure is logged
     * and swallowed instead of being thrown to the caller.
     */
    private suspend fun appendElectronicJournal(txn: Transaction) {
        try {
            val service = ElectronicJournalService.getInstance(getApplication())
            // Log a sales block so the state is visible; the sale is still journaled below.
            service.salesBlockedReason()?.let { reason ->
                ComponentLogger.log(
                    getApplication(),
                    ComponentLogger.Component.TransactionLog,
                    "Kassaloven sales blocked: $reason",
                )
            }
            val entry = service.appendFromTransaction(txn)
            // A null entry resets the value to null. A thrown append leaves the previous value in
            // place, so it can be stale after a failure.
            lastJournalSequenceNumber = entry?.sequenceNumber
        } catch (e: Exception) {
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "electronic journal append failed: ${e.message}",
            )
            // swallowed — journaling is best-effort
        }
    }

    /**
     * Why the electronic journal currently blocks sales, or null when they are not blocked.
     */
    fun kassalovenSalesBlockedReason(): String? =
        ElectronicJournalService.getInstance(getApplication()).salesBlockedReason()

    /**
     * Toggle training mode. The flag is stored in [TrainingModeStore] and mirrored into the
     * electronic journal's secure storage.
     */
    fun setTrainingMode(enabled: Boolean) {
        TrainingModeStore(getApplication()).enabled = enabled
        // Also drive the electronic-journal training flag; the journal update only runs
        // when the journal is enabled.
        val svc = ElectronicJournalService.getInstance(getApplication())
        // The secure-storage flag is written whether or not the journal is enabled; only
        // applyTrainingMode depends on isEnabled().
        svc.secureStorage.trainingMode = enabled
        if (svc.isEnabled()) {
            // Runs on viewModelScope, so this returns before the journal update finishes, and the
            // update is cancelled if the view model is cleared.
            viewModelScope.launch(Dispatchers.IO) { svc.applyTrainingMode(enabled) }
        }
    }

    /** Whether training mode is on, read from [TrainingModeStore]. */
    fun isTrainingMode(): Boolean {
        val store = TrainingModeStore(getApplication())
        val svc = ElectronicJournalService.getInstance(getApplication())
        // If the store is off but the secure-storage flag is set, promote it into the store.
        if (!store.enabled && svc.secureStorage.trainingMode) store.enabled = true
        // The store is only ever switched on here, never off, so once the secure flag is set this
        // reads true until setTrainingMode(false) clears both.
        return store.enabled
    }

    /** Alias of [setTrainingMode]. */
    fun setKassalovenTrainingMode(enabled: Boolean) = setTrainingMode(enabled)

    /** Alias of [isTrainingMode]. */
    fun isKassalovenTrainingMode(): Boolean = isTrainingMode()

    /**
     * Audit a cancelled payment: saved with order source "cancelled", no payment and the
     * current table, then pending uploads are flushed. Does nothing for an empty basket.
     */
    suspend fun saveCancelledPaymentAudit(items: List<BasketItem>) {
        // An empty basket saves nothing and triggers no upload flush.
        if (items.isEmpty()) return
        // The table is read once, so the number and area come from the same pair.
        val pair = _currentTable.value
        saveTransaction(
            displayReference = "CANCELLED-${System.currentTimeMillis()}",
            items = items,
            paymentMethod = "none",
            paymentsJson = null,
            changeGiven = 0.0,
            tableNumber = pair?.first,
            tableArea = pair?.second,
            orderSource = "cancelled",
        )
        // Fire-and-forget: this returns before the upload completes.
        flushPendingTransactionUpload()
    }

}
