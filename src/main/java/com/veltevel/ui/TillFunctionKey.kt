/*
 * Lists the till function keys, each paired with the lowercase string used for it in function-map
 * APIs; fromApi turns such strings back into keys, returning UNKNOWN for anything unrecognised.
 */
package com.veltevel.ui

/** Keys allowed in till function-map APIs. */
enum class TillFunctionKey(val apiValue: String) {
    BLANK("blank"),
    LOGOUT("logout"),
    ADMIN("admin"),
    TABLES("tables"),
    DISCOUNT("discount"),
    PAY("pay"),
    SPLIT("split"),
    ROOM("room"),
    CASH("cash"),
    CARD("card"),
    FAST_CASH_5("fast_cash_5"),
    FAST_CASH_10("fast_cash_10"),
    FAST_CASH_20("fast_cash_20"),
    FAST_CASH_50("fast_cash_50"),
    FAST_CASH_100("fast_cash_100"),
    /** Quick tender; amount is stored in [TillFunctionMapSlot.customAmount]. */
    FAST_CASH_CUSTOM("fast_cash_custom"),
    NOTE("note"),
    HOLD_SALE("hold_sale"),
    TRANSACTION_DESCRIPTION("transaction_description"),
    NO_SALE("no_sale"),
    VOID_ITEM("void_item"),
    CLEAR_BASKET("clear_basket"),
    PRICE_OVERRIDE("price_override"),
    RETURN_MODE("return_mode"),
    MEMBER("member"),
    VOUCHER("voucher"),
    KEY_SET("key_set"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Input is trimmed and lowercased first, so " Hold Sale " or "HOLD" reach HOLD_SALE
         * through the alias check; null or empty input matches no entry and yields UNKNOWN.
         */
        fun fromApi(raw: String?): TillFunctionKey {
            val key = raw?.trim()?.lowercase().orEmpty()
            if (key == "note" || key == "held sale" || key == "held_sale" || key == "hold_sale" ||
                key == "hold" || key == "hold sale"
            ) return HOLD_SALE
            return entries.firstOrNull { it.apiValue == key } ?: UNKNOWN
        }
    }
}
