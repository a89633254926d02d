/*
 * Picks a row's payment icon by reducing the transaction to one TransactionListIconKind and
 * mapping that kind to resources. Rules are checked in order and the first match wins, so
 * reordering them changes which icon a transaction gets.
 */
package com.veltevel.ui

import com.veltevel.R
import com.veltevel.data.entities.Transaction
import java.util.Locale
import org.json.JSONArray

object TransactionListIconResolver {

    /**
     * Cancelled and no-sale transactions always get VOID, even when they are a tab_add. Otherwise
     * tab_add beats online_payment.
     */
    fun resolve(txn: Transaction): TransactionListIcon {
        if (txn.transactionType == "no_sale" || txn.transactionType == "cancelled") {
            return icon(TransactionListIconKind.VOID)
        }
        return icon(
            when {
                txn.transactionKind == "tab_add" -> TransactionListIconKind.TABLE
                txn.transactionType == "online_payment" -> TransactionListIconKind.LINK
                else -> resolvePaymentKind(txn)
            },
        )
    }

    private fun resolvePaymentKind(txn: Transaction): TransactionListIconKind {
        val ecomType = txn.ecomType
        // An ecomType of pay_link, in any case, gives a link icon whatever the payment method is.
        if (!ecomType.isNullOrBlank() && ecomType.equals("pay_link", ignoreCase = true)) {
            return TransactionListIconKind.LINK
        }

        // Uses a fixed locale so matching doesn't depend on the device language; " Cash " becomes
        // "cash".
        val method = txn.paymentMethod.trim().lowercase(Locale.UK)
        return when {
            method.contains("pay_link") || method.contains("pay link") || method.contains("send link") ->
                TransactionListIconKind.LINK
            // && binds tighter than ||, so this reads as startsWith("table") or ("none" with a
            // stored sale id).
            method.startsWith("table") || method == "none" && !txn.storedSaleId.isNullOrBlank() ->
                TransactionListIconKind.TABLE
            txn.transactionKind == "tab_settlement" && method == "none" ->
                TransactionListIconKind.TABLE
            method.contains("room") -> TransactionListIconKind.TABLE
            // This runs before the card checks, so "card_cash" shows as cash.
            method == "cash" || method.contains("cash") -> TransactionListIconKind.CASH
            method == "split" -> resolveSplitKind(txn.paymentsJson)
            method.contains("card") || method.contains("weblink") || method == "vipps" ||
                method.contains("positive") || method.contains("castle") || method.contains("kinetic") ||
                method.contains("nearpay") -> TransactionListIconKind.CARD
            // Reached only by methods matching none of the named rules. Here a tab settlement with
            // a stored sale gets TABLE, and anything else gets CARD.
            !txn.storedSaleId.isNullOrBlank() && txn.transactionKind == "tab_settlement" ->
                TransactionListIconKind.TABLE
            else -> TransactionListIconKind.CARD
        }
    }

    private fun resolveSplitKind(paymentsJson: String?): TransactionListIconKind {
        if (paymentsJson.isNullOrBlank()) {
            return TransactionListIconKind.CARD
        }
        return try {
            val arr = JSONArray(paymentsJson)
            var hasCash = false
            var hasCard = false
            // Non-object entries are skipped, and methods other than cash and card are ignored.
            for (i in 0 until arr.length()) {
                val split = arr.optJSONObject(i) ?: continue
                when (split.optString("method", "").lowercase(Locale.UK)) {
                    "cash" -> hasCash = true
                    "card" -> hasCard = true
                }
            }
            // Cash entries alone give CASH. Any card entry, or neither kind, gives CARD; for
            // example [{"method":"cash"},{"method":"Card"}] gives CARD.
            if (hasCash && !hasCard) TransactionListIconKind.CASH else TransactionListIconKind.CARD
        } catch (_: Exception) {
            // Blank or unparsable JSON falls back to card instead of failing the bind.
            TransactionListIconKind.CARD
        }
    }

    /**
     * Each kind maps to a fixed drawable, ARGB tint and description string.
     */
    private fun icon(kind: TransactionListIconKind): TransactionListIcon = when (kind) {
        TransactionListIconKind.CASH ->
            TransactionListIcon(R.drawable.ic_txn_cash, 0xFF22C55E.toInt(), R.string.txn_icon_cash)
        TransactionListIconKind.CARD ->
            TransactionListIcon(R.drawable.ic_txn_card, 0xFF3B82F6.toInt(), R.string.txn_icon_card)
        TransactionListIconKind.TABLE ->
            TransactionListIcon(R.drawable.ic_txn_table, 0xFFA78BFA.toInt(), R.string.txn_icon_table)
        TransactionListIconKind.LINK ->
            TransactionListIcon(R.drawable.ic_txn_link, 0xFF22D3EE.toInt(), R.string.txn_icon_link)
        TransactionListIconKind.VOID ->
            TransactionListIcon(R.drawable.ic_txn_void, 0xFFEF4444.toInt(), R.string.txn_icon_void)
    }
}
