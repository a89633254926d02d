/*
 * Records a room-charge sale once a reservation has been chosen. It builds a reference from the
 * reservation and ticket numbers and saves the transaction with the reservation details as its
 * payment JSON. It then clears the basket and table state and dismisses the dialog. Last, on the
 * UI thread, it resets the till and shows the success dialog, using the transaction id returned by
 * saveTransaction.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.data.api.ElinaEposClient
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem
import com.veltevel.ui.TaxInclusive
import org.json.JSONObject

internal class ChargeRoomPostTask(
    private val res: ElinaEposClient.Reservation,
    private val ticketNumber: String,
    private val items: List<BasketItem>,
    private val activity: MainActivity,
    private val tableId: String?,
    private val tableName: String?,
    private val dialog: Dialog,
) {
    suspend fun run() {
        // For example, reservation 123 and ticket 45 give "ROOM-123-45", which is used as both the
        // saved reference and the completed sale's reference.
        val externalId = "ROOM-${res.reservationNumber}-$ticketNumber"
        // Takes the third component of the triple computed for the basket as the completed sale's
        // total.
        val grossPence = TaxInclusive.basketNetTaxGross(items).third.toDouble()
        val priceLevelName = activity.viewModel.priceLevelNameForTransaction()
        val elinaMeta = JSONObject().apply {
            put("reservation_number", res.reservationNumber)
            put("ticket_number", ticketNumber)
            put("room_number", res.roomNumber)
        }.toString()
        // The table id goes in as storedSaleId, and changeGiven is fixed at zero for a room
        // charge.
        val txnId = activity.viewModel.saveTransaction(
            reference = externalId,
            items = items,
            paymentMethod = "room",
            paymentsJson = elinaMeta,
            changeGiven = 0.0,
            storedSaleId = tableId,
            tableName = tableName,
            priceLevelName = priceLevelName,
        )
        // The basket is cleared only after saveTransaction returns, so the save has already used
        // the items.
        activity.viewModel.clearBasket(false)
        if (tableId != null) activity.viewModel.clearCurrentTable()
        activity.clearNumpadIfOpenAmountMode()
        dialog.dismiss()
        val completedSale = CompletedSale(
            clientTxnId = txnId,
            reference = externalId,
            total = grossPence
        )
        // run is a suspend function, so these view changes are posted to the UI thread.
        activity.runOnUiThread {
            activity.resetTillLayoutAfterSale()
            activity.showPaymentSuccessDialog(
                subtitle = "Charged to room ${res.roomNumber}",
                completedSale = completedSale
            )
        }
    }
}
