/*
 * Stores each incoming web order event as a pending online order and sends its basket lines to
 * kitchen printing. recordIncoming runs on the IO dispatcher and ignores events for orders already
 * paid. Otherwise it inserts the row or updates it. While the row is not marked kitchenQueued,
 * every event maps the payload to basket items again and retries queueing the prints. After that,
 * only changed order data is written. resolveStatusForUpdate picks the stored status on updates.
 */
package com.veltevel.data.online

import android.app.Application
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingOnlineOrder
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.localapi.WebOrderEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OnlineOrderInbox {

    suspend fun recordIncoming(
        app: Application,
        event: WebOrderEvent,
    ) = withContext(Dispatchers.IO) {
        val payload = event.payload
        // A missing or blank uuid falls back to the event's local order id, so repeat events for
        // one order reach the same row.
        val id = payload.optString("uuid", "").ifBlank { event.localOrderId }
        val db = AppDatabase.getInstance(app)
        val dao = db.onlineOrderDao()
        val existing = dao.getById(id)
        // A paid row is left as it is, payload included.
        if (existing != null && existing.status == "paid") {
            return@withContext
        }
        // A missing or non-finite total is stored as 0.0.
        val total = payload.optDouble("total", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() } ?: 0.0
        // The event's externalRef wins over the payload reference, and blank values become null.
        val ref = event.externalRef?.takeIf { it.isNotBlank() }
            ?: payload.optString("reference", "").takeIf { it.isNotBlank() }
        val notes = payload.optString("notes", "").takeIf { it.isNotBlank() }
        val prepaid = OnlineOrderPayloadMapper.isPrepaid(payload)

        if (existing == null || !existing.kitchenQueued) {
            if (existing != null) {
                val status = resolveStatusForUpdate(existing.status, prepaid)
                // The 0.0001 tolerance keeps tiny floating-point differences from causing a write.
                val unchanged = status == existing.status &&
                    existing.payloadJson == payload.toString() &&
                    kotlin.math.abs(existing.total - total) <= 0.0001
                if (!unchanged) {
                    dao.updatePayloadMeta(id, payload.toString(), total, status, ref, notes)
                }
            } else {
                dao.insert(
                    PendingOnlineOrder(
                        orderId = id,
                        payloadJson = payload.toString(),
                        reference = ref,
                        notes = notes,
                        total = total,
                        status = if (prepaid) "prepaid_online" else "awaiting_payment",
                        kitchenQueued = false,
                    ),
                )
            }
            val tillCfg = TillConfigStore(app)
            val resolvedCtx = ProductLocationResolver.contextFrom(tillCfg)
            val lines = OnlineOrderPayloadMapper.basketItemsFromPayload(db, payload, resolvedCtx)
            // With no mapped lines, the row stays unqueued, so a later event tries again.
            val kitchenQueued = if (lines.isEmpty()) {
                false
            } else {
                OnlineOrderKitchenHelper.queueKitchenPrints(
                    app,
                    lines,
                    id,
                    ref ?: notes,
                )
            }
            dao.setKitchenQueued(id, kitchenQueued)
        } else {
            // Already sent to the kitchen: only refresh the stored order data.
            val status = resolveStatusForUpdate(existing.status, prepaid)
            if (status != existing.status ||
                existing.payloadJson != payload.toString() ||
                existing.total != total ||
                existing.reference != ref ||
                existing.notes != notes
            ) {
                dao.updatePayloadMeta(id, payload.toString(), total, status, ref, notes)
            }
        }
    }

    // A paid or prepaid status is never downgraded by an update.
    internal fun resolveStatusForUpdate(
        currentStatus: String,
        prepaid: Boolean,
    ): String = when {
        // For example, awaiting_payment with prepaid true becomes prepaid_online, while
        // prepaid_online with prepaid false stays prepaid_online.
        currentStatus == "paid" -> "paid"
        currentStatus == "prepaid_online" -> "prepaid_online"
        prepaid -> "prepaid_online"
        else -> "awaiting_payment"
    }
}
