package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.data.vouchers.AppliedVoucher
import com.veltevel.data.vouchers.VoucherDiscountMath
import com.veltevel.data.vouchers.VoucherTxnLines
import com.veltevel.data.vouchers.VoucherType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import kotlin.math.floor

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: ProductRepository

    // Voucher applied to the current sale, if any
    private val _appliedVoucher = MutableStateFlow<AppliedVoucher?>(null)

    // Basket used when no table is open
    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    // Lines of the open table that the server already holds
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    // Lines added to the open table that the server does not hold yet
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    // Open table, or null when selling from the plain basket
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    fun amountDueAfterVoucher(items: List<BasketItem>): Double {
        val catalogTotal = items.sumOf { it.lineTotal }
        // A negative total, as in a return, is returned rounded without taking off any
        // stored-value tender.
        if (catalogTotal < -0.001) return VoucherDiscountMath.roundMoney(catalogTotal)
        val afterDiscount = catalogTotal
        val afterGiftCard = afterDiscount - storedValueTenderAmount()
        // Clamped so that a tender larger than the total gives an amount due of zero rather than a
        // credit.
        return VoucherDiscountMath.roundMoney(afterGiftCard.coerceAtLeast(0.0))
    }

    fun storedValueTenderAmount(): Double {
        val v = _appliedVoucher.value ?: return 0.0
        if (v.voucher.type != VoucherType.STORED_VALUE) return 0.0
        return v.appliedAmount.coerceAtLeast(0.0)
    }

    fun discountAllowanceAmount(): Double {
        val v = _appliedVoucher.value ?: return 0.0
        if (v.voucher.type != VoucherType.DISCOUNT_ALLOWANCE) return 0.0
        return v.appliedAmount.coerceAtLeast(0.0)
    }

    private fun buildVoucherLineJsons(
        isReturn: Boolean,
        paymentMethod: String,
        paymentsJson: String? = null
    ): Pair<String?, String?> {
        val av = _appliedVoucher.value
        val discountJson = VoucherTxnLines.discountLinesJson(
            av?.takeIf { it.voucher.type == VoucherType.DISCOUNT_ALLOWANCE },
            isReturn
        )
        val voucherPaymentsList = mutableListOf<Pair<String, Double>>()
        when (av?.voucher?.type) {
            VoucherType.STORED_VALUE -> {
                // Only split payments contribute per-method tender lines
                when (paymentMethod.lowercase()) {
                    "cash" -> {}
                    "card" -> {}
                    "vipps" -> {}
                    "weblink" -> {}
                    "split" -> {
                        try {
                            // A null paymentsJson becomes an empty string, which fails to parse
                            // and so adds no split tender lines.
                            val arr = JSONArray(paymentsJson.orEmpty())
                            for (i in 0 until arr.length()) {
                                val o = arr.optJSONObject(i) ?: continue
                                val m = o.optString("method", "").trim().lowercase()
                                val a = o.optDouble("amount", 0.0)
                                // Entries with no method or a zero amount produce no tender line.
                                if (m.isNotEmpty() && a != 0.0) voucherPaymentsList.add(m to a)
                            }
                        } catch (e: Exception) {
                            // Malformed payments JSON leaves the remaining entries out
                        }
                    }
                }
            }
            else -> {
            }
        }
        val paymentJson = VoucherTxnLines.tenderLinesJson(
            av?.takeIf { it.voucher.type == VoucherType.STORED_VALUE },
            voucherPaymentsList,
            isReturn
        )
        return discountJson to paymentJson
    }

    // Spreads the discount by each line's remaining value, rounded down to cents;
    // the leftover cents go to the first line that can still absorb them.
    private fun distributeFixedDiscountAcrossPaymentItems(totalDiscount: Double): Boolean {
        // Returns false when there is nothing to spread: no discount, no lines, or lines with no
        // remaining value.
        if (totalDiscount <= 0.0) return false
        val isSpatial = _currentTable.value != null
        val serverCount = if (isSpatial) _serverTableItems.value.size else 0
        val all = if (isSpatial) (_serverTableItems.value + _pendingItems.value) else _basketItems.value
        if (all.isEmpty()) return false
        val itemBases = all.map { item ->
            val noLine = item.unitPrice * item.quantity
            (noLine - item.discountAmount).coerceAtLeast(0.0)
        }
        val totalBase = itemBases.sum()
        if (totalBase <= 0.0) return false
        // Capped at the combined remaining value, so the discount never takes the sale below zero.
        val target = totalDiscount.coerceAtMost(totalBase)
        val provisional = all.mapIndexed { idx, item ->
            val base = itemBases[idx]
            // Example: three lines of 10.00 and a 10.00 discount give 3.333 each, floored to 3.33,
            // leaving 0.01 for line 125.
            val raw = (base / totalBase) * target
            floor(raw * 100.0) / 100.0
        }
        // Rounding removes floating-point noise from the subtraction, so leftovers like 0.0099999
        // become 0.01.
        var remaining = VoucherDiscountMath.roundMoney(target - provisional.sum()).coerceAtLeast(0.0)
        val adjusted = all.mapIndexed { idx, item ->
            val add = if (remaining > 0.0 && (itemBases[idx] - provisional[idx]) >= remaining) {
                val v = provisional[idx] + remaining
                remaining = 0.0
                v
            } else {
                provisional[idx]
            }
            item.copy(discountAmount = item.discountAmount + add)
        }
        if (isSpatial) {
            // Server lines were placed first in the combined list, so splitting at serverCount
            // restores both lists.
            _serverTableItems.value = adjusted.take(serverCount)
            _pendingItems.value = adjusted.drop(serverCount)
        } else {
            _basketItems.value = adjusted
        }
        return true
    }

    // Takes the reduction back from the lines in proportion to their current discounts.
    private fun subtractFixedDiscountFromPaymentItems(totalReduction: Double) {
        if (totalReduction <= 0.0) return
        val isSpatial = _currentTable.value != null
        val serverCount = if (isSpatial) _serverTableItems.value.size else 0
        val all = if (isSpatial) (_serverTableItems.value + _pendingItems.value) else _basketItems.value
        if (all.isEmpty()) return
        val currentDiscounts = all.map { it.discountAmount.coerceAtLeast(0.0) }
        val totalDiscount = currentDiscounts.sum()
        if (totalDiscount <= 0.0) return
        // Capped at the discount already given, so no more is taken back than exists.
        val target = totalReduction.coerceAtMost(totalDiscount)
        val provisional = all.mapIndexed { idx, item ->
            val d = currentDiscounts[idx]
            val raw = (d / totalDiscount) * target
            floor(raw * 100.0) / 100.0
        }
        var remaining = VoucherDiscountMath.roundMoney(target - provisional.sum()).coerceAtLeast(0.0)
        val adjusted = all.mapIndexed { idx, item ->
            val red = if (remaining > 0.0 && (item.discountAmount - provisional[idx]) >= remaining) {
                val v = provisional[idx] + remaining
                remaining = 0.0
                v
            } else {
                provisional[idx]
            }
            // Clamping keeps a line's discount from going negative if rounding overshoots.
            item.copy(discountAmount = (item.discountAmount - red).coerceAtLeast(0.0))
        }
        if (isSpatial) {
            _serverTableItems.value = adjusted.take(serverCount)
            _pendingItems.value = adjusted.drop(serverCount)
        } else {
            _basketItems.value = adjusted
        }
    }

    private suspend fun resolveVariationForBasketItem(
        item: BasketItem,
        context: LocationResolutionContext?
    ): SellingVariation? {
        val variations = repository.getVariationsForProduct(item.productId, context)
        if (variations.isEmpty()) return null
        val targetDesc = item.variationDesc.trim()
        if (targetDesc.isNotEmpty()) {
            // Matches the stored variation description ignoring case; with no match or no
            // description, the lowest sortOrder is used.
            variations.firstOrNull { it.description.equals(targetDesc, ignoreCase = true) }?.let { return it }
        }
        return variations.minByOrNull { it.sortOrder }
    }

    private fun newBasketLine(
        product: Product,
        v: SellingVariation,
        qty: Int,
        unitPrice: Double = v.price,
        taxRate: Double = v.taxRate,
        configuratorSelections: List<ConfiguratorSelection> = emptyList(),
    ): BasketItem {
        // Throws IllegalStateException, so modifier products can only reach the basket through a
        // parent line.
        check(!product.isConfiguratorModifier) {
            "Configurator modifier ${product.id} must attach to a parent line, not sell standalone"
        }
        return BasketItem(
            productId = product.id,
            productName = product.name,
            variationDesc = v.description,
            unitPrice = unitPrice,
            taxRate = taxRate,
            quantity = qty,
            configuratorSelections = configuratorSelections,
            variationId = v.id,
            variationLabel = v.description,
            productGroupId = product.productGroupId,
        )
    }

    /**
     * Blocks the calling thread until the repository lookup on the IO dispatcher returns; if the
     * product is no longer stored, the passed-in copy is used.
     */
    private fun freshProductForSale(product: Product): Product = runBlocking(Dispatchers.IO) {
        repository.getProductById(product.id) ?: product
    }
}
