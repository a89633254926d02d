package com.veltevel.ui

import com.veltevel.data.api.HeldSaleApi

/**
 * Outcome of a held-sale operation (hold / list / recall / delete).
 */
sealed class HeldSaleOpResult {
    /** The operation failed; [message] describes why, if known. */
    data class Error(val message: String?) : HeldSaleOpResult()
    /** Staff authorization is required before the operation can go ahead. */
    data object NeedsStaff : HeldSaleOpResult()
    /** Another basket is currently open. */
    data object BasketBusy : HeldSaleOpResult()
    /** A held sale was recalled; [itemCount] is the number of items it brought back. */
    data class Recalled(val itemCount: Int) : HeldSaleOpResult()
    /** The open basket was held. [firstProduct] and [total] describe it. */
    data class Held(val firstProduct: String, val total: Double) : HeldSaleOpResult()
    /** The held-sale list (may be empty). */
    data class Listed(val sales: List<HeldSaleApi.Summary>) : HeldSaleOpResult()
    /** There is nothing in the basket. */
    data object EmptyBasket : HeldSaleOpResult()
    /** A table is still open. */
    data object TableOpen : HeldSaleOpResult()
    /** A held sale was discarded. */
    data object Deleted : HeldSaleOpResult()
}
