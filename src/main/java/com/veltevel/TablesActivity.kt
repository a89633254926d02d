/*
 * Shows the venue's open tables as a selectable list and returns the chosen table to the calling
 * screen as an activity result. Tables load from the repository's cache first and are then
 * refreshed from the server. A separate full sync can be started by hand, and when either load
 * fails the list stays in place and the sync button is tinted. Selecting a row through
 * TablesAdapter reveals the action buttons, which either print the table's bill or finish with the
 * table's ssuuid, name, total and an action code. A number-pad dialog creates new tables after
 * checking for an existing one with the same name, each row can show a QR code built from the
 * repository's table URL, and intent extras decide pick-only mode and which table counts as the
 * merge source.
 */
package com.veltevel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TableSyncSinceStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.TableServiceRepository
import com.veltevel.databinding.ActivityTablesBinding
import com.veltevel.databinding.DialogCreateTableBinding
import com.veltevel.databinding.DialogTableDuplicateBinding
import com.veltevel.databinding.DialogTableQrBinding
import com.veltevel.databinding.ItemTableBinding
import com.veltevel.ui.SystemBarInsets
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.VenueCurrencyFormat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.EnumMap

class TablesActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivityTablesBinding
    /**
     * The stores and repository are lazy, so each is built on first use, after the activity has a
     * context. The repository receives the application context and the same three store instances
     * used here.
     */
    private val tokenStore by lazy { SyncTokenStore(this) }
    private val tillIdStore by lazy { TillIdStore(this) }
    internal val tillConfigStore by lazy { TillConfigStore(this) }
    private val tableSyncSinceStore by lazy { TableSyncSinceStore(this) }
    internal val tableRepo by lazy { TableServiceRepository(applicationContext, tokenStore, tillIdStore, tableSyncSinceStore) }
    /**
     * Null until onCreate builds it, and every use goes through a safe call, so a callback that
     * runs earlier does nothing.
     */
    internal var tableAdapter: TablesAdapter? = null

    /** When true: selection-only mode. Hide Print, Merge; "Open" becomes "Select". */
    private var pickOnly: Boolean = false

    /**
     * Returns the trimmed merge source ssuuid, or null when the extra is absent, empty or only
     * whitespace, so a value of spaces counts as no merge source.
     */
    private fun getMergeSourceSsuuid(): String? = intent.getStringExtra(EXTRA_MERGE_SOURCE_SSUUID)?.trim()?.takeIf { it.isNotEmpty() }
    private val hasBasketItems: Boolean get() = intent.getBooleanExtra(EXTRA_HAS_BASKET_ITEMS, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTablesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(this, binding.root)
        // Here pick-only mode only relabels the title and the Open button and hides Print; Merge
        // is kept hidden by updateTableActionButtons.
        pickOnly = intent.getBooleanExtra(EXTRA_PICK_ONLY, false)
        if (pickOnly) {
            binding.tablesScreenTitle.text = "Select table"
            binding.btnTablePrint?.visibility = View.GONE
            binding.btnTableOpen?.text = "Select"
        }

        binding.btnBack.setOnClickListener {
            finish()
        }

        binding.btnSyncAll.setOnClickListener {
            runFullSync()
        }

        binding.btnCreateTable.setOnClickListener {
            showCreateTableDialog()
        }

        binding.tablesList.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty with no selection and is filled by loadTables from onResume. A
        // row tap only records the selection and refreshes the buttons; it never finishes the
        // screen.
        tableAdapter = TablesAdapter(
            emptyList(),
            null,
            onItemClick = { item ->
                tableAdapter?.selectItem(item)
                updateTableActionButtons()
            },
            onQrClick = { item -> showTableQrDialog(item.ssuuid, item.name) }
        )
        binding.tablesList.adapter = tableAdapter

        binding.btnTablePrint?.setOnClickListener {
            // With nothing selected the tap is ignored.
            val item = tableAdapter?.selectedItem ?: return@setOnClickListener
            printTableBill(item.ssuuid, item.name, item.total)
        }
        binding.btnTableMerge?.setOnClickListener {
            tableAdapter?.selectedItem?.let { item ->
                finishWithTableResult(item.ssuuid, item.name, item.total.toDouble(), ACTION_MERGE_TABLE)
            }
        }
        binding.btnTableOpen?.setOnClickListener {
            val item = tableAdapter?.selectedItem ?: return@setOnClickListener
            finishWithTableResult(item.ssuuid, item.name, item.total.toDouble(), ACTION_OPEN)
        }
    }

    /**
     * Runs after each row tap and hides the whole action bar whenever nothing is selected.
     */
    internal fun updateTableActionButtons() {
        val item = tableAdapter?.selectedItem
        if (item == null) {
            binding.tableActionButtons?.visibility = View.GONE
            return
        }
        binding.tableActionButtons?.visibility = View.VISIBLE
        // Merge is offered only in Merge mode and only onto a table other than the source.
        val mergeSourceSsuuid = getMergeSourceSsuuid()
        // Pick-only mode also suppresses Merge. With merge source a1, selecting a1 hides Merge and
        // selecting b2 shows it.
        val showMerge = !pickOnly && mergeSourceSsuuid != null && mergeSourceSsuuid != item.ssuuid
        binding.btnTableMerge?.visibility = if (showMerge) View.VISIBLE else View.GONE
    }

    /**
     * Packs the chosen table into the result intent and closes the screen. EXTRA_NEW_TABLE is
     * written only when true, so a reader must default it to false, and the total always travels
     * as a Double.
     */
    private fun finishWithTableResult(ssuuid: String, name: String, total: Double, action: String, isNewTable: Boolean = false) {
        val result = Intent().apply {
            putExtra(EXTRA_SSUUID, ssuuid)
            putExtra(EXTRA_TABLE_NAME, name)
            putExtra(EXTRA_TABLE_TOTAL, total)
            putExtra(EXTRA_TABLE_ACTION, action)
            if (isNewTable) putExtra(EXTRA_NEW_TABLE, true)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onResume() {
        super.onResume()
        VenueBranding.applyActivity(this)
        // Rebinds the current rows so the branding just applied reaches them, before loadTables
        // replaces the data.
        tableAdapter?.notifyDataSetChanged()
        loadTables()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the system bars each time the window regains focus, but only when the config
        // reports isEclineHardware.
        if (hasFocus && TillConfigStore(this).isEclineHardware) {
            SystemBarInsets.hideSystemBars(this)
        }
    }

    /**
     * Loads in two stages: the cached list is shown first, then replaced by the server list. With
     * no venue id it shows a message, empties the list and never calls the repository.
     */
    internal fun loadTables() {
        val venueId = tillConfigStore.venueId.orEmpty()
        if (venueId.isBlank()) {
            binding.tablesProgress.visibility = View.GONE
            binding.tablesEmpty.visibility = View.VISIBLE
            binding.tablesEmpty.text = "Venue not set. Sync till config first."
            // Drops any earlier click listener, so tapping the message row does nothing.
            binding.tablesEmpty.setOnClickListener(null)
            tableAdapter?.setItems(emptyList())
            return
        }

        // Normal loads keep the sync button unhighlighted and show no blocking loader.
        setSyncAllButtonHighlight(false)
        binding.tablesLoadingOverlay.visibility = View.GONE
        binding.tablesProgress.visibility = View.GONE

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so a load still running at that point is dropped.
        lifecycleScope.launch {
            // Show cached tables first, then refresh from the server
            val cached = tableRepo.getCachedOpenTables(venueId)
            withContext(Dispatchers.Main) {
                tableAdapter?.setItems(cached)
                binding.tablesEmpty.visibility = if (cached.isEmpty()) View.VISIBLE else View.GONE
            }

            try {
                val result = tableRepo.listOpenStoredSales(venueId)
                withContext(Dispatchers.Main) {
                    tableAdapter?.setItems(result.list)
                    binding.tablesEmpty.visibility = if (result.list.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                // The empty label keeps whatever the cached pass set, because only the list and
                // the button are updated here.
                withContext(Dispatchers.Main) {
                    // Keep the cached tables on screen and flag the sync button
                    tableAdapter?.setItems(cached)
                    setSyncAllButtonHighlight(true)
                }
            }
        }
    }

    /**
     * When showRed is true, the button gets a fixed red tint and white text. When false,
     * VenueBranding restyles it, so every success path has to call this with false to undo an
     * earlier failure.
     */
    internal fun setSyncAllButtonHighlight(showRed: Boolean) {
        if (showRed) {
            val red = Color.parseColor("#dc2626")
            binding.btnSyncAll.backgroundTintList = ColorStateList.valueOf(red)
            binding.btnSyncAll.setTextColor(android.graphics.Color.WHITE)
        } else {
            // Reset to venue theme.
            VenueBranding.styleActionButton(binding.btnSyncAll, primary = false)
        }
    }

    /**
     * Manual refresh through the repository's full-sync call. The button is disabled while the
     * request runs so it cannot be started twice, and it is re-enabled on both success and
     * failure.
     */
    private fun runFullSync() {
        val venueId = tillConfigStore.venueId.orEmpty()
        if (venueId.isBlank()) {
            TillToast.show(this, "Venue not set", Toast.LENGTH_SHORT)
            return
        }

        binding.btnSyncAll.isEnabled = false
        // Full sync shows no blocking overlay.
        binding.tablesProgress.visibility = View.GONE
        binding.tablesLoadingOverlay.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val items = tableRepo.listOpenStoredSalesFullSync(venueId)
                withContext(Dispatchers.Main) {
                    binding.btnSyncAll.isEnabled = true
                    setSyncAllButtonHighlight(false)
                    tableAdapter?.setItems(items)
                    binding.tablesEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.btnSyncAll.isEnabled = true
                    setSyncAllButtonHighlight(true)
                    TillToast.show(this@TablesActivity, "Sync failed: ${e.message}", Toast.LENGTH_LONG)
                }
            }
        }
    }

    // Create Table Dialog
    private fun showCreateTableDialog() {
        // The dialog's state lives in the local values below and is captured by the listeners, so
        // each opening starts fresh.
        val dialogBinding = DialogCreateTableBinding.inflate(LayoutInflater.from(this))
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        
        // Holds the digits typed on the pad. isTextMode decides whether the name comes from this
        // buffer or from the text field.
        val numberInput = StringBuilder()
        var isTextMode = false
        
        // Only number mode drives this label; in text mode the field itself shows the name.
        fun updateDisplay() {
            if (!isTextMode) {
                dialogBinding.tableDisplay.text = if (numberInput.isEmpty()) "Table" else "Table $numberInput"
            }
        }
        
        // Number mode prefixes the digits: pressing 1 then 2 gives Table 12, and pressing 0 then 7
        // gives Table 07, because digits are appended as text. With no digits it returns Table,
        // which Create refuses.
        fun getTableName(): String {
            return if (isTextMode) {
                dialogBinding.inputTableName.text.toString().trim()
            } else {
                numberInput.toString().let { if (it.isBlank()) "Table" else "Table $it" }
            }
        }
        
        // Number pad clicks
        listOf(
            dialogBinding.btnNum0 to "0",
            dialogBinding.btnNum1 to "1",
            dialogBinding.btnNum2 to "2",
            dialogBinding.btnNum3 to "3",
            dialogBinding.btnNum4 to "4",
            dialogBinding.btnNum5 to "5",
            dialogBinding.btnNum6 to "6",
            dialogBinding.btnNum7 to "7",
            dialogBinding.btnNum8 to "8",
            dialogBinding.btnNum9 to "9"
        ).forEach { (btn, num) ->
            btn?.setOnClickListener {
                // Pad buttons absent from the binding are null and get no listener. Each press
                // appends one digit, with no length limit.
                numberInput.append(num)
                updateDisplay()
            }
        }
        
        // Clear button
        dialogBinding.btnNumClear?.setOnClickListener {
            numberInput.clear()
            updateDisplay()
        }
        
        // Switch to text mode
        dialogBinding.btnChangeToText?.setOnClickListener {
            // Carries the typed digits over as a prefilled name, so a pad entry of 5 becomes Table
            // 5 in the field and can be edited rather than retyped.
            isTextMode = true
            dialogBinding.calculatorMode.visibility = View.GONE
            dialogBinding.textMode.visibility = View.VISIBLE
            dialogBinding.inputTableName.setText(if (numberInput.isNotEmpty()) "Table $numberInput" else "")
            dialogBinding.inputTableName.requestFocus()
            dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        
        // Switch to number mode
        dialogBinding.btnChangeToNumber?.setOnClickListener {
            // Going back to the pad discards both the digits and any typed text, so the name
            // starts empty.
            isTextMode = false
            numberInput.clear()
            dialogBinding.inputTableName.setText("")
            dialogBinding.textMode.visibility = View.GONE
            dialogBinding.calculatorMode.visibility = View.VISIBLE
            updateDisplay()
        }
        
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnCreate.setOnClickListener {
            val name = getTableName()
            // Blank names and the bare placeholder Table are refused whichever mode produced them,
            // and the dialog stays open for another try.
            if (name.isBlank() || name == "Table") {
                TillToast.show(this, "Enter a table name or number", Toast.LENGTH_SHORT)
                return@setOnClickListener
            }
            val venueId = tillConfigStore.venueId.orEmpty()
            if (venueId.isBlank()) {
                // Without a venue no table can be created, so the dialog closes instead of waiting
                // for input.
                TillToast.show(this, "Venue not set. Sync till config first (Manager → Sync).", Toast.LENGTH_LONG)
                dialog.dismiss()
                return@setOnClickListener
            }
            // The dialog is dismissed before the request starts, so any later error appears as a
            // toast over the list screen.
            dialog.dismiss()
            createTable(venueId, name)
        }
        
        dialog.show()
        // Branding is posted to the decor view so that it runs after show has attached the
        // dialog's views.
        dialog.window?.decorView?.post { VenueBranding.applyPaymentDialog(dialog) }
    }

    // Print Bill
    private fun printTableBill(ssuuid: String, tableName: String, totalFromList: Double) {
        // Print and Open are disabled and an overlay is shown while the bill is fetched; the
        // failure branch undoes all of these.
        binding.btnTablePrint?.isEnabled = false
        binding.btnTableOpen?.isEnabled = false
        binding.tablesLoadingOverlay?.visibility = View.VISIBLE
        binding.tablesLoadingText?.text = "Printing bill..."
        lifecycleScope.launch {
            try {
                // The bill is fetched inside the coroutine and handed to showTableBill on the main
                // thread. An exception from either step lands in the catch.
                val result = fetchTableBillResult(this@TablesActivity, ssuuid)
                withContext(Dispatchers.Main) {
                    showTableBill(this@TablesActivity, result, ssuuid, tableName)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.btnTablePrint?.isEnabled = true
                    binding.btnTableOpen?.isEnabled = true
                    binding.tablesLoadingOverlay?.visibility = View.GONE
                    TillToast.show(this@TablesActivity, "Could not print bill: ${e.message}", Toast.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Encodes the repository's URL for the table into a 512-pixel QR image. If encoding fails, a
     * toast is shown and no dialog opens.
     */
    private fun showTableQrDialog(ssuuid: String, tableName: String) {
        val url = tableRepo.getTableQrUrl(ssuuid)
        val bitmap = qrBitmap(url, 512)
        if (bitmap == null) {
            TillToast.show(this, "Could not generate QR code", Toast.LENGTH_SHORT)
            return
        }
        val dialogBinding = DialogTableQrBinding.inflate(LayoutInflater.from(this))
        dialogBinding.tableQrTitle.text = tableName
        dialogBinding.tableQrImage.setImageBitmap(bitmap)
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialogBinding.btnTableQrDone.setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialog.window?.decorView?.post { VenueBranding.applyPaymentDialog(dialog) }
    }

    /**
     * Draws the ZXing bit matrix into an ARGB bitmap, with one pixel per matrix entry: set entries
     * are black and the rest white. MARGIN 1 keeps a one-module quiet zone. Pixels are stored row
     * by row, so with width 512 the entry at x 3, y 2 goes to index 2*512+3 = 1027. Any exception
     * yields null.
     */
    private fun qrBitmap(content: String, sizePx: Int): Bitmap? = try {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.MARGIN, 1)
        }
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    } catch (_: Exception) {
        null
    }

    // Create Table
    private fun createTable(venueId: String, name: String) {
        // Checks for a table with the same name first and opens a new one only when none exists.
        // The spinner covers each remote step.
        binding.tablesProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val existing = withContext(Dispatchers.IO) {
                    // Prevent duplicates (unless we're in Merge mode and the duplicate IS the source table).
                    findExistingTable(venueId, name)
                }
                // Execution is back on the main thread here, because withContext returns to the
                // dispatcher of lifecycleScope.
                binding.tablesProgress.visibility = View.GONE
                if (existing != null) {
                    // Without a merge source this comparison is against null and never matches, so
                    // every name clash goes to the duplicate prompt.
                    if (existing.ssuuid == getMergeSourceSsuuid()) {
                        // Merge: selecting the source table should just return it (no "already exists" popup).
                        finishWithTableResult(existing.ssuuid, existing.name, existing.total.toDouble(), ACTION_OPEN, isNewTable = false)
                    } else {
                        handleDuplicateTableName(existing, name)
                    }
                    return@launch
                }

                binding.tablesProgress.visibility = View.VISIBLE
                val created = withContext(Dispatchers.IO) {
                    openTableHeader(venueId, name)
                }

                // The new table finishes with a total of 0.0 and the new-table flag set.
                runOnUiThread {
                    binding.tablesProgress.visibility = View.GONE
                    finishWithTableResult(created.ssuuid, created.name, 0.0, ACTION_OPEN, isNewTable = true)
                }
            } catch (e: Exception) {
                // Errors from both the lookup and the create end here, and the list screen stays
                // open.
                runOnUiThread {
                    binding.tablesProgress.visibility = View.GONE
                    TillToast.show(this@TablesActivity, "Could not create table: ${e.message}", Toast.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Records the duplicate prompt in the trace before offering the choice.
     */
    private fun handleDuplicateTableName(existing: TableServiceRepository.StoredSaleItem, newName: String) {
        TableActionTrace.traceTableDuplicatePrompt(this, newName, existing.ssuuid)
        showDuplicateTableUseDialog(existing)
    }

    /**
     * Yes opens the existing table as a normal Open result without the new-table flag. No, or
     * cancelling, only closes the dialog and leaves the screen as it was.
     */
    private fun showDuplicateTableUseDialog(existing: TableServiceRepository.StoredSaleItem) {
        val dialogBinding = DialogTableDuplicateBinding.inflate(LayoutInflater.from(this))
        dialogBinding.tableDuplicateMessage.text = getString(R.string.table_duplicate_use_message, existing.name)
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialogBinding.btnTableDuplicateNo.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnTableDuplicateYes.setOnClickListener {
            dialog.dismiss()
            finishWithTableResult(existing.ssuuid, existing.name, existing.total.toDouble(), ACTION_OPEN)
        }
        dialog.show()
        dialog.window?.decorView?.post { VenueBranding.applyPaymentDialog(dialog) }
    }

    /**
     * Holds the keys for the launch extras read in this class and for the result extras written by
     * finishWithTableResult, plus the action codes placed in that result.
     */
    companion object {
        const val EXTRA_SSUUID = "ssuuid"
        const val EXTRA_TABLE_NAME = "table_name"
        const val EXTRA_TABLE_TOTAL = "table_total"
        const val EXTRA_TABLE_ACTION = "table_action"
        const val EXTRA_NEW_TABLE = "new_table"
        /** When set, the screen only picks a table: Print and Merge are hidden and "Open" becomes "Select". */
        const val EXTRA_PICK_ONLY = "pick_only"
        const val EXTRA_HAS_BASKET_ITEMS = "has_basket_items"
        /** When set, we are in Merge mode; this ssuuid (source table) should not be shown as "already exists". */
        const val EXTRA_MERGE_SOURCE_SSUUID = "merge_source_ssuuid"
        const val ACTION_OPEN = "open"
        const val ACTION_MERGE_TABLE = "merge_table"
        const val ACTION_MERGE_BASKET = "merge_basket"
    }
    
    /**
     * Holds the current list and the selected row. Rows are matched by ssuuid rather than by
     * object identity, so a refreshed list can keep the selection.
     */
    internal class TablesAdapter(
        private var items: List<TableServiceRepository.StoredSaleItem>,
        var selectedItem: TableServiceRepository.StoredSaleItem?,
        private val onItemClick: (TableServiceRepository.StoredSaleItem) -> Unit,
        private val onQrClick: (TableServiceRepository.StoredSaleItem) -> Unit
    ) : RecyclerView.Adapter<TablesAdapter.VH>() {
        
        class VH(val binding: ItemTableBinding) : RecyclerView.ViewHolder(binding.root)
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val binding = ItemTableBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(binding)
        }
        
        /**
         * Click listeners are set on every bind and capture this row's item, so a recycled view
         * always reports the item it currently shows.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val isSelected = selectedItem?.ssuuid == item.ssuuid
            holder.binding.tableName.text = item.name
            // The total is converted to Double and formatted with the venue's currency settings.
            holder.binding.tableTotal.text = VenueCurrencyFormat.format(holder.itemView.context, item.total.toDouble())

            val palette = VenueBranding.palette(holder.itemView.context)
            VenueBranding.styleTableItemCard(
                card = holder.binding.tableItemRoot,
                name = holder.binding.tableName,
                total = holder.binding.tableTotal,
                qrButton = holder.binding.btnTableQr,
                selected = isSelected,
                p = palette
            )
            
            holder.binding.root.setOnClickListener {
                onItemClick(item)
            }
            holder.binding.btnTableQr.setOnClickListener { onQrClick(item) }
        }
        
        override fun getItemCount() = items.size
        
        /**
         * Replaces the whole list and redraws every row. The selection is swapped for the matching
         * new item, so an updated total carries over; it is cleared when that table is no longer
         * in the list.
         */
        fun setItems(newItems: List<TableServiceRepository.StoredSaleItem>) {
            items = newItems
            // Keep selection if still present
            selectedItem = selectedItem?.let { sel -> items.find { it.ssuuid == sel.ssuuid } }
            notifyDataSetChanged()
        }
        
        /**
         * Only the old and new rows are redrawn: moving the selection from position 2 to position
         * 5 notifies rows 2 and 5. With no earlier selection the old lookup compares against null
         * and gives -1, so only the new row is notified. Reselecting the same row notifies it
         * twice.
         */
        fun selectItem(item: TableServiceRepository.StoredSaleItem) {
            val oldPosition = items.indexOfFirst { it.ssuuid == selectedItem?.ssuuid }
            selectedItem = item
            val newPosition = items.indexOfFirst { it.ssuuid == selectedItem?.ssuuid }
            if (oldPosition >= 0) notifyItemChanged(oldPosition)
            if (newPosition >= 0) notifyItemChanged(newPosition)
        }
    }
}
