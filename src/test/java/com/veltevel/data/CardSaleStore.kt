/*
 * Saves a one-item card sale through ProductListViewModel.saveTransaction and reads the stored row
 * back, treating the id that saveTransaction returns as a clientTxnId.
 */
package com.veltevel.data

import android.app.Application
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.ui.BasketItem
import com.veltevel.ui.ProductListViewModel
import kotlinx.coroutines.runBlocking

/** Stores a card result the way the till stores a card sale (ProductListViewModel.saveTransaction, method "card"). */
internal fun storeCardSale(app: Application, reference: String, amount: Double, paymentsJson: String): Transaction = runBlocking {
    val item = BasketItem("p-1", "Flat white", "", amount, 0.0, 1)
    val id = ProductListViewModel(app).saveTransaction(
        reference = reference,
        items = listOf(item),
        paymentMethod = "card",
        paymentsJson = paymentsJson,
    )
    // The `!!` fails the calling test if no row carries that client id.
    AppDatabase.getInstance(app).transactionDao().getByClientTxnId(id)!!
}
