/*
 * Verifies a room with the Elina client using the entered verify type and value, then updates the
 * charge-to-room dialog on the UI thread. Reservations are filtered by charge permission and
 * credit limit. The result is then shown as an error, as a single auto-selected reservation, or as
 * a list to pick from. The chosen reservation is written into the shared Ref, which the dialog
 * reads. Every error path resets the Ref to null, and showReservation both sets it and enables
 * confirm. Any exception thrown by the request goes to showFailure.
 */
package com.veltevel

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltevel.data.api.ElinaEposClient
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.databinding.DialogChargeToRoomBinding
import kotlin.jvm.internal.Ref

internal class ChargeRoomVerifyTask(
    private val activity: MainActivity,
    private val url: String,
    private val elinaStore: ElinaConfigStore,
    private val verifyType: String,
    private val value: String,
    private val dialog: Dialog,
    private val binding: DialogChargeToRoomBinding,
    private val total: Double,
    private val selectedReservation: Ref.ObjectRef<ElinaEposClient.Reservation?>,
) {
    suspend fun run() {
        try {
            // A new client is built for each call from the stored credentials, and a missing
            // username or password is passed as an empty string.
            val result = ElinaEposClient(activity, url, elinaStore.getUsername().orEmpty(), elinaStore.getPassword().orEmpty())
                .verifyRoom(verifyType, value)
            activity.runOnUiThread { showResult(result) }
        } catch (ex: Exception) {
            activity.runOnUiThread { showFailure(ex) }
        }
    }

    private fun showResult(result: ElinaEposClient.VerifyRoomResult) {
        // The dialog may have been dismissed while the request ran, and in that case nothing is
        // updated.
        if (!dialog.isShowing) return
        // Verify is enabled again so the user can retry with another value.
        binding.btnChargeRoomVerify.isEnabled = true
        when {
            // A failed call and a successful call with no reservations are both handled as an
            // error.
            !result.success || result.reservations.isEmpty() -> {
                binding.chargeRoomResultText.visibility = View.GONE
                binding.chargeRoomGuestList.visibility = View.GONE
                binding.chargeRoomResultError.visibility = View.VISIBLE
                // The server's message is used unless it is null or blank.
                val errMsg = result.errorMessage?.takeIf(String::isNotBlank) ?: "No result.\nAsk Alex."
                binding.chargeRoomResultError.text = errMsg
                selectedReservation.element = null
                activity.showElinaVerifyFailedDialog(errMsg)
            }
            else -> {
                // The credit limit is compared against the total times 100; a limit of zero or less means no limit.
                val availableReservations = result.reservations.filter { res ->
                    res.isChargeAllowed && (res.creditLimit <= 0 || (total * 100) <= res.creditLimit)
                }
                when {
                    availableReservations.isEmpty() -> {
                        // The error text is based only on the first reservation, even when several
                        // were rejected.
                        val res0 = result.reservations.first()
                        binding.chargeRoomResultText.visibility = View.GONE
                        binding.chargeRoomGuestList.visibility = View.GONE
                        binding.chargeRoomResultError.visibility = View.VISIBLE
                        binding.chargeRoomResultError.text = when {
                            !res0.isChargeAllowed -> "Charge not allowed for this room"
                            // The limit is divided by 100 for display, so a limit of 2000 is shown
                            // as fmt(20.0).
                            res0.creditLimit > 0 && total * 100 > res0.creditLimit -> "Amount exceeds credit limit (${activity.fmt(res0.creditLimit / 100.0)})"
                            else -> "No chargeable rooms found"
                        }
                        selectedReservation.element = null
                    }
                    // A single chargeable reservation is selected at once, with no list shown.
                    availableReservations.size == 1 -> {
                        val res = availableReservations.first()
                        binding.chargeRoomResultError.visibility = View.GONE
                        binding.chargeRoomGuestList.visibility = View.GONE
                        showReservation(res)
                    }
                    else -> {
                        binding.chargeRoomResultText.visibility = View.GONE
                        binding.chargeRoomResultError.visibility = View.GONE
                        binding.chargeRoomGuestList.visibility = View.VISIBLE
                        binding.chargeRoomGuestList.layoutManager = LinearLayoutManager(activity)
                        // Tapping a row calls showReservation, which selects that reservation,
                        // enables confirm and hides the list.
                        binding.chargeRoomGuestList.adapter = ChargeRoomGuestAdapter(availableReservations) { res -> showReservation(res) }
                        // The selection is cleared so an earlier pick does not carry over while
                        // the user chooses from the list.
                        selectedReservation.element = null
                        binding.btnChargeRoomConfirm.isEnabled = false
                    }
                }
            }
        }
    }

    private fun showReservation(res: ElinaEposClient.Reservation) {
        selectedReservation.element = res
        binding.btnChargeRoomConfirm.isEnabled = true
        // trim removes the stray space when a first or last name is empty.
        val guestNames = res.guests.joinToString(", ") { g -> "${g.firstName} ${g.lastName}".trim() }
        binding.chargeRoomResultText.text = "Room ${res.roomNumber} · $guestNames\nReservation: ${res.reservationNumber}"
        binding.chargeRoomResultText.visibility = View.VISIBLE
        binding.chargeRoomGuestList.visibility = View.GONE
    }

    private fun showFailure(ex: Exception) {
        // This is the same dismissed-dialog check as in showResult.
        if (dialog.isShowing) {
            binding.btnChargeRoomVerify.isEnabled = true
            binding.chargeRoomResultText.visibility = View.GONE
            binding.chargeRoomResultError.visibility = View.VISIBLE
            // The exception's message is used if it has one.
            val msg = ex.message ?: "Verification failed"
            binding.chargeRoomResultError.text = msg
            selectedReservation.element = null
            activity.showElinaVerifyFailedDialog(msg)
        }
    }
}
