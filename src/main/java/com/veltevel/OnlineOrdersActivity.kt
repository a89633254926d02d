/*
 * Shows the venue's pending online orders from the local database and keeps the list current while
 * the screen is visible. The DAO flow is collected only while the activity is started, and each
 * emitted list goes to the adapter, which redraws every row. A row shows the reference (or the
 * order id), the formatted total, a status label and a summary of lines from the stored payload.
 * Only rows in "awaiting_payment" show a Pay button, and it brings MainActivity forward with that
 * order's id as an extra.
 */
package com.veltevel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingOnlineOrder
import com.veltevel.data.online.OnlineOrderPayloadMapper
import com.veltevel.ui.VenueCurrencyFormat
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Venue-side list of [PendingOnlineOrder] rows. */
class OnlineOrdersActivity : AppCompatActivity() {

    /**
     * The status is checked again here, so a call for an order in any other status does nothing.
     */
    private val adapter = OnlineOrdersAdapter { order ->
        if (order.status == "awaiting_payment") {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("extra_pay_online_order_id", order.orderId)
                // REORDER_TO_FRONT reuses a MainActivity already in the task instead of stacking a
                // new one. SINGLE_TOP delivers the intent through onNewIntent when that activity
                // is already on top.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_orders)

        findViewById<View>(R.id.btnOnlineOrdersBack).setOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.onlineOrdersList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val emptyView = findViewById<TextView>(R.id.onlineOrdersEmpty)

        lifecycleScope.launch {
            // The block is cancelled when the activity stops and restarted when it starts again,
            // so no view updates are applied while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val dao = AppDatabase.getInstance(this@OnlineOrdersActivity).onlineOrderDao()
                // If a newer list arrives before the current one is handled, collectLatest cancels
                // the older handling. An empty list hides the RecyclerView and shows the empty
                // text instead.
                dao.observeAll().collectLatest { items ->
                    adapter.submitList(items)
                    val empty = items.isEmpty()
                    list.visibility = if (empty) View.GONE else View.VISIBLE
                    emptyView.visibility = if (empty) View.VISIBLE else View.GONE
                }
            }
        }
    }

    private class OnlineOrdersAdapter(
        private val onPay: (PendingOnlineOrder) -> Unit,
    ) : RecyclerView.Adapter<OnlineOrdersAdapter.VH>() {

        /**
         * Each call to submitList replaces this list as a whole, without any diffing.
         */
        private var items: List<PendingOnlineOrder> = emptyList()

        fun submitList(list: List<PendingOnlineOrder>) {
            items = list
            // Every visible row is rebound on each emission, even when only one order changed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_online_order, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onPay)
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(order: PendingOnlineOrder, onPay: (PendingOnlineOrder) -> Unit) {
                val ref = itemView.findViewById<TextView>(R.id.onlineOrderRef)
                // A null or blank reference falls back to the order id, so a reference of "  "
                // displays the orderId.
                ref.text = order.reference?.takeIf { it.isNotBlank() } ?: order.orderId

                itemView.findViewById<TextView>(R.id.onlineOrderTotal).text =
                    VenueCurrencyFormat.format(itemView.context, order.total)

                val status = itemView.findViewById<TextView>(R.id.onlineOrderStatus)
                // Any status other than "paid" or "prepaid_online", including unknown values,
                // shows the awaiting label.
                status.text = when (order.status) {
                    "paid" ->
                        itemView.context.getString(R.string.online_orders_status_paid)
                    "prepaid_online" ->
                        itemView.context.getString(R.string.online_orders_status_prepaid)
                    else -> itemView.context.getString(R.string.online_orders_status_awaiting)
                }

                itemView.findViewById<TextView>(R.id.onlineOrderLines).text =
                    OnlineOrderPayloadMapper.formatLinesForDisplay(order.payloadJson)

                val payBtn = itemView.findViewById<MaterialButton>(
                    R.id.btnOnlineOrderPay,
                )
                val canPay = order.status == "awaiting_payment"
                // Visibility is set on every bind because a recycled row keeps the button state of
                // the order it showed before.
                payBtn.visibility = if (canPay) View.VISIBLE else View.GONE
                // The listener is replaced on each bind, so a recycled row never pays for the
                // order it previously showed.
                payBtn.setOnClickListener {
                    if (canPay) onPay(order)
                }
            }
        }
    }
}
