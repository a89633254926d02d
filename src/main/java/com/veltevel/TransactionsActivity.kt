/*
 * Loads this till's transaction history together with a map of staff ids to names, sorts it newest
 * first and splits it into day sections that carry each day's total. The result goes to
 * TransactionHistoryAdapter, whose rows get a ShowTransactionDetailAction bound to this activity.
 * The detail dialog reads the staff map filled by that load and rebuilds receipt lines from the
 * stored items JSON. Its print button uses TransactionReceiptPrinter when the application has a
 * payment engine and otherwise prints those rebuilt lines through ReceiptPrintHelper.
 */
package com.veltevel

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltevel.compliance.receipts.TransactionReceiptPrinter
import com.veltevel.data.entities.Transaction
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.databinding.ActivityTransactionsBinding
import com.veltevel.databinding.DialogTransactionDetailBinding
import com.veltevel.print.ReceiptPrintHelper
import com.veltevel.ui.NetworkDiagnosisDialog
import com.veltevel.ui.TransactionHistoryAdapter
import com.veltevel.ui.TransactionHistoryItem
import com.veltevel.ui.VenueCurrencyFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Recent transactions of this till, by day, with a detail dialog that reprints a receipt. */
class TransactionsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTransactionsBinding
    /**
     * Staff id to display name, empty until the history load finishes; the detail dialog shows the
     * raw id for any id missing here.
     */
    private var staffNames: Map<String, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransactionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.btnDiagnose.setOnClickListener { NetworkDiagnosisDialog.show(this, this, emptyList(), false) }
        binding.transactionsList.layoutManager = LinearLayoutManager(this)
        // The adapter is attached only after the load completes, so no row can be opened before
        // staffNames is set; lifecycleScope cancels the load if the activity is destroyed.
        lifecycleScope.launch {
            val (transactions, staff) = loadTransactionHistoryWithStaff()
            staffNames = staff
            // Sorting must come before grouping: groupBy keeps first-appearance order, so days
            // come out newest first and rows inside each day stay newest first.
            val items = groupByDay(transactions.sortedWith(CreatedAtDescendingComparator1<Transaction>()))
            binding.transactionsList.adapter = TransactionHistoryAdapter(items, ShowTransactionDetailAction(this@TransactionsActivity))
            binding.transactionsEmpty.visibility = if (transactions.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Keys rows by a day string in the device locale and time zone. For example, two transactions
     * on one day with totals 12.50 and 7.50 give Section(day, 20.0) followed by both Rows.
     */
    private fun groupByDay(sorted: List<Transaction>): List<TransactionHistoryItem> {
        val dayFmt = SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault())
        return sorted.groupBy { dayFmt.format(Date(it.createdAt)) }.flatMap { (day, txns) ->
            listOf(TransactionHistoryItem.Section(day, txns.sumOf { it.total })) + txns.map { TransactionHistoryItem.Row(it) }
        }
    }

    fun showTransactionDetailDialog(txn: Transaction) {
        val b = DialogTransactionDetailBinding.inflate(layoutInflater)
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(b.root)
        // Uses a fixed UK day/month/year pattern, unlike the day headers, which follow the device
        // locale.
        val time = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(Date(txn.createdAt))
        b.txnDetailTitle.text = txn.paymentMethod.uppercase()
        b.txnDetailRef.text = txn.reference
        b.txnDetailTotal.text = VenueCurrencyFormat.format(this, txn.total)
        // listOfNotNull drops a missing table or status, so the line reads "time · Table · status"
        // or just "time · status".
        b.txnDetailMeta.text = listOfNotNull(time, txn.tableName(), txn.status).joinToString(" · ")
        // A null staffUserId gives empty text; an id with no known name shows the id itself.
        b.txnDetailStaff.text = txn.staffUserId?.let { staffNames[it] ?: it }.orEmpty()
        b.txnDetailIds.text = listOfNotNull(txn.clientTxnId, txn.saleUuid).joinToString("\n")
        b.txnDetailLines.text = ReceiptPrintHelper.receiptLinesFromItemsJson(txn.itemsJson).joinToString("\n") {
            "${it.quantity} × ${it.displayName}  ${VenueCurrencyFormat.format(this, it.lineTotal)}"
        }
        b.btnTxnDetailMore.visibility = View.GONE
        b.btnTxnDetailBack.setOnClickListener { dialog.dismiss() }
        b.btnTxnDetailDone.setOnClickListener { dialog.dismiss() }
        // The engine and the config store are read at click time, not when the dialog opens.
        b.btnTxnDetailPrint.setOnClickListener {
            val engine = (application as FlintApplication).paymentEngine
            val store = TillConfigStore(this)
            lifecycleScope.launch {
                if (engine != null) {
                    TransactionReceiptPrinter.print(this@TransactionsActivity, store, engine, txn, PrintOutcomeHandler(this@TransactionsActivity))
                } else {
                    val lines = ReceiptPrintHelper.receiptLinesFromItemsJson(txn.itemsJson)
                    ReceiptPrintHelper.executePrint(
                        this@TransactionsActivity, store, null, lines, txn.total, lines.sumOf { it.discountAmount }, txn.changeGiven, txn.paymentMethod,
                    ) { ok, err ->
                        PrintOutcomeHandler(this@TransactionsActivity)(
                            if (ok) TransactionReceiptPrinter.PrintOutcome.Sent else TransactionReceiptPrinter.PrintOutcome.Failed(err),
                        )
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Gives only the literal "Table" whenever a stored sale id exists, never an actual table name.
     */
    private fun Transaction.tableName(): String? = storedSaleId?.let { "Table" }
}
