package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.api.HeldSaleApi
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.UUID

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var tillConfigStore: TillConfigStore
    private lateinit var tillIdStore: TillIdStore
    private lateinit var _basketItems: MutableStateFlow<List<BasketItem>>
    private lateinit var _pendingItems: MutableStateFlow<List<BasketItem>>
    private lateinit var _currentTable: MutableStateFlow<Pair<String, String>?>
    @Volatile private var recalledHeldSaleId: String? = null

    suspend fun holdCurrentWalkInBasket(): HeldSaleOpResult = withContext(Dispatchers.IO) {
        try {
            val operatorId = heldSaleOperatorId() ?: return@withContext HeldSaleOpResult.NeedsStaff
            // With a table open, the pending items are held and the walk-in basket is left alone.
            val table = _currentTable.value != null
            val items = if (table) _pendingItems.value else _basketItems.value
            if (items.isEmpty()) return@withContext HeldSaleOpResult.EmptyBasket
            val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
            if (venueId.isEmpty()) return@withContext HeldSaleOpResult.Error("Till is not synced to a venue")
            val api = HeldSaleApi.create(getApplication()) ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")

            // Read once before the hold request, so the copy replaced below is the sale that was
            // recalled when this hold began.
            val replaceId = recalledHeldSaleId
            // Items is non-empty here, so the first product name always exists and labels the held
            // sale.
            val label = items.first().productName
            val total = items.sumOf { it.lineTotal }
            val lineItems = JSONArray().apply {
                items.forEach { put(basketItemToLineJson(it)) }
            }

            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                "HELD_SALE_HOLD_START items=${items.size} total=$total table=$table operator=$operatorId venue=$venueId till=${tillIdStore.getTillId()}"
            )

            // A new key is made on every call, so calling this again sends a new hold request.
            val result = api.hold(
                venueId = venueId,
                operatorId = operatorId,
                lineItems = lineItems,
                label = label,
                tillId = tillIdStore.getTillId(),
                idempotencyKey = UUID.randomUUID().toString(),
                operatorName = heldSaleOperatorName(),
                total = total,
            )
            // On failure the basket and the recalled id stay as they were, so a later hold can
            // still replace the old copy.
            if (!result.ok || result.id.isNullOrBlank()) {
                return@withContext HeldSaleOpResult.Error(result.error)
            }
            // A re-held recalled sale replaces its previous server copy
            if (!replaceId.isNullOrBlank() && replaceId != result.id) {
                api.delete(replaceId)
            }
            // Cleared before the basket is emptied so the next hold does not delete this new copy.
            recalledHeldSaleId = null

            // The state flows are written on the main thread, not on the IO context.
            withContext(Dispatchers.Main) {
                if (table) {
                    _pendingItems.value = emptyList()
                } else {
                    _basketItems.value = emptyList()
                }
            }
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                "HELD_SALE_HOLD id=${result.id} items=${items.size} total=$total (not a sale)",
            )
            HeldSaleOpResult.Held(label, total)
        } catch (e: Exception) {
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                "HELD_SALE_HOLD_FAILED ${e.message}",
                e,
            )
            HeldSaleOpResult.Error(e.message ?: "Could not hold sale")
        }
    }

    suspend fun listHeldSalesForOperator(): HeldSaleOpResult = withContext(Dispatchers.IO) {
        val operatorId = heldSaleOperatorId() ?: return@withContext HeldSaleOpResult.NeedsStaff
        val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
        if (venueId.isEmpty()) return@withContext HeldSaleOpResult.Error("Till is not synced to a venue")
        val api = HeldSaleApi.create(getApplication()) ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")
        val result = api.list(venueId, operatorId)
        if (!result.ok) return@withContext HeldSaleOpResult.Error(result.error)
        ComponentLogger.log(getApplication(), ComponentLogger.Component.HeldSale, "HELD_SALE_LIST count=${result.sales.size}")
        HeldSaleOpResult.Listed(result.sales)
    }

    suspend fun recallHeldSale(id: String): HeldSaleOpResult = withContext(Dispatchers.IO) {
        // A recall only fills an empty walk-in basket with no table open, so no items are
        // overwritten.
        if (_currentTable.value != null) return@withContext HeldSaleOpResult.TableOpen
        if (_basketItems.value.isNotEmpty()) return@withContext HeldSaleOpResult.BasketBusy
        val api = HeldSaleApi.create(getApplication()) ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")
        val result = api.recall(id)
        val recall = result.recall
        if (!result.ok || recall == null) return@withContext HeldSaleOpResult.Error(result.error)

        val restored = mutableListOf<BasketItem>()
        for (item in recall.items) {
            // Lines that do not parse are dropped; if none parse, the sale is not marked as
            // recalled.
            parseLineItem(item)?.let(restored::add)
        }
        if (restored.isEmpty()) return@withContext HeldSaleOpResult.Error("Held sale has no items")

        // Remembered so the next hold deletes this server copy once the new one is stored.
        recalledHeldSaleId = recall.id
        withContext(Dispatchers.Main) {
            _basketItems.value = restored
        }
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.HeldSale,
            "HELD_SALE_RECALL id=${recall.id} items=${restored.size} (not a sale until tendered or added to a table)",
        )
        HeldSaleOpResult.Recalled(restored.size)
    }

}
