package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.entities.displayLabel
import com.veltevel.data.entities.withLineMessage
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    /** Current basket (sale) when no table is active; for table mode use serverTableItems + pendingItems. */
    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Server journal lines for the current table. */
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Pending additions in table mode. */
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Void lines queued with the next tab save. */
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())

    /** True when the server journal for the current table is ready. */
    private val _tableJournalReady = MutableStateFlow(false)

    /** Active table: (ssuuid, tableId). */
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /** Discount percent applied to the current table tab. */
    private var tableTabDiscountPercent: Double? = null

    /** Ssuuid whose table journal is loaded. */
    private var tableJournalLoadedSsuuid: String? = null

    /**
     * Rows are indexed as shown on screen. In table mode the server journal rows come first and
     * the pending rows follow, so server rows always return false here.
     */
    fun removeConfiguratorSelectionAt(displayIndex: Int, selectionIndex: Int): Boolean {
        val (basket, updater) = if (_currentTable.value == null) {
            val list = _basketItems.value.toMutableList()
            if (displayIndex < 0 || displayIndex >= list.size) return false
            // The lambda writes into the same mutable copy. State changes only if the selection
            // index below is valid.
            list[displayIndex] to { updated: BasketItem ->
                list[displayIndex] = updated
                _basketItems.value = list
            }
        } else {
            val serverList = _serverTableItems.value
            if (displayIndex < serverList.size) return false
            val pendingIndex = displayIndex - serverList.size
            val list = _pendingItems.value.toMutableList()
            if (pendingIndex < 0 || pendingIndex >= list.size) return false
            list[pendingIndex] to { updated: BasketItem ->
                list[pendingIndex] = updated
                _pendingItems.value = list
            }
        }
        if (selectionIndex < 0 || selectionIndex >= basket.configuratorSelections.size) return false
        val removed = basket.configuratorSelections[selectionIndex]
        val remaining = basket.configuratorSelections.toMutableList()
        remaining.removeAt(selectionIndex)
        // The selection's price comes off the unit price, and the result never goes below zero.
        // For example, 5.00 minus a 1.50 selection gives 3.50, while a 6.00 selection gives 0.0.
        val updated = basket.copy(
            unitPrice = (basket.unitPrice - removed.price).coerceAtLeast(0.0),
            configuratorSelections = remaining
        )
        updater(updated)
        reapplyMemberDiscountAfterBasketChange()
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "MODIFIER_REMOVE product=${basket.productName} selection=${removed.displayLabel()} unitPrice=${updated.unitPrice}")
        return true
    }

    fun removeFromBasket(productId: String, quantity: Int = 1) {
        val (list, updateBasket) = if (_currentTable.value != null) {
            _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
        } else {
            _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
        }
        // Prefers the last plain line of this product, with no configurator selections. If there
        // is none, it falls back to the last line of the product in any form.
        val index = list.indexOfLast { it.productId == productId && it.configuratorSelections.isEmpty() }
            .takeIf { it >= 0 } ?: list.indexOfLast { it.productId == productId }
        if (index < 0) return
        val line = list[index]
        val newQty = line.quantity - quantity
        val newList = if (newQty <= 0) list.filter { it.productId != productId }
        else list.toMutableList().apply {
            this[index] = line.copy(quantity = newQty)
        }
        // Called with the list as it was before the update below.
        if (_currentTable.value == null) {
            noteWalkInBasketRemovalStarting(list)
        } else {
            notePendingTabRemovalStarting(list)
        }
        updateBasket(newList)
        if (_currentTable.value == null) {
            if (newList.isEmpty()) onWalkInBasketBecameEmpty()
        } else {
            if (newList.isEmpty()) onPendingTabBecameEmpty()
            // Runs after the pending list is replaced, so it sees the new pending lines.
            dropPendingOverlappingServer()
        }
        reapplyMemberDiscountAfterBasketChange()
        val ctx = if (_currentTable.value != null) "table" else "sale"
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "ITEM_REMOVE $ctx product=${line.productName} qty=$quantity remaining=${if (newQty <= 0) 0 else newQty}")
    }

    /** True when [displayIndex] refers to a server journal row. */
    fun isServerJournalLineAt(displayIndex: Int): Boolean {
        if (_currentTable.value == null) return false
        val serverSize = _serverTableItems.value.size
        return displayIndex in 0 until serverSize
    }

    /** Queues a void of (part of) a server journal line; it is sent with the next tab save. */
    fun voidServerTableLineAt(displayIndex: Int, quantityToRemove: Int): Boolean {
        // A void needs a ready journal that was loaded for this same table's ssuuid.
        val currentTable = _currentTable.value ?: return false
        if (!_tableJournalReady.value) return false
        val ssuuid = currentTable.first
        if (tableJournalLoadedSsuuid != ssuuid) return false
        val serverList = _serverTableItems.value
        if (displayIndex < 0 || displayIndex >= serverList.size) return false
        var line = serverList[displayIndex]
        // Journal quantities may be negative, so the range check uses the magnitude.
        val abs = Math.abs(line.quantity)
        if (abs == 0) return false
        // The request is clamped to 1..abs. For a line of 3, a request of 5 voids 3 and a request
        // of 0 voids 1.
        val toVoid = quantityToRemove.coerceIn(1, abs)
        if (toVoid < abs) {
            line = line.withSplitQuantity(toVoid)
        }
        val voidQty = Math.abs(line.quantity)
        // The queued void keeps the line's own sign. The journal instead receives a negated copy,
        // so the row on screen shrinks before the save.
        _pendingTabVoids.value = _pendingTabVoids.value + line
        _serverTableItems.value = mergeTabLinesInto(_serverTableItems.value, listOf(line.copy(quantity = -voidQty)))
        syncCurrentTableTotalFromJournal()
        dropPendingOverlappingServer()
        val total = "%.2f".format(line.lineTotal)
        TableActionTrace.trace(getApplication(), "TABLE_VOID_QUEUED",
            "ssuuid=$ssuuid product=${line.productName} qty=$voidQty total=$total (pending save)")
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "TABLE_VOID_QUEUED ssuuid=$ssuuid qty=$voidQty total=${line.lineTotal}")
        return true
    }

    /** Removes the line at [displayIndex], or only [quantityToRemove] of it when given. */
    fun removeBasketItemAt(displayIndex: Int, quantityToRemove: Int? = null): Boolean {
        if (_currentTable.value == null) {
            val list = _basketItems.value.toMutableList()
            if (displayIndex < 0 || displayIndex >= list.size) return false
            noteWalkInBasketRemovalStarting(list)
            val line = list[displayIndex]
            val reduced = reduceBasketLine(line, quantityToRemove)
            if (reduced == null) {
                list.removeAt(displayIndex)
            } else {
                list[displayIndex] = reduced
            }
            _basketItems.value = list
            if (list.isEmpty()) onWalkInBasketBecameEmpty()
            reapplyMemberDiscountAfterBasketChange()
            val removedQty = quantityToRemove ?: Math.abs(line.quantity)
            ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
                "ITEM_LINE_REMOVE sale product=${line.productName} qty=$removedQty")
            return true
        }
        val serverList = _serverTableItems.value
        val pendingList = _pendingItems.value
        // Server journal rows are not removed here; they go through voidServerTableLineAt.
        if (displayIndex < serverList.size) return false
        val pendingIndex = displayIndex - serverList.size
        if (pendingIndex < 0 || pendingIndex >= pendingList.size) return false
        notePendingTabRemovalStarting(pendingList)
        val line = pendingList[pendingIndex]
        val reduced = reduceBasketLine(line, quantityToRemove)
        val list = pendingList.toMutableList()
        if (reduced == null) {
            list.removeAt(pendingIndex)
        } else {
            list[pendingIndex] = reduced
        }
        _pendingItems.value = list
        if (list.isEmpty()) onPendingTabBecameEmpty()
        reapplyMemberDiscountAfterBasketChange()
        val removedQty = quantityToRemove ?: Math.abs(line.quantity)
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "ITEM_LINE_REMOVE table product=${line.productName} qty=$removedQty")
        return true
    }

    fun canRemoveBasketItemAt(displayIndex: Int): Boolean {
        if (_currentTable.value == null) {
            return displayIndex >= 0 && displayIndex < _basketItems.value.size
        }
        if (displayIndex < _serverTableItems.value.size) {
            // Server rows can only be removed when the journal is ready and in sync for saving.
            return _tableJournalReady.value && isTableJournalSyncedForSave()
        }
        val pendingIndex = displayIndex - _serverTableItems.value.size
        return pendingIndex >= 0 && pendingIndex < _pendingItems.value.size
    }

    /** Line left after removing [quantityToRemove] units, or null when the whole line goes. */
    private fun reduceBasketLine(item: BasketItem, quantityToRemove: Int?): BasketItem? {
        // A null quantity removes the whole line.
        if (quantityToRemove == null) return null
        val abs = Math.abs(item.quantity)
        val toRemove = quantityToRemove.coerceIn(1, abs)
        // The sign is kept, so a line of -4 with 1 removed becomes -3.
        val sign = if (item.quantity < 0) -1 else 1
        val newQty = item.quantity - sign * toRemove
        if (newQty == 0) return null
        // Discount shrinks in proportion to the remaining quantity.
        val ratio = Math.abs(newQty).toDouble() / abs
        // For example, quantity 4 with a 2.00 discount and 1 removed gives ratio 0.75, so the
        // discount becomes 1.50.
        return item.copy(quantity = newQty, discountAmount = item.discountAmount * ratio)
    }

    /**
     * In table mode only pending rows are candidates. With 3 server rows and 2 pending rows this
     * returns 4. It returns null when there are no pending rows.
     */
    fun defaultLineMessageDisplayIndex(): Int? {
        return if (_currentTable.value != null) {
            val pendings = _pendingItems.value
            if (pendings.isEmpty()) null
            else _serverTableItems.value.size + pendings.lastIndex
        } else {
            val basketSize = _basketItems.value.size
            if (basketSize == 0) null else basketSize - 1
        }
    }

    /** Basket or table line at [displayIndex] (null if out of range). */
    fun basketItemAtDisplayIndex(displayIndex: Int): BasketItem? {
        return if (_currentTable.value != null) {
            val serverList = _serverTableItems.value
            if (displayIndex < serverList.size) serverList.getOrNull(displayIndex)
            else _pendingItems.value.getOrNull(displayIndex - serverList.size)
        } else {
            _basketItems.value.getOrNull(displayIndex)
        }
    }

    /** Sets (or clears) an operator line note; stored on [BasketItem.configuratorSelections]. */
    fun setLineMessageAtDisplayIndex(displayIndex: Int, message: String): Boolean {
        val currentTable = _currentTable.value
        if (currentTable == null) {
            val list = _basketItems.value.toMutableList()
            if (displayIndex < 0 || displayIndex >= list.size) return false
            val item = list[displayIndex]
            val updated = withLineMessage(item.configuratorSelections, message)
            list[displayIndex] = item.copy(configuratorSelections = updated)
            _basketItems.value = list
        } else {
            val serverList = _serverTableItems.value
            // Server journal lines cannot take a line message.
            if (displayIndex < serverList.size) return false
            val pendingIndex = displayIndex - serverList.size
            val list = _pendingItems.value.toMutableList()
            if (pendingIndex < 0 || pendingIndex >= list.size) return false
            val item = list[pendingIndex]
            val updated = withLineMessage(item.configuratorSelections, message)
            list[pendingIndex] = item.copy(configuratorSelections = updated)
            _pendingItems.value = list
            // Only the pending lines get the stored table percent reapplied after the change.
            applyStoredTablePercentToPendingIfNeeded()
        }
        // The log records only the note's length and never its text.
        val trimmed = message.trim()
        // The line is read again after the update. A missing line still counts as success, because
        // the change has already been stored.
        val line = basketItemAtDisplayIndex(displayIndex) ?: return true
        val ctx = if (currentTable != null) "table" else "sale"
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "LINE_MESSAGE_SET ctx=$ctx product=${line.productName} displayIndex=$displayIndex " +
                if (trimmed.isEmpty()) "cleared" else "chars=${trimmed.length}")
        return true
    }

    /**
     * @param recordCancellationIfNonEmpty When false, does not save a cancelled-payment audit
     *        for the cleared lines.
     */
    fun clearBasket(recordCancellationIfNonEmpty: Boolean = true) {
        // In table mode only the pending additions are cleared. The server journal and queued
        // voids are left as they are.
        val toSave = if (_currentTable.value != null) _pendingItems.value else _basketItems.value
        if (toSave.isNotEmpty()) {
            val ctx = if (_currentTable.value != null) "table" else "sale"
            val total = toSave.sumOf { it.lineTotal }
            ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
                "BASKET_CLEAR $ctx items=${toSave.size} total=$total")
            if (recordCancellationIfNonEmpty) {
                // The audit runs later in a coroutine, after the flows below are emptied, so it is
                // given its own copy of the lines.
                val snapshot = toSave.toList()
                viewModelScope.launch { saveCancelledPaymentAudit(snapshot) }
            }
        }
        resetWalkInBasketAbandonSnapshot()
        resetPendingTabAbandonSnapshot()
        if (_currentTable.value != null) {
            _pendingItems.value = emptyList()
        } else {
            _basketItems.value = emptyList()
            clearAttachedMemberWithoutReprice()
            clearAppliedVoucherWithoutRestore()
            tableTabDiscountPercent = null
        }
        clearTransactionDescription()
    }

}
