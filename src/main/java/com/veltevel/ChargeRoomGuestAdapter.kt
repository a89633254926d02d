/*
 * Lists room reservations in a RecyclerView, one row per reservation, and passes the tapped
 * reservation to the onSelect callback. Rows are inflated from the item binding and rebound as
 * they scroll. The list is fixed when the adapter is built.
 */
package com.veltevel

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.api.ElinaEposClient
import com.veltevel.databinding.ItemChargeRoomGuestBinding

internal class ChargeRoomGuestAdapter(
    private val reservations: List<ElinaEposClient.Reservation>,
    private val onSelect: (ElinaEposClient.Reservation) -> Unit
) : RecyclerView.Adapter<ChargeRoomGuestAdapter.VH>() {
    class VH(val binding: ItemChargeRoomGuestBinding) : RecyclerView.ViewHolder(binding.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemChargeRoomGuestBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = reservations[position]
        // Each guest becomes a first and last name, trimmed so that a blank part leaves no stray
        // space. No guests gives an empty string.
        val guestNames = r.guests.joinToString(", ") { "${it.firstName} ${it.lastName}".trim() }
        holder.binding.guestRoomName.text = "Room ${r.roomNumber}$guestNames"
        holder.binding.guestReservation.text = "Reservation: ${r.reservationNumber}"
        // The listener is set again on every bind, so a recycled row reports the reservation it
        // now shows.
        holder.binding.root.setOnClickListener { onSelect(r) }
    }
    override fun getItemCount() = reservations.size
}
