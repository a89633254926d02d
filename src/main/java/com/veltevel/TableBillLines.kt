/*
 * Turns stored table bill lines into receipt lines. If any line has a product id, the lines become
 * basket items, so the shared print ordering can sort them and add receipt group headers from the
 * database. Otherwise they keep their given order and get no section headers. Both paths carry the
 * condiment names through unchanged.
 */
package com.veltevel

import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.repositories.TableServiceRepository
import com.veltevel.print.ReceiptPrintHelper
import com.veltevel.print.SortingPrintOrder
import com.veltevel.ui.BasketItem

internal suspend fun buildTableBillLines(
    activity: TablesActivity,
    items: List<TableServiceRepository.TableBillLine>,
): List<ReceiptPrintHelper.ReceiptLine> =
    if (items.any { !it.productId.isNullOrBlank() }) {
        val db = AppDatabase.getInstance(activity)
        val basketItems =
            items.map { line ->
                BasketItem(
                    productId = line.productId ?: "",
                    productName = line.productName,
                    variationDesc = line.variationDesc,
                    unitPrice = line.unitPrice,
                    taxRate = line.taxRate,
                    quantity = line.quantity,
                    discountAmount = line.discountAmount,
                    configuratorSelections =
                        line.condimentNames.map {
                            // Condiments become zero-priced selections with an empty step name;
                            // the receipt line below takes them from condimentNames, not from
                            // these.
                            ConfiguratorSelection(
                                productName = it,
                                price = 0.0,
                                stepName = "",
                            )
                        },
                )
            }
        val indices = SortingPrintOrder.sortBasketItemIndices(db, basketItems)
        val keyed = SortingPrintOrder.basketItemsWithReceiptGroupHeaders(db, basketItems)
        // Position i of keyed maps back to a source line through indices[i]: with indices [2, 0,
        // 1], items[2] prints first. Both calls must order the basket the same way.
        keyed.mapIndexed { i, (_, gh) ->
            val line = items[indices[i]]
            ReceiptPrintHelper.ReceiptLine(
                productName = line.productName,
                variationDesc = line.variationDesc,
                quantity = line.quantity,
                unitPrice = line.unitPrice,
                lineTotal = line.lineTotal,
                discountAmount = line.discountAmount,
                taxRate = line.taxRate,
                sectionHeader = gh,
                condimentLines = line.condimentNames,
            )
        }
    } else {
        items.map {
            ReceiptPrintHelper.ReceiptLine(
                productName = it.productName,
                variationDesc = it.variationDesc,
                quantity = it.quantity,
                unitPrice = it.unitPrice,
                lineTotal = it.lineTotal,
                discountAmount = it.discountAmount,
                taxRate = it.taxRate,
                condimentLines = it.condimentNames,
            )
        }
    }
