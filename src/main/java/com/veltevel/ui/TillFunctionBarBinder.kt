/*
 * Binds a till function map onto the cashier's bottom-bar buttons, using the portrait bar or three
 * landscape rows, with defaults when no map is synced. Each row's fixed button-id list is walked
 * by position, and each slot decides its button's visibility, label and click listener. Taps
 * forward the slot to the Host, which also gates split and room keys and supplies the tables
 * label. refreshTablesLabels can later rewrite that label without a full rebind.
 */
package com.veltevel.ui

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.veltevel.R

/**
 * Applies [TillFunctionMap] to the main cashier bottom bar (portrait + landscape ids).
 * Labels come from the map slot, venue currency format, or the host's tables label.
 */
class TillFunctionBarBinder(
    private val root: View,
    private val host: Host
) {
    /**
     * Implemented by the screen that owns the bar; the enabled flags are read only during apply,
     * so a settings change shows after the next apply.
     */
    interface Host {
        fun onFunction(slot: TillFunctionMapSlot)

        /** Split buttons stay hidden when false. */
        fun splitBillsEnabled(): Boolean

        /** Charge to Room buttons stay hidden when false. */
        fun chargeToRoomEnabled(): Boolean

        /**
         * Used as the TABLES default label, and by refreshTablesLabels, which writes it even over
         * a custom slot label.
         */
        fun tablesActiveLabel(): String
    }

    /**
     * @param syncedMap null falls back to [TillFunctionMapDefaults].
     */
    fun apply(syncedMap: TillFunctionMap?, portraitMode: Boolean) {
        // refreshTablesLabels falls back the same way, so both methods agree on which slot sits on
        // which button.
        val map = syncedMap ?: TillFunctionMapDefaults.fallback()
        if (portraitMode) {
            // Portrait slots 0–3 go to the always-shown row and slots 4–8 to the collapsible row;
            // with fewer slots the remaining buttons are hidden, and slots past index 8 are never
            // shown.
            bindRow(portraitPrimaryIds, map.portraitBar.take(4))
            bindRow(portraitSecondaryIds, map.portraitBar.drop(4), wrapLongLabels = true)
            // The toggle is shown only when the expandable part has buttons; otherwise the
            // secondary row is forced hidden, while a visible toggle leaves that row's current
            // state alone.
            root.findViewById<View>(R.id.btnBarToggleContainer)?.let { toggle ->
                val hasButtons = map.portraitExpandableHasButtons()
                toggle.visibility = if (hasButtons) View.VISIBLE else View.GONE
                if (!hasButtons) {
                    root.findViewById<View>(R.id.bottomBarRowSecondary)?.visibility = View.GONE
                }
            }
        } else {
            // Each landscape row has seven buttons, and only row 2 wraps long labels.
            bindRow(landscapeRow1Ids, map.landscapeRow1)
            bindRow(landscapeRow2Ids, map.landscapeRow2, wrapLongLabels = true)
            bindRow(landscapeRow3Ids, map.landscapeRow3)
            root.findViewById<View>(R.id.btnBarToggleContainer)?.let { toggle ->
                val hasButtons = map.landscapeExpandableHasButtons()
                toggle.visibility = if (hasButtons) View.VISIBLE else View.GONE
                if (!hasButtons) {
                    root.findViewById<View>(R.id.bottomFunctionsRowTertiary)?.visibility = View.GONE
                }
            }
        }
    }

    /** Updates the Tables button label when the Tables key sits on that button. */
    fun refreshTablesLabels(syncedMap: TillFunctionMap?, portraitMode: Boolean) {
        val map = syncedMap ?: TillFunctionMapDefaults.fallback()
        // These positions mirror the id lists: portrait slot 1 and landscape row-1 slot 2 both
        // bind to btnOther, whose text is replaced here.
        val key = if (portraitMode) {
            map.portraitBar.getOrNull(1)?.functionKey
        } else {
            map.landscapeRow1.getOrNull(2)?.functionKey
        }
        if (key == TillFunctionKey.TABLES) {
            root.findViewById<Button>(R.id.btnOther)?.text = host.tablesActiveLabel()
        }
    }

    private val portraitPrimaryIds = listOf(R.id.btnManager, R.id.btnOther, R.id.btnCash, R.id.btnCard)
    /** Collapsible row under the portrait bar. */
    private val portraitSecondaryIds = listOf(
        R.id.btnPay,
        R.id.btnDiscount,
        R.id.btnMember,
        R.id.btnSplit,
        R.id.btnChargeRoom
    )
    private val landscapeRow1Ids = listOf(
        R.id.btnLogout,
        R.id.btnManager,
        R.id.btnOther,
        R.id.btnMember,
        R.id.btnPay,
        R.id.btnSplit,
        R.id.btnChargeRoom
    )
    private val landscapeRow2Ids = listOf(
        R.id.btnFastCash5,
        R.id.btnFastCash10,
        R.id.btnFastCash20,
        R.id.btnExtra1,
        R.id.btnExtra2,
        R.id.btnCash,
        R.id.btnCard
    )
    private val landscapeRow3Ids = listOf(
        R.id.btnFastCash50,
        R.id.btnFastCash100,
        R.id.btnExtra3,
        R.id.btnExtra4,
        R.id.btnExtra5,
        R.id.btnExtra6,
        R.id.btnExtra7
    )

    /**
     * A missing slot becomes a synthetic BLANK, so buttons left over from a shorter map are
     * hidden, and slots beyond the id list are ignored.
     */
    private fun bindRow(
        buttonIds: List<Int>,
        slots: List<TillFunctionMapSlot>,
        wrapLongLabels: Boolean = false
    ) {
        buttonIds.forEachIndexed { index, id ->
            val slot = slots.getOrNull(index)
                ?: TillFunctionMapSlot(index, TillFunctionKey.BLANK, "")
            applySlotToButton(root.findViewById(id), slot, wrapLongLabels)
        }
    }

    private fun applySlotToButton(button: Button?, slot: TillFunctionMapSlot, wrapLongLabels: Boolean = false) {
        if (button == null) return
        // A button wrapped in a FrameLayout is hidden via the wrapper so the whole cell
        // disappears; an unwrapped button is hidden directly.
        val chrome = button.parent as? FrameLayout ?: button
        if (!isKeyAllowed(slot.functionKey)) {
            chrome.visibility = View.GONE
            // Clearing the listener stops a hidden button from still dispatching a slot bound by
            // an earlier apply.
            button.setOnClickListener(null)
            return
        }
        if (slot.functionKey == TillFunctionKey.BLANK) {
            chrome.visibility = View.GONE
            button.setOnClickListener(null)
            return
        }
        chrome.visibility = View.VISIBLE
        // Set as well because chrome may be the wrapper rather than the button itself.
        button.visibility = View.VISIBLE
        val raw = displayLabel(slot)
        button.text = if (wrapLongLabels) wrapLabelForCompactButton(raw) else raw
        button.setOnClickListener { host.onFunction(slot) }
    }

    /**
     * Splits at the last space once a label exceeds eight characters, e.g. "Hold Sale" (9) becomes
     * "Hold" over "Sale"; "Txn desc" (8), labels already holding a newline, and labels whose last
     * space is leading or trailing stay unchanged.
     */
    private fun wrapLabelForCompactButton(label: String): String {
        if (label.length <= 8 || '\n' in label) return label
        val lastSpace = label.lastIndexOf(' ')
        if (lastSpace <= 0 || lastSpace >= label.lastIndex) return label
        return label.take(lastSpace) + "\n" + label.drop(lastSpace + 1)
    }

    /**
     * UNKNOWN keys are never shown; SPLIT and ROOM follow the host's current settings.
     */
    private fun isKeyAllowed(key: TillFunctionKey): Boolean {
        return when (key) {
            TillFunctionKey.SPLIT -> host.splitBillsEnabled()
            TillFunctionKey.ROOM -> host.chargeToRoomEnabled()
            TillFunctionKey.UNKNOWN -> false
            else -> true
        }
    }

    private fun displayLabel(slot: TillFunctionMapSlot): String {
        // A whitespace-only custom label counts as empty and falls back to the key's default.
        val custom = slot.label.trim()
        if (custom.isNotEmpty()) return custom
        return defaultLabel(slot.functionKey, slot.customAmount)
    }

    /**
     * The when is exhaustive over the enum, so a new key needs a label here before the code
     * compiles; a custom fast-cash slot without an amount shows "Cash".
     */
    private fun defaultLabel(key: TillFunctionKey, customAmount: Double?): String = when (key) {
        TillFunctionKey.TABLES -> host.tablesActiveLabel()
        TillFunctionKey.SPLIT -> "Split"
        TillFunctionKey.ROOM -> "Room"
        TillFunctionKey.DISCOUNT -> "Discount"
        TillFunctionKey.PAY -> "Pay"
        TillFunctionKey.ADMIN -> "Admin"
        TillFunctionKey.LOGOUT -> "Logout"
        TillFunctionKey.CASH -> "Cash"
        TillFunctionKey.CARD -> "Card"
        TillFunctionKey.FAST_CASH_5 -> VenueCurrencyFormat.formatButtonAmount(root.context, 5.0)
        TillFunctionKey.FAST_CASH_10 -> VenueCurrencyFormat.formatButtonAmount(root.context, 10.0)
        TillFunctionKey.FAST_CASH_20 -> VenueCurrencyFormat.formatButtonAmount(root.context, 20.0)
        TillFunctionKey.FAST_CASH_50 -> VenueCurrencyFormat.formatButtonAmount(root.context, 50.0)
        TillFunctionKey.FAST_CASH_100 -> VenueCurrencyFormat.formatButtonAmount(root.context, 100.0)
        TillFunctionKey.FAST_CASH_CUSTOM ->
            customAmount?.let { VenueCurrencyFormat.formatButtonAmount(root.context, it) } ?: "Cash"
        TillFunctionKey.NOTE -> "Note"
        TillFunctionKey.HOLD_SALE -> "Hold Sale"
        TillFunctionKey.TRANSACTION_DESCRIPTION -> "Txn desc"
        TillFunctionKey.NO_SALE -> "No sale"
        TillFunctionKey.VOID_ITEM -> "Void"
        TillFunctionKey.CLEAR_BASKET -> "Clear"
        TillFunctionKey.PRICE_OVERRIDE -> "Price"
        TillFunctionKey.RETURN_MODE -> "Return"
        TillFunctionKey.MEMBER -> "Member"
        TillFunctionKey.VOUCHER -> "Voucher"
        TillFunctionKey.KEY_SET -> "Key set"
        TillFunctionKey.UNKNOWN -> ""
        TillFunctionKey.BLANK -> ""
    }
}
