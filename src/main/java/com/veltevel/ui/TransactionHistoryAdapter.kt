/*
 * Renders a flat list of history entries in a RecyclerView. Section entries become header rows
 * with a title and a formatted total, and Row entries become transaction rows. getItemViewType
 * maps each entry to a view type, onCreateViewHolder inflates the matching binding, and
 * onBindViewHolder casts the holder back and binds the entry, so these two mappings must stay
 * paired. Row holders get their icon from TransactionListIconResolver and report clicks through
 * onTransactionClick, passing the transaction they last bound.
 */
package com.veltevel.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.R
import com.veltevel.data.entities.Transaction
import com.veltevel.databinding.ItemTransactionRowBinding
import com.veltevel.databinding.ItemTransactionSectionHeaderBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The list is read by position on every call, so it must not change unless the adapter is
 * notified. The click callback defaults to doing nothing.
 */
class TransactionHistoryAdapter(
    private val items: List<TransactionHistoryItem>,
    private val onTransactionClick: (Transaction) -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_SECTION = 0
        private const val VIEW_TYPE_ROW = 1
    }

    // The when is exhaustive over the sealed class, so a new item subtype forces a new view type
    // here.
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is TransactionHistoryItem.Section -> VIEW_TYPE_SECTION
        is TransactionHistoryItem.Row -> VIEW_TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than VIEW_TYPE_SECTION builds a row holder. Both bindings inflate
        // with attachToParent false, so RecyclerView adds the view itself.
        return when (viewType) {
            VIEW_TYPE_SECTION -> SectionViewHolder(
                ItemTransactionSectionHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                ),
            )
            else -> RowViewHolder(
                ItemTransactionRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                ),
                onTransactionClick,
            )
        }
    }

    // These casts hold only because getItemViewType and onCreateViewHolder pair Section with
    // SectionViewHolder and Row with RowViewHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is TransactionHistoryItem.Section -> (holder as SectionViewHolder).bind(item)
            is TransactionHistoryItem.Row -> (holder as RowViewHolder).bind(item.transaction)
        }
    }

    override fun getItemCount(): Int = items.size

    class SectionViewHolder(private val binding: ItemTransactionSectionHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(section: TransactionHistoryItem.Section) {
            binding.sectionTitle.text = section.title
            binding.sectionTotal.text = VenueCurrencyFormat.format(
                binding.root.context,
                section.total,
            )
        }
    }

    class RowViewHolder(
        private val binding: ItemTransactionRowBinding,
        private val onTransactionClick: (Transaction) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Formats in 24-hour hours and minutes, so 14:05 local time shows "14:05". One formatter
         * is kept per holder and reused across binds.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        /**
         * Holds the transaction from the latest bind, so the single listener set in init reports
         * the row currently shown. It is null until the first bind, and a click before then does
         * nothing.
         */
        private var boundTxn: Transaction? = null

        init {
            binding.root.setOnClickListener {
                boundTxn?.let(onTransactionClick)
            }
        }

        fun bind(txn: Transaction) {
            boundTxn = txn
            val context = binding.root.context

            binding.transactionTime.text = timeFormat.format(Date(txn.createdAt))
            binding.transactionTotal.text = VenueCurrencyFormat.format(context, txn.total)

            // The four special types get fixed strings. Any other type falls back to the payment
            // method with its first character upper-cased, so "cash" becomes "Cash".
            val typeLabel = when (txn.transactionType) {
                "cancelled" -> context.getString(R.string.txn_type_cancelled)
                "no_sale" -> context.getString(R.string.txn_type_no_sale)
                "return" -> context.getString(R.string.txn_type_return)
                "online_payment" -> context.getString(R.string.txn_type_online_payment)
                else -> txn.paymentMethod.replaceFirstChar { it.uppercase() }
            }
            // A transaction counts as synced once uploadedAt is set, whatever its type.
            val synced = txn.uploadedAt != null
            val syncLabel = if (synced) {
                context.getString(R.string.txn_synced)
            } else {
                context.getString(R.string.txn_pending_sync)
            }
            binding.transactionTypeLabel.text = "$typeLabel \u00b7 $syncLabel"

            val paymentIcon = TransactionListIconResolver.resolve(txn)
            binding.transactionPaymentIcon.setImageResource(paymentIcon.iconRes)
            ImageViewCompat.setImageTintList(
                binding.transactionPaymentIcon,
                ColorStateList.valueOf(paymentIcon.tintColor),
            )
            binding.transactionPaymentIcon.contentDescription =
                context.getString(paymentIcon.contentDescriptionRes)

            // These are the same two types the resolver maps to the void icon, and they take
            // precedence over the sync state.
            val isFailed = txn.transactionType == "cancelled" || txn.transactionType == "no_sale"
            // Every branch sets the status symbol, both colours and the strike-through flag,
            // because a recycled holder keeps whatever its previous bind left. Without the resets,
            // a normal row could show a struck-out red total.
            if (isFailed) {
                binding.transactionStatusIcon.text = "✗"
                binding.transactionStatusIcon.setTextColor(
                    ContextCompat.getColor(context, R.color.txn_status_fail),
                )
                binding.transactionTotal.setTextColor(
                    ContextCompat.getColor(context, R.color.txn_status_fail),
                )
                binding.transactionTotal.paintFlags =
                    binding.transactionTotal.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            } else if (synced) {
                binding.transactionStatusIcon.text = "✓"
                binding.transactionStatusIcon.setTextColor(
                    ContextCompat.getColor(context, R.color.txn_status_ok),
                )
                binding.transactionTotal.setTextColor(
                    ContextCompat.getColor(context, R.color.txn_amount),
                )
                binding.transactionTotal.paintFlags =
                    binding.transactionTotal.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
            } else {
                binding.transactionStatusIcon.text = "✗"
                binding.transactionStatusIcon.setTextColor(
                    ContextCompat.getColor(context, R.color.txn_status_pending),
                )
                binding.transactionTotal.setTextColor(
                    ContextCompat.getColor(context, R.color.txn_amount),
                )
                binding.transactionTotal.paintFlags =
                    binding.transactionTotal.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        }
    }
}
