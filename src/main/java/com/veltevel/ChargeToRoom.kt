/*
 * Charges a reservation's room for a ticket through the EPOS client, then reports back on the UI
 * thread. It suspends on the network call first and only then posts to the UI thread. On success
 * it launches ChargeRoomPostTask with the current table. On failure it re-enables the confirm
 * button and shows the error.
 */
package com.veltevel

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import com.veltevel.data.api.ElinaEposClient
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.databinding.DialogChargeToRoomBinding
import com.veltevel.ui.BasketItem
import kotlinx.coroutines.launch

internal suspend fun chargeToRoom(
    activity: MainActivity,
    store: ElinaConfigStore,
    reservation: ElinaEposClient.Reservation,
    ticketNumber: String,
    details: List<ElinaEposClient.TicketDetail>,
    posDate: String,
    binding: DialogChargeToRoomBinding,
    items: List<BasketItem>,
    dialog: Dialog,
) {
    // The base URL must be set, or `!!` throws. A missing username or password becomes an empty
    // string.
    val client = ElinaEposClient(activity, store.getBaseUrl()!!, store.getUsername() ?: "", store.getPassword() ?: "")
    val result = client.chargeRoom(reservation.reservationNumber, ticketNumber, details, posDate)
    activity.runOnUiThread {
        if (result.success) {
            // Read on the UI thread. Both values are null when no table is current.
            val tableId = activity.viewModel.currentTable.value?.first
            val tableName = activity.viewModel.currentTable.value?.second
            activity.lifecycleScope.launch {
                ChargeRoomPostTask(reservation, ticketNumber, items, activity, tableId, tableName, dialog).run()
            }
        } else {
            // Re-enabled so the charge can be tried again.
            binding.btnChargeRoomConfirm.isEnabled = true
            TillToast.show(activity, result.errorMessage ?: "Charge failed", android.widget.Toast.LENGTH_LONG)
        }
    }
}
