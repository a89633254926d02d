/*
 * Builds a fixed layout named Default with no id: nine portrait slots and three landscape rows of
 * seven. These counts match the sizes TillFunctionMap.parse pads to, and each slot number equals
 * its list position.
 */
package com.veltevel.ui

object TillFunctionMapDefaults {
    /**
     * Each call returns a new instance. Row 3 has buttons only in its first two slots, so
     * landscapeExpandableHasButtons is true. Portrait slots 4 to 8 are all filled, so
     * portraitExpandableHasButtons is also true. The null id means toJson leaves the id key out.
     */
    fun fallback(): TillFunctionMap =
        TillFunctionMap(
            id = null,
            name = "Default",
            portraitBar =
                listOf(
                    slot(0, TillFunctionKey.ADMIN, "Admin"),
                    slot(1, TillFunctionKey.TABLES, "Tables"),
                    slot(2, TillFunctionKey.CASH, "Cash"),
                    slot(3, TillFunctionKey.CARD, "Card"),
                    slot(4, TillFunctionKey.PAY, "Pay"),
                    slot(5, TillFunctionKey.DISCOUNT, "Discount"),
                    slot(6, TillFunctionKey.MEMBER, "Member"),
                    slot(7, TillFunctionKey.SPLIT, "Split"),
                    slot(8, TillFunctionKey.ROOM, "Room"),
                ),
            landscapeRow1 =
                listOf(
                    slot(0, TillFunctionKey.LOGOUT, "Logout"),
                    slot(1, TillFunctionKey.ADMIN, "Admin"),
                    slot(2, TillFunctionKey.TABLES, "Tables"),
                    slot(3, TillFunctionKey.MEMBER, "Member"),
                    slot(4, TillFunctionKey.PAY, "Pay"),
                    slot(5, TillFunctionKey.SPLIT, "Split"),
                    slot(6, TillFunctionKey.ROOM, "Room"),
                ),
            landscapeRow2 =
                listOf(
                    slot(0, TillFunctionKey.FAST_CASH_5, "£5"),
                    slot(1, TillFunctionKey.FAST_CASH_10, "£10"),
                    slot(2, TillFunctionKey.FAST_CASH_20, "£20"),
                    slot(3, TillFunctionKey.HOLD_SALE, "Hold Sale"),
                    slot(4, TillFunctionKey.VOUCHER, "Voucher"),
                    slot(5, TillFunctionKey.CASH, "Cash"),
                    slot(6, TillFunctionKey.CARD, "Card"),
                ),
            landscapeRow3 =
                listOf(
                    slot(0, TillFunctionKey.FAST_CASH_50, "£50"),
                    slot(1, TillFunctionKey.FAST_CASH_100, "£100"),
                    slot(2, TillFunctionKey.BLANK, ""),
                    slot(3, TillFunctionKey.BLANK, ""),
                    slot(4, TillFunctionKey.BLANK, ""),
                    slot(5, TillFunctionKey.BLANK, ""),
                    slot(6, TillFunctionKey.BLANK, ""),
                ),
        )

    /**
     * Builds a slot with no custom amount, so toJson writes no custom_amount for any default slot.
     */
    private fun slot(
        index: Int,
        key: TillFunctionKey,
        label: String,
    ) = TillFunctionMapSlot(index, key, label)
}
