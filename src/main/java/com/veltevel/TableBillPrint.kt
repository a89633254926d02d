/*
 * Handles a fetched table bill. It clears the loading state, then stops with a toast if the fetch
 * returned null or the table has no items. Otherwise it builds the receipt lines, totals the line
 * discounts and starts printing in the activity's lifecycle scope.
 */
package com.veltevel

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.veltevel.data.log.TillToast
import com.veltevel.data.repositories.TableServiceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal fun showTableBill(
    activity: TablesActivity,
    result: Pair<List<TableServiceRepository.TableBillLine>, Double>?,
    ssuuid: String,
    tableName: String,
) {
    val b = activity.binding
    b.tablesLoadingOverlay?.visibility = View.GONE
    b.btnTablePrint?.isEnabled = true
    b.btnTableOpen?.isEnabled = true
    if (result == null) {
        TillToast.show(activity, "Could not fetch table items", Toast.LENGTH_LONG)
        return
    }
    val (items, preTax) = result
    if (items.isEmpty()) {
        TillToast.show(activity, "Table has no items", Toast.LENGTH_SHORT)
        return
    }
    val receiptLines =
        runBlocking(Dispatchers.IO) {
            buildTableBillLines(activity, items)
        }
    // Adds up the per-line discounts; for example, discounts of 1.50 and 0.50 give 2.00.
    val lineDiscounts = items.sumOf { it.discountAmount }
    val engine = (activity.application as FlintApplication).paymentEngineIfKinetic()
    activity.lifecycleScope.launch {
        activity.printTableBill(
            engine,
            ssuuid,
            tableName,
            receiptLines,
            preTax,
            lineDiscounts,
        )
    }
}
