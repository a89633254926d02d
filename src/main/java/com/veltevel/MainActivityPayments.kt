/*
 * Runs the till's checkout: picking a tender, taking cash, card, split, voucher and charge-to-room
 * payments, saving the sale, and showing the result and receipt dialogs. Control starts in
 * startPayFlow and moves to showPaymentDialog, whose shared button listener routes into the cash,
 * card, split or room flows. Every card tender goes through runCardLeg, which picks the configured
 * integration and reduces its result to approved, cancelled or declined callbacks. Most tenders
 * end in completePayment, which saves or stages the sale in lifecycleScope, clears the basket and
 * passes a CompletedSale to a callback that opens the result dialogs and the post-sale flow. The
 * split dialog keeps its running totals in SplitPaymentState, held in the activity's
 * splitPaymentState field and shared with listeners through Ref holders.
 */
package com.veltevel

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.compliance.receipts.ReceiptPrintPolicy
import com.veltevel.data.KineticIntentService
import com.veltevel.data.castlepay.CastlePayPaymentsJson
import com.veltevel.data.castlepay.CastlePaySocketClient
import com.veltevel.data.castlepay.CastlePaySocketHost
import com.veltevel.data.castlepay.CastlePayTxnIdGenerator
import com.veltevel.data.log.TillToast
import com.veltevel.data.positive.PositiveCheckoutController
import com.veltevel.data.positiveplus.PositivePlusCheckoutController
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.renbeza.runRefund
import com.veltevel.data.renbeza.runSale
import com.veltevel.data.weblink.WebLinkCheckoutController
import com.veltevel.databinding.DialogCardPaymentSuccessBinding
import com.veltevel.databinding.DialogCashPaymentBinding
import com.veltevel.databinding.DialogChargeToRoomBinding
import com.veltevel.databinding.DialogPaymentCancelledBinding
import com.veltevel.databinding.DialogPaymentDeclinedBinding
import com.veltevel.databinding.DialogPaymentMethodBinding
import com.veltevel.databinding.DialogPaymentProcessingBinding
import com.veltevel.databinding.DialogPaymentSuccessBinding
import com.veltevel.databinding.DialogSplitPaymentBinding
import com.veltevel.databinding.ItemSplitPaymentBinding
import com.veltevel.postsale.CompletedSale
import com.veltevel.postsale.PostSalePaymentContext
import com.veltevel.postsale.runPostSaleFlow
import com.veltevel.postsale.PendingSaleRecord
import com.veltevel.postsale.shouldDeferTransactionSaveUntilPhone
import com.veltevel.loyalty.maybeShowLoyaltyJoinDialog
import com.veltevel.print.EpsonEscPosPrinter
import com.veltevel.print.EscPosPrintRouter
import com.veltevel.print.ReceiptPrintHelper
import com.veltevel.ui.BasketItem
import com.veltevel.ui.CardPaymentDisplayDetails
import com.veltevel.ui.Money
import com.veltevel.ui.MoneyAmountEntry
import com.veltevel.ui.PartPayment
import com.veltevel.ui.PaymentProcessingDialogUi
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.showWithPaymentTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---- amounts ----

/** What is left to pay for these items once an applied stored-value voucher is taken off. */
internal fun MainActivity.amountDueForPayment(items: List<BasketItem>): Double = viewModel.amountDueAfterVoucher(items)

/** A voucher that covers the whole basket completes the sale with no further tender. */
internal fun MainActivity.maybeCompleteFullyCoveredByVoucher() {
    // Reads the basket being paid from the view model. The voucher deduction is applied inside
    // amountDueForPayment, not on the item totals.
    val items = viewModel.itemsForPayment
    // The 0.009 tolerance treats a floating-point remainder such as 0.004 as fully covered. A due
    // of 0.01 or more returns and leaves the sale to the normal tenders.
    if (items.isEmpty() || amountDueForPayment(items) > 0.009) return
    // The line total and discount sums only feed the receipt action. The sale itself is saved with
    // a tip of 0 and no payments JSON.
    val total = items.sumOf { it.lineTotal }
    val discountTotal = items.sumOf { it.discountAmount }
    // Without a provider transaction id, completePayment uses its own time-based client id as the
    // sale reference.
    completePayment(items, "voucher", null, 0.0, null) { sale ->
        showPaymentSuccessDialog(
            subtitle = "Paid by voucher",
            onPrint = buildSaleReceiptPrintAction(sale.clientTxnId, items, total, discountTotal, 0.0, "Voucher"),
            completedSale = sale,
        )
    }
}

// ---- payment method dialog ----

/** The Pay key: opens the payment dialog for the current basket. */
internal fun MainActivity.startPayFlow() {
    // requireItemsForPayment returns null when there is nothing to pay. The run block shows a
    // toast and returns from startPayFlow itself.
    val items = viewModel.requireItemsForPayment() ?: run {
        TillToast.show(this, "Basket is empty", Toast.LENGTH_SHORT)
        return
    }
    // A non-null reason blocks the sale, and that reason text is what the toast shows.
    viewModel.kassalovenSalesBlockedReason()?.let {
        TillToast.show(this, it, Toast.LENGTH_LONG)
        return
    }
    // The dialog is opened with the voucher-reduced amount, not the raw basket total.
    showPaymentDialog(amountDueForPayment(items), items)
}

internal fun MainActivity.showPaymentDialog(total: Double, items: List<BasketItem>) {
    // A new binding and Dialog are built on each call, so no state carries over from an earlier
    // payment attempt.
    val binding = DialogPaymentMethodBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.paymentTotal.text = fmt(total)
    // The pay-by-link tab only exists when web link is configured, and that shifts the positions
    // of the later tabs.
    val showPayByLink = tillConfigStore.isWebLink
    // The tab listener gets the same flag as showPaymentDialogShowTab, so tab positions map to the
    // same panels in both places.
    binding.paymentTabs.addOnTabSelectedListener(MainActivityShowPaymentDialog1(binding, showPayByLink))
    // The dialog always opens on the pay panel, at position 0.
    showPaymentDialogShowTab(binding, showPayByLink, 0)
    // Split and charge-to-room are hidden, not just disabled, when the till config turns them off.
    binding.btnPaymentSplit.visibility = if (tillConfigStore.splitBillsEnabled) View.VISIBLE else View.GONE
    binding.btnPaymentChargeRoom.visibility = if (tillConfigStore.chargeToRoomEnabled) View.VISIBLE else View.GONE
    // A single listener serves every method button. It captures total and items now, so the
    // amounts it acts on stay fixed while the dialog is open.
    val listener = PaymentMethodDialogListener(binding, this, dialog, total, items)
    listOf(
        binding.btnPaymentCash, binding.btnPaymentCard, binding.btnPaymentSplit, binding.btnPaymentChargeRoom,
        binding.btnPaymentDiscount, binding.btnPaymentVoucher, binding.btnPaymentTables, binding.btnPaymentSendLink,
        binding.btnPaymentVipps, binding.btnPaymentOk,
    ).forEach { it.setOnClickListener(listener) }
    // Cancel closes the dialog first and writes the cancel audit in the background, so the UI does
    // not wait for the save.
    binding.btnPaymentCancel.setOnClickListener {
        dialog.dismiss()
        lifecycleScope.launch { savePaymentCancelAudit(items) }
    }
    dialog.showWithPaymentTheme()
}

/** Shows the panel for a payment dialog tab: 0 = pay, 1 = pay by link (when offered), last = other. */
internal fun showPaymentDialogShowTab(binding: DialogPaymentMethodBinding, showPayByLink: Boolean, position: Int) {
    // With pay-by-link, positions 0, 1 and 2 show pay, link and other. Without it, 0 is pay and 1
    // is other, and the link index of -1 matches no position.
    val linkIndex = if (showPayByLink) 1 else -1
    val otherIndex = if (showPayByLink) 2 else 1
    binding.paymentPayContent.visibility = if (position == 0) View.VISIBLE else View.GONE
    binding.paymentLinkContent.visibility = if (position == linkIndex) View.VISIBLE else View.GONE
    binding.paymentOtherContent.visibility = if (position == otherIndex) View.VISIBLE else View.GONE
}

internal fun MainActivity.onPaymentMethodChosen(
    binding: DialogPaymentMethodBinding,
    dialog: Dialog,
    total: Double,
    items: List<BasketItem>,
    v: View?,
) {
    // A null view id matches no branch, so nothing happens and the dialog stays open.
    when (v?.id) {
        binding.btnPaymentCash.id -> {
            dialog.dismiss()
            showCashPaymentDialog(total, items)
        }
        binding.btnPaymentCard.id -> {
            dialog.dismiss()
            // A refund basket has a negative total. It is negated here to pass a positive refund
            // due, and processCardRefund turns it back into a negative amount.
            if (viewModel.isRefundBasket(items)) processCardRefund(-total, items) else processCardPayment(total, items)
        }
        binding.btnPaymentSplit.id -> {
            dialog.dismiss()
            showSplitPaymentDialog(total, items)
        }
        binding.btnPaymentChargeRoom.id -> {
            dialog.dismiss()
            showChargeToRoomDialog(total, items)
        }
        binding.btnPaymentDiscount.id -> {
            dialog.dismiss()
            // The discount dialog replaces the method dialog, and the callback object receives
            // only the activity.
            showDiscountDialog(MainActivityShowPaymentDialog11(this))
        }
        // The voucher lookup leaves the method dialog open and hands it to the callback object, so
        // that object decides whether to close it.
        binding.btnPaymentVoucher.id -> showVoucherLookupDialog(MainActivityShowPaymentDialog10(this, dialog))
        binding.btnPaymentTables.id -> {
            dialog.dismiss()
            // The basket is saved to a table instead of being paid.
            lifecycleScope.launch { saveChargeToTable() }
        }
        // Send link and OK both run the ordinary card path. What actually happens depends on the
        // integration that runCardLeg resolves.
        binding.btnPaymentSendLink.id, binding.btnPaymentOk.id -> {
            dialog.dismiss()
            processCardPayment(total, items)
        }
        // Vipps also runs the same card path, with no method-specific handling here.
        binding.btnPaymentVipps.id -> {
            dialog.dismiss()
            processCardPayment(total, items)
        }
    }
}

// ---- cash ----

internal fun MainActivity.fastCash(tendered: Double) {
    // Quietly does nothing when there is no basket to pay.
    val items = viewModel.requireItemsForPayment() ?: return
    val due = amountDueForPayment(items)
    // A half-penny tolerance applies: 9.996 tendered against 10.00 due is accepted, while 9.99 is
    // refused with a toast.
    if (tendered + 0.005 < due) {
        TillToast.show(this, "Not enough: ${fmt(due)} due", Toast.LENGTH_SHORT)
        return
    }
    // The voucher-reduced due is passed as the total, so change is worked out against what is
    // actually owed.
    completeCashPayment(items, due, tendered)
}

internal fun MainActivity.showCashPaymentDialog(total: Double, items: List<BasketItem>) {
    val binding = DialogCashPaymentBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    // A negative total marks a refund. The keypad still shows the positive amount because abs() is
    // applied below.
    val refund = total < 0.0
    binding.cashTotal.text = fmt(total)
    val entry = MoneyAmountEntry()
    // The keypad is pre-filled with the exact amount, so Complete can be tapped at once with no
    // change due.
    entry.resetFromValue(kotlin.math.abs(total))
    fun render() {
        binding.cashAmountInput.setText(entry.text)
        // Change is measured against the absolute total. For example, 20.00 entered on 18.50 shows
        // "1.50 change", and zero or a negative result shows nothing.
        val change = entry.toAmount() - kotlin.math.abs(total)
        binding.cashChange.text = if (change > 0.0) "${fmt(change)} change" else ""
        // For a refund, Complete is always enabled. Otherwise the entry plus 0.005 must reach the
        // total.
        binding.btnCashComplete.isEnabled = refund || entry.toAmount() + 0.005 >= total
    }
    val pad = binding.cashNumpadInclude
    // Each button's list index is its digit, so splitNum7 at index 7 appends "7".
    listOf(pad.splitNum0, pad.splitNum1, pad.splitNum2, pad.splitNum3, pad.splitNum4, pad.splitNum5, pad.splitNum6, pad.splitNum7, pad.splitNum8, pad.splitNum9)
        .forEachIndexed { d, b -> b.setOnClickListener { entry.appendDigit(d.toString()); render() } }
    pad.splitNumDot.setOnClickListener { entry.appendDot(); render() }
    pad.splitNumClear.setOnClickListener { entry.clear(); render() }
    // The first render shows the pre-filled amount and sets the button state before any key is
    // pressed.
    render()
    binding.btnCashCancel.setOnClickListener {
        dialog.dismiss()
        lifecycleScope.launch { savePaymentCancelAudit(items) }
    }
    binding.btnCashComplete.setOnClickListener {
        dialog.dismiss()
        // A refund passes the total as the tendered amount, so no change is computed from the
        // keypad. A sale passes the keyed amount.
        completeCashPayment(items, total, if (refund) total else entry.toAmount())
    }
    dialog.showWithPaymentTheme()
}

private fun MainActivity.completeCashPayment(items: List<BasketItem>, total: Double, tendered: Double) {
    // The discount sum is only used for the receipt callbacks.
    val discountTotal = items.sumOf { it.discountAmount }
    // Refund branch: no change is recorded. The callback gets both the signed total and the
    // positive amount paid out.
    if (total < 0.0) {
        val payableRefund = -total
        completePayment(items, "cash", null, 0.0, null, onSaleComplete = CashRefundSaleCallback(this, items, total, discountTotal, payableRefund))
        // completePayment only launches the save, so the drawer request is made before the save
        // has finished.
        requestCashDrawerKickIfEligible("cash", items, emptyList())
        return
    }
    // Change is never negative and is rounded to pounds. For example, 20.00 tendered on 18.50
    // gives 1.50.
    val change = Money.roundPounds((tendered - total).coerceAtLeast(0.0))
    completePayment(items, "cash", null, 0.0, null, changeGiven = change, onSaleComplete = CashPaymentSaleCallback(this, items, total, discountTotal, change))
    requestCashDrawerKickIfEligible("cash", items, emptyList())
}

/** Opens the drawer after a sale that took cash, when this till has a drawer. */
internal fun MainActivity.requestCashDrawerKickIfEligible(method: String, items: List<BasketItem>, payments: List<PartPayment>) {
    // Cash counts whether it is the sole method or any part payment, compared case-insensitively.
    val tookCash = method.equals("cash", ignoreCase = true) || payments.any { it.method.equals("cash", ignoreCase = true) }
    // Nothing opens for a non-cash sale, an empty basket, or a till with no drawer output.
    if (!tookCash || items.isEmpty() || !tillConfigStore.hasCashDrawerOutput()) return
    // The drawer is opened through the receipt printer's host and port, and the outcome goes to
    // IgnoreKickCallback.
    EscPosPrintRouter.openCashDrawer(this, tillConfigStore, tillConfigStore.resolveReceiptPrinterHost(), tillConfigStore.assignedPrinterPort, IgnoreKickCallback)
}

internal fun MainActivity.noSale() {
    // Without a drawer output, only a toast is shown and no no-sale audit is written.
    if (!tillConfigStore.hasCashDrawerOutput()) {
        TillToast.show(this, R.string.manager_drawer_no_printer, Toast.LENGTH_LONG)
        return
    }
    // The audit save runs in the background, and the drawer opens without waiting for it.
    lifecycleScope.launch { viewModel.saveNoSaleAudit() }
    EscPosPrintRouter.openCashDrawer(this, tillConfigStore, tillConfigStore.resolveReceiptPrinterHost(), tillConfigStore.assignedPrinterPort, IgnoreKickCallback)
}

// ---- saving the sale ----

/**
 * Saves the sale, clears the basket (and the table it settled) and hands the completed sale on.
 * The save runs in the activity's scope; the callback runs on the UI thread.
 */
internal fun MainActivity.completePayment(
    items: List<BasketItem>,
    method: String,
    paymentsJson: String?,
    tipAmount: Double,
    txnId: String?,
    changeGiven: Double = 0.0,
    hansDigest: String? = null,
    onSaleComplete: (CompletedSale) -> Unit,
) {
    // The table and online order id are read before launching, so the save uses the values current
    // at pay time even if they change meanwhile.
    val table = viewModel.currentTable.value
    // The sale total includes the tip. This is the value placed in CompletedSale.
    val total = items.sumOf { it.lineTotal } + tipAmount
    val onlineOrderId = pendingOnlineOrderId
    lifecycleScope.launch {
        // The time-based client id is the sale's reference whenever no provider transaction id is
        // given.
        val clientTxnId = "TXN-${System.currentTimeMillis()}"
        // All three save paths sit inside runCatching, so any exception becomes a toast instead of
        // a crash.
        val saved = runCatching {
            // Staging applies only to non-online sales that shouldDeferTransactionSaveUntilPhone
            // selects. The staged record is committed later, not here.
            if (onlineOrderId == null && shouldDeferTransactionSaveUntilPhone(method, hansDigest, total)) {
                // Saved once the phone step ends (StagedSaleCommitCheck / post-sale flow).
                viewModel.stagePendingSale(
                    PendingSaleRecord(
                        clientTxnId = clientTxnId,
                        reference = txnId ?: clientTxnId,
                        items = items,
                        paymentMethod = method,
                        paymentsJson = paymentsJson,
                        changeGiven = changeGiven,
                        kineticTxnId = txnId,
                        hansDigest = hansDigest,
                        storedSaleId = table?.first,
                        tableName = table?.second,
                        memberId = viewModel.currentMemberId(),
                        memberNumber = viewModel.currentMemberNumber(),
                        priceLevelName = viewModel.priceLevelNameForTransaction(),
                    ),
                )
                // For a staged sale, the client id itself is the value the result carries forward.
                clientTxnId
            } else if (onlineOrderId != null) {
                // An online order payment is saved against the order, with empty strings in place
                // of a missing txn id or payments JSON.
                viewModel.saveOnlineOrderPayment(onlineOrderId, txnId ?: "", items, method, paymentsJson ?: "", changeGiven, kineticTxnId = txnId)
            } else {
                // The normal path saves a full transaction, including member, price level and
                // description read from the view model at this point.
                viewModel.saveTransaction(
                    reference = txnId,
                    items = items,
                    paymentMethod = method,
                    paymentsJson = paymentsJson,
                    changeGiven = changeGiven,
                    kineticTxnId = txnId,
                    hansDigest = hansDigest,
                    storedSaleId = table?.first,
                    tableName = table?.second,
                    clientTxnId = clientTxnId,
                    memberId = viewModel.currentMemberId(),
                    memberNumber = viewModel.currentMemberNumber(),
                    priceLevelName = viewModel.priceLevelNameForTransaction(),
                    transactionDescription = viewModel.currentTransactionDescription(),
                )
            }
        }
        // On failure, the basket, the table and pendingOnlineOrderId stay as they were and the
        // callback is not called, so the payment can be retried.
        saved.onFailure { e ->
            TillToast.show(this@completePayment, "Sale not saved: ${e.message}", Toast.LENGTH_LONG)
            return@launch
        }
        // The online order marker is cleared only after a successful save.
        pendingOnlineOrderId = null
        // Payments for online orders leave the basket and the current table untouched. Other sales
        // clear the basket, and the table only if one was open.
        if (onlineOrderId == null) {
            viewModel.clearBasket(false)
            if (table != null) viewModel.clearCurrentTable()
        }
        // The numpad and layout are reset before the callback, so any dialog the callback opens
        // sits over a cleared till.
        clearNumpadIfOpenAmountMode()
        resetTillLayoutAfterSale()
        // getOrThrow cannot throw here because failure already returned. storedSaleSettlement is
        // true when a table was open at pay time.
        onSaleComplete(CompletedSale(saved.getOrThrow(), txnId ?: clientTxnId, total, storedSaleSettlement = table != null))
    }
}

/** Pays an online order awaiting payment: its lines go to the basket and the pay dialog opens. */
internal fun MainActivity.payOnlineOrder(orderId: String) {
    lifecycleScope.launch {
        // The database is opened from the activity, and only the order lookup is moved to the IO
        // dispatcher.
        val db = com.veltevel.data.db.AppDatabase.getInstance(this@payOnlineOrder)
        // An unknown order id ends the coroutine quietly.
        val order = withContext(Dispatchers.IO) { db.onlineOrderDao().getById(orderId) } ?: return@launch
        // Items are mapped from the order's stored payload JSON, using the view model's location
        // context.
        val items = com.veltevel.data.online.OnlineOrderPayloadMapper.basketItemsFromPayload(
            db, JSONObject(order.payloadJson), viewModel.locationResolutionContext(),
        )
        // An order with no mappable lines stops here, before any payment state is set.
        if (items.isEmpty()) {
            TillToast.show(this@payOnlineOrder, "Online order has no items", Toast.LENGTH_LONG)
            return@launch
        }
        // The marker is set before the dialog opens, so the tender that reaches completePayment
        // saves against this order.
        pendingOnlineOrderId = orderId
        // The dialog shows the order's stored total, not a voucher-adjusted amount.
        showPaymentDialog(order.total, items)
    }
}

// ---- receipts ----

/** Receipt lines of these items in print order. */
internal fun receiptLinesFor(items: List<BasketItem>): List<ReceiptPrintHelper.ReceiptLine> = items.map {
    // Each basket item becomes one receipt line in the same order. Condiments carry only their
    // product names.
    ReceiptPrintHelper.ReceiptLine(
        productName = it.productName,
        variationDesc = it.variationDesc,
        quantity = it.quantity,
        unitPrice = it.unitPrice,
        lineTotal = it.lineTotal,
        discountAmount = it.discountAmount,
        taxRate = it.taxRate,
        condimentLines = it.configuratorSelections.map { s -> s.productName },
    )
}

/** A print action for the sale receipt; the copy policy decides ORIGINAL or COPY when it runs. */
internal fun MainActivity.buildSaleReceiptPrintAction(
    clientTxnId: String,
    items: List<BasketItem>,
    total: Double,
    discountTotal: Double,
    change: Double,
    paymentLabel: String,
): () -> Unit = SaleReceiptPrintAction(clientTxnId, this, receiptLinesFor(items), total, discountTotal, change, paymentLabel, emptyList())

/** Builds, for a receipt kind, the receipt's printable header text and its ESC/POS receipt. */
internal fun MainActivity.basketReceiptForKind(
    items: List<BasketItem>,
    total: Double,
    discountTotal: Double,
    tipAmount: Double,
    paymentLabel: String,
): (ReceiptPrintKind) -> Pair<String, EpsonEscPosPrinter.Receipt> {
    // Lines are mapped once. Header and footer are rebuilt on every call, so the receipt kind can
    // change the header.
    val lines = receiptLinesFor(items)
    return { kind ->
        val header = com.veltevel.compliance.receipts.ReceiptHeaderComposer.escPosHeaderLines(this, tillConfigStore, printKind = kind)
        val footer = tillConfigStore.receiptFooter.map { EpsonEscPosPrinter.ReceiptHeaderLine(it.text, it.bold, it.alignment) }
        // The receipt total includes the tip, and the change shown is always 0.0.
        val receipt = ReceiptPrintHelper.buildLanReceipt(lines, total + tipAmount, discountTotal, 0.0, paymentLabel, header, footer)
        // The first element of the pair is the kind's enum name.
        kind.name to receipt
    }
}

internal fun MainActivity.printSharedSaleReceipt(
    lines: List<ReceiptPrintHelper.ReceiptLine>,
    total: Double,
    discountTotal: Double,
    changeGiven: Double,
    paymentMethod: String,
    kind: ReceiptPrintKind,
    paymentDetailLines: List<Pair<String, String>>,
    onPrinted: () -> Unit,
) {
    // Results come back on a callback thread. Success goes to onPrinted, and errors are shown on
    // the UI thread.
    ReceiptPrintHelper.executePrint(
        this, tillConfigStore, paymentEngine, lines, total, discountTotal, changeGiven, paymentMethod,
        printKind = kind, paymentDetailLines = paymentDetailLines, onPrinted = onPrinted,
    ) { ok, err ->
        runOnUiThread {
            // When no error text is supplied, the toast says "unknown".
            if (!ok) TillToast.show(this, "Print failed: ${err ?: "unknown"}", Toast.LENGTH_LONG)
        }
    }
}

internal fun MainActivity.printReceiptFromSuccessDialog(
    suppressSale: Boolean,
    payMethod: String,
    printAction: (Boolean) -> Unit,
    receipt: EpsonEscPosPrinter.Receipt,
    lines: List<ReceiptPrintHelper.ReceiptLine>,
    v: View?,
) {
    // The button is disabled while printing so repeated taps cannot queue duplicate prints. done
    // re-enables it.
    v?.isEnabled = false
    val done: (Boolean, String?) -> Unit = { ok, err ->
        runOnUiThread {
            v?.isEnabled = true
            // The print action runs only after a successful print and receives suppressSale
            // unchanged.
            if (ok) printAction(suppressSale)
            else TillToast.show(this, "Print failed: ${err ?: "unknown"}", Toast.LENGTH_LONG)
        }
    }
    // A till with ESC/POS output prints the prepared receipt directly. Otherwise executePrint
    // rebuilds it from the lines and the receipt's totals.
    if (tillConfigStore.hasEscPosReceiptOutput()) {
        EpsonEscPosPrinter.forTill(this, tillConfigStore).printReceipt(receipt) { ok, err -> done(ok, err) }
    } else {
        ReceiptPrintHelper.executePrint(
            this, tillConfigStore, paymentEngine, lines, receipt.total, receipt.discountTotal, receipt.changeGiven, payMethod,
            onResult = done,
        )
    }
}

// ---- result dialogs ----

internal fun MainActivity.showPaymentSuccessDialog(
    subtitle: String,
    onPrint: (() -> Unit)? = null,
    completedSale: CompletedSale,
    paidArtifactNorway: Boolean = false,
) {
    val binding = DialogPaymentSuccessBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    // The dialog cannot be cancelled, so Done is the only way out and the post-sale flow always
    // starts from there.
    dialog.setCancelable(false)
    binding.successMessage.text = subtitle
    // The print button appears only when a print action is supplied. Each tap runs that action
    // again.
    binding.btnSuccessPrint.visibility = if (onPrint != null) View.VISIBLE else View.GONE
    binding.btnSuccessPrint.setOnClickListener { onPrint?.invoke() }
    // A Norwegian cash sale prints its receipt at once: the receipt is the sale's proof.
    if (paidArtifactNorway && onPrint != null) onPrint()
    binding.btnSuccessDone.setOnClickListener {
        dialog.dismiss()
        // The post-sale flow starts only after the dialog is dismissed.
        runPostSaleFlow(completedSale, viewModel, onFinished = PaymentSuccessDialogCallback)
    }
    dialog.showWithPaymentTheme()
}

/**
 * Card result: the sale is saved, so the integrated receipt step and the phone / QR steps follow.
 */
internal fun MainActivity.onCardSaleComplete(
    sale: CompletedSale,
    receiptSnapshot: (ReceiptPrintKind) -> Pair<String, EpsonEscPosPrinter.Receipt>,
    castlePay: Boolean = false,
    rawEventJson: String? = null,
    hanDigest: String? = null,
    paymentsJson: String? = null,
    isRefund: Boolean = false,
    abortPrinter: Boolean = false,
) {
    // The integration is resolved again here, so it reflects the current config and not the one at
    // the start of the card leg.
    val integration = tillConfigStore.resolveCardPaymentIntegration()
    // The payments JSON takes priority over the raw provider event for the card details.
    val json = paymentsJson ?: rawEventJson
    val cardDetails = CardPaymentDisplayDetails.forIntegration(integration, json, sale.reference)
        .let { if (hanDigest != null) it.copy(hanDigest = hanDigest) else it }
    // The terminal prints its own receipts only for Kinetic, and not when the sale came through
    // CastlePay.
    val terminalHandlesReceipt = !castlePay && integration == TillConfigStore.CardPaymentIntegration.KINETIC
    val nearPayMerchantReceipt = integration == TillConfigStore.CardPaymentIntegration.NEAR_PAY
    val context = PostSalePaymentContext(
        integration = integration,
        paymentMethod = "card",
        kineticPayload = rawEventJson.orEmpty(),
        lanReceipt = if (abortPrinter) null else receiptSnapshot(ReceiptPrintKind.ORIGINAL).second,
        terminalHandlesReceipt = terminalHandlesReceipt,
    )
    // The post-sale flow is wrapped in a lambda so the loyalty dialog can run first and start it
    // afterwards.
    val postSale = {
        runPostSaleFlow(
            sale,
            viewModel,
            paymentContext = if (isRefund) null else context,
            showCardReceiptStep = ShowReceiptCallback(this, receiptSnapshot, terminalHandlesReceipt, nearPayMerchantReceipt, sale, cardDetails, json.orEmpty()),
            onFinished = StagedSaleCommitCheck(this),
        )
    }
    // A HANS card sale may first offer loyalty sign-up; refunds go straight on.
    if (isRefund) postSale() else maybeShowLoyaltyJoinDialog(hanDigest, sale, viewModel, postSale)
}

internal fun MainActivity.showCardPaymentSuccessDialog(
    receiptForKind: (ReceiptPrintKind) -> Pair<String, EpsonEscPosPrinter.Receipt>,
    autoPrint: Boolean,
    terminalHandlesReceipt: Boolean,
    nearPayMerchantReceipt: Boolean,
    sale: CompletedSale,
    cardDetails: CardPaymentDisplayDetails,
    paymentsJson: String,
    onDone: () -> Unit,
) {
    val binding = DialogCardPaymentSuccessBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    dialog.setCancelable(false)
    // Null parts are dropped, giving text like "label · masked card · 12.50".
    binding.successMessage.text = listOfNotNull(cardDetails.paymentMethodLabel, cardDetails.maskedCard, fmt(sale.total)).joinToString(" · ")
    // The print kind comes from the copy policy for this sale. If resolving it throws, ORIGINAL is
    // used.
    val kind = runCatching { ReceiptPrintPolicy.resolveNextPrintKind(this, sale.clientTxnId) }.getOrDefault(ReceiptPrintKind.ORIGINAL)
    // The copy row and customer copy appear only when the terminal prints receipts. The merchant
    // copy also appears for NearPay.
    binding.rowKineticCopies.visibility = if (terminalHandlesReceipt) View.VISIBLE else View.GONE
    binding.btnMerchantCopy.visibility = if (nearPayMerchantReceipt || terminalHandlesReceipt) View.VISIBLE else View.GONE
    binding.btnCustomerCopy.visibility = if (terminalHandlesReceipt) View.VISIBLE else View.GONE
    // The card terminal prints its own copies of the last receipt.
    binding.btnCustomerCopy.setOnClickListener {
        // Without a payment engine, the customer copy tap does nothing.
        val engine = paymentEngine ?: return@setOnClickListener
        engine.printLastReceipt("customer")
        // After the terminal prints, the copy is recorded under the resolved kind.
        CustomerCopyPrintAction(this, sale.clientTxnId, kind)()
    }
    binding.btnMerchantCopy.setOnClickListener {
        // With an engine, the merchant copy comes from the Kinetic service. Without one, it is
        // printed from the NearPay payments JSON through the receipt printer.
        val engine = paymentEngine
        if (engine != null) {
            KineticIntentService(this).printMerchantReceipt(engine, sale.reference)
        } else {
            com.veltevel.data.nearpay.NearpayMerchantReceiptPrinter.print(
                this, paymentsJson, tillConfigStore.resolveReceiptPrinterHost().orEmpty(), tillConfigStore.assignedPrinterPort,
                NearPayMerchantBitmapPrintCallback(this),
            )
        }
    }
    // The receipt is built once for the resolved kind and reused on every print tap.
    val (_, receipt) = receiptForKind(kind)
    // Fallback lines carry no variation text, tax or condiments, since the ESC/POS receipt lines
    // do not supply them here.
    val lines = receipt.lines.map { ReceiptPrintHelper.ReceiptLine(it.name, "", it.quantity, it.unitPrice, it.lineTotal, it.discountAmount) }
    // suppressSale is false, and a successful print records the receipt print for this sale under
    // the resolved kind.
    binding.btnPrintToReceipt.setOnClickListener(
        ReceiptPrintClickListener(false, this, "Card", { _ -> RecordReceiptPrintAction(this, sale.clientTxnId, kind)() }, receipt, lines),
    )
    // Auto-print goes through the same click path as a manual tap, including the button disable
    // and re-enable.
    if (autoPrint) binding.btnPrintToReceipt.performClick()
    binding.btnDone.setOnClickListener {
        dialog.dismiss()
        onDone()
    }
    // This dialog uses plain show() followed by venue branding instead of the payment theme
    // helper.
    dialog.show()
    VenueBranding.applyCardPaymentResultDialog(dialog)
}

internal fun MainActivity.showPaymentDeclinedDialog(message: String, onRetry: () -> Unit, onCancel: (() -> Unit)? = null) {
    val binding = DialogPaymentDeclinedBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    dialog.setCancelable(false)
    binding.declinedMessage.text = message
    // Retry closes this dialog before re-running the payment.
    binding.btnDeclinedRetry.setOnClickListener {
        dialog.dismiss()
        onRetry()
    }
    binding.btnDeclinedCancel.setOnClickListener {
        dialog.dismiss()
        // The declined audit reads the basket items at the moment of the tap, then the optional
        // cancel callback runs.
        lifecycleScope.launch { saveDeclinedPaymentAudit(viewModel.itemsForPayment) }
        onCancel?.invoke()
    }
    dialog.showWithPaymentTheme()
}

internal fun MainActivity.showPaymentCancelledDialog(onCancel: (() -> Unit)? = null) {
    val binding = DialogPaymentCancelledBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.btnCancelledOk.setOnClickListener {
        dialog.dismiss()
        onCancel?.invoke()
    }
    // The cancelled-payment audit is written as soon as the dialog opens, not when OK is tapped.
    lifecycleScope.launch { auditCancelledPayment(this@showPaymentCancelledDialog, viewModel.itemsForPayment) }
    dialog.showWithPaymentTheme()
}

// ---- card payments ----

/** A processing dialog for a card leg; cancel asks the provider to stop. */
private fun MainActivity.showCardProcessingDialog(amount: Double, onCancel: () -> Unit): Pair<Dialog, DialogPaymentProcessingBinding> {
    val procBinding = DialogPaymentProcessingBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(procBinding.root)
    dialog.setCancelable(false)
    // The processing text is labelled with the integration's wire name and shows the terminal
    // image.
    PaymentProcessingDialogUi.bind(procBinding, fmt(amount), tillConfigStore.resolveCardPaymentIntegration().wire, getString(R.string.payment_agent_waiting), showTerminalImage = true)
    procBinding.btnProcessingCancel.setOnClickListener {
        // The flag is set before the provider cancel runs, so outcome handlers can tell a
        // till-side cancel from one reported by the provider.
        cardPaymentCancelledByUser = true
        onCancel()
    }
    dialog.showWithPaymentTheme()
    // Both the dialog and its binding are returned, so callers can push status text and dismiss
    // it.
    return dialog to procBinding
}

/**
 * Runs one card leg on the configured integration and reports it as approved (reference, payments
 * JSON), cancelled, or declined with a message.
 */
private fun MainActivity.runCardLeg(
    amount: Double,
    refund: Boolean,
    onApproved: (reference: String, paymentsJson: String, hanDigest: String?, rawEvent: Any?) -> Unit,
    onCancelled: () -> Unit,
    onDeclined: (String) -> Unit,
) {
    // The flag is reset at the start of every leg, so a cancel from an earlier leg does not carry
    // over.
    cardPaymentCancelledByUser = false
    // Remote agent capture takes precedence over the configured integration.
    if (cardCaptureViaAgent()) {
        startRemoteAgentPayment(amount, refund) { r ->
            when (r.status) {
                // The reference is the provider txn id, or the transaction UUID when that is
                // missing. The agent result is passed as the raw event.
                com.veltevel.data.agent.PaymentAgentStatus.APPROVED -> onApproved(r.providerTxnId ?: r.transUuid, r.paymentsJson?.toString().orEmpty(), null, r)
                com.veltevel.data.agent.PaymentAgentStatus.CANCELLED -> onCancelled()
                else -> onDeclined(r.message ?: r.status.wire)
            }
        }
        return
    }
    when (tillConfigStore.resolveCardPaymentIntegration()) {
        TillConfigStore.CardPaymentIntegration.KINETIC -> {
            // Without an engine, the leg is declined straight away and no processing dialog
            // appears.
            val engine = paymentEngine ?: return onDeclined("Card terminal not ready")
            val service = KineticIntentService(this)
            // Cancel unregisters the engine's receiver.
            val (dialog, proc) = showCardProcessingDialog(amount) { service.unregisterReceiver(engine) }
            val txnId = "KIN-${System.currentTimeMillis()}"
            // The amount is converted to positive pence, so a refund of -12.34 and a sale of 12.34
            // both give 1234.
            val pence = Math.round(kotlin.math.abs(amount) * 100).toInt()
            // Status updates are moved to the UI thread before they touch the dialog.
            val onStatus: (String) -> Unit = { s -> runOnUiThread { PaymentProcessingDialogUi.update(proc, s) } }
            val onComplete: (com.veltevel.data.KineticSaleResult) -> Unit = { r ->
                dialog.dismiss()
                when {
                    r.success -> onApproved(txnId, r.rawEventJson ?: "", r.hanDigest, r)
                    // A cancel is detected by flag or by message text through isCancelledResult.
                    isCancelledResult(r) -> onCancelled()
                    else -> onDeclined(r.message ?: r.result ?: "Declined")
                }
            }
            // A timeout dismisses the dialog and reports a decline with "Timed out".
            val onTimeout: () -> Unit = { runOnUiThread { dialog.dismiss(); onDeclined("Timed out") } }
            if (refund) service.startRefundWithCallbacks(engine, pence, txnId, onStatus, onComplete, onTimeout)
            else service.startSaleWithCallbacks(engine, pence, txnId, onStatus, onComplete, onTimeout)
        }
        TillConfigStore.CardPaymentIntegration.PAX_POSITIVE -> {
            // Cancel asks the controller to stop. The outcome still arrives through done.
            val (dialog, proc) = showCardProcessingDialog(amount) { PositiveCheckoutController.stop() }
            val onStatus: (String) -> Unit = { s -> runOnUiThread { PaymentProcessingDialogUi.update(proc, s) } }
            val done: (PositiveCheckoutController.Outcome) -> Unit = { o ->
                runOnUiThread {
                    dialog.dismiss()
                    when (o) {
                        is PositiveCheckoutController.Outcome.Approved -> onApproved(o.result.uti ?: "", "", null, o.result)
                        PositiveCheckoutController.Outcome.Cancelled -> onCancelled()
                        is PositiveCheckoutController.Outcome.Declined -> onDeclined(o.message)
                        is PositiveCheckoutController.Outcome.Failed -> onDeclined(o.message)
                    }
                }
            }
            // A refund passes the absolute amount. A sale passes the amount as it is.
            if (refund) PositiveCheckoutController.startRefund(this, kotlin.math.abs(amount), onStatus, done)
            else PositiveCheckoutController.startSale(this, amount, onStatus, done)
        }
        TillConfigStore.CardPaymentIntegration.PAX_POSITIVE_PLUS -> {
            // This path matches the Positive path but uses the Plus controller and its own outcome
            // types.
            val (dialog, proc) = showCardProcessingDialog(amount) { PositivePlusCheckoutController.stop() }
            val onStatus: (String) -> Unit = { s -> runOnUiThread { PaymentProcessingDialogUi.update(proc, s) } }
            val done: (PositivePlusCheckoutController.Outcome) -> Unit = { o ->
                runOnUiThread {
                    dialog.dismiss()
                    when (o) {
                        is PositivePlusCheckoutController.Outcome.Approved -> onApproved(o.result.uti ?: "", "", null, o.result)
                        PositivePlusCheckoutController.Outcome.Cancelled -> onCancelled()
                        is PositivePlusCheckoutController.Outcome.Declined -> onDeclined(o.message)
                        is PositivePlusCheckoutController.Outcome.Failed -> onDeclined(o.message)
                    }
                }
            }
            if (refund) PositivePlusCheckoutController.startRefund(this, kotlin.math.abs(amount), onStatus, done)
            else PositivePlusCheckoutController.startSale(this, amount, onStatus, done)
        }
        TillConfigStore.CardPaymentIntegration.WEB_LINK -> {
            // Cancel only requests a stop. The outcome still decides which callback runs.
            val (dialog, proc) = showCardProcessingDialog(amount) { WebLinkCheckoutController.requestCancel() }
            lifecycleScope.launch {
                // This time-based reference is sent with the request and used when the approval
                // carries no uti.
                val reference = "WL-${System.currentTimeMillis()}"
                // The call suspends until the web link flow reports an outcome, with the absolute
                // amount.
                val outcome = runWebLinkOutcome(refund, this@runCardLeg, kotlin.math.abs(amount), reference, proc)
                dialog.dismiss()
                when (outcome) {
                    is WebLinkCheckoutController.Outcome.Approved -> onApproved(outcome.result.uti ?: reference, "", null, outcome)
                    is WebLinkCheckoutController.Outcome.Cancelled -> onCancelled()
                    is WebLinkCheckoutController.Outcome.Declined -> onDeclined(outcome.message)
                    is WebLinkCheckoutController.Outcome.Failed -> onDeclined(outcome.message)
                }
            }
        }
        TillConfigStore.CardPaymentIntegration.CASTLE_PAY -> {
            // The till-side cancel flag is cleared before the dialog can set it.
            castlePayTillCancelRequested = false
            val (dialog, proc) = showCardProcessingDialog(amount) {
                castlePayTillCancelRequested = true
                // Cancel sets the flag and interrupts any socket client that is running.
                castlePayClient?.interrupt()
            }
            lifecycleScope.launch {
                // The port falls back to CASTLE_PAY_DEFAULT_PORT when none is configured.
                val port = tillConfigStore.castlePaySocketPort ?: CASTLE_PAY_DEFAULT_PORT
                val candidates = CastlePaySocketHost.connectionCandidates(this@runCardLeg, tillConfigStore)
                // The header shows the first candidate, or nothing when there are none.
                proc.processingCastlePayTarget.text = candidates.firstOrNull()?.let { CastlePayCardHeaderLabel(it) } ?: ""
                val ready = withContext(Dispatchers.IO) {
                    // Waits on IO for up to 30 seconds of elapsed realtime for a reachable
                    // candidate.
                    awaitCastlePayHost(candidates, android.os.SystemClock.elapsedRealtime() + 30_000L, this@runCardLeg, Ref.IntRef(), this@runCardLeg, port)
                }
                // Both a ready result and a session host are needed before the sale can start.
                val host = castlePaySessionHost
                if (!ready || host == null) {
                    dialog.dismiss()
                    // When the host is unreachable after a till cancel, the leg counts as
                    // cancelled. Otherwise it is declined with the first candidate's address.
                    if (castlePayTillCancelRequested) onCancelled() else onDeclined(castlePaySocketUnreachableMessage(candidates.firstOrNull()?.host ?: "", port))
                    return@launch
                }
                // The generated id is both the sale reference sent to the terminal and the
                // reference reported on approval.
                val posId = CastlePayTxnIdGenerator.next(this@runCardLeg)
                val resp = withContext(Dispatchers.IO) {
                    // The client is stored while the sale runs so cancel can interrupt it. It is
                    // cleared afterwards whether the call succeeded or threw.
                    runCatching {
                        CastlePaySocketClient(host, port, this@runCardLeg).also { castlePayClient = it }
                            .sale(posId, String.format(java.util.Locale.US, "%.2f", kotlin.math.abs(amount)))
                    }.also { castlePayClient = null }
                }
                dialog.dismiss()
                // A thrown error declines with its message, or with the unreachable text when
                // there is none.
                resp.onFailure { e -> onDeclined(e.message ?: castlePaySocketUnreachableMessage(host, port)) }
                resp.onSuccess { json ->
                    when {
                        // An approval builds the payments JSON from the id and the terminal
                        // response.
                        CastlePayPaymentsJson.isApproved(json) -> onApproved(posId, CastlePayPaymentsJson.build(posId, json), null, json)
                        CastlePayPaymentsJson.userCancelled(json) -> onCancelled()
                        else -> onDeclined(CastlePayPaymentsJson.userMessage(json))
                    }
                }
            }
        }
        TillConfigStore.CardPaymentIntegration.RENBEZA_APP -> {
            // The processing binding is not needed because this path pushes no status text.
            val (dialog, _) = showCardProcessingDialog(amount) { com.veltevel.data.renbeza.RenbeZaCheckoutController.stop() }
            val onResult: (com.veltevel.data.renbeza.RenbeZaTransactionResult) -> Unit = { r ->
                runOnUiThread {
                    dialog.dismiss()
                    // A missing request id becomes an empty reference. Every non-approved result
                    // uses the fixed text "Declined".
                    if (r.approved) onApproved(r.requestId.orEmpty(), "", null, r) else onDeclined("Declined")
                }
            }
            val onFailure: (String) -> Unit = { msg ->
                runOnUiThread {
                    dialog.dismiss()
                    // A failure after the user tapped cancel counts as a cancel, not a decline.
                    if (cardPaymentCancelledByUser) onCancelled() else onDeclined(msg)
                }
            }
            if (refund) com.veltevel.data.renbeza.RenbeZaCheckoutController.runRefund(this, kotlin.math.abs(amount), onResult, onFailure)
            else com.veltevel.data.renbeza.RenbeZaCheckoutController.runSale(this, amount, onResult, onFailure)
        }
        else -> onDeclined("No card terminal is configured for this till")
    }
}

private const val CASTLE_PAY_DEFAULT_PORT = 8080

/**
 * The port is left out of the message when it is null.
 */
internal fun MainActivity.castlePaySocketUnreachableMessage(host: String, port: Int?): String =
    if (port != null) "Castle Pay terminal not reachable at $host:$port" else "Castle Pay terminal not reachable at $host"

/** Kinetic reports a cancel either by flag or by the word in its message. */
internal fun MainActivity.isCancelledResult(result: com.veltevel.data.KineticSaleResult): Boolean =
    result.cancelled || (result.message ?: result.result).orEmpty().contains("cancel", ignoreCase = true)

internal fun MainActivity.processCardPayment(total: Double, items: List<BasketItem>) {
    // The discount sum is only used in the receipt snapshots built after approval.
    val discountTotal = items.sumOf { it.discountAmount }
    // The raw result's type picks the completion. Kinetic saves with its raw event and digest,
    // each provider type has its own callback, and a JSONObject uses the Castle action. Provider
    // cancels go to CastleCardCancelAction, user cancels open the cancelled dialog, and declines
    // offer a retry.
    runCardLeg(
        total, refund = false,
        onApproved = { ref, json, digest, raw ->
            when (raw) {
                is com.veltevel.data.KineticSaleResult ->
                    completePayment(items, "card", raw.rawEventJson, 0.0, ref, hansDigest = digest, onSaleComplete = CardSaleCompleteHandler(this, items, total, discountTotal, raw))
                is com.veltevel.data.positive.PositiveTransactionResult -> PositiveCardPaymentCallback(this, items, total)(raw)
                is com.veltevel.data.renbeza.RenbeZaTransactionResult -> RenbeZaCardPaymentCallback(this, items, total)(raw)
                is com.veltevel.data.positiveplus.PositivePlusTransactionResult -> PositivePlusCardPaymentCallback(this, items, total)(raw)
                is WebLinkCheckoutController.Outcome.Approved -> WebLinkCardPaymentCompletion(items, this, total)(raw.result, raw.raw)
                is JSONObject -> CastleCardCompleteAction(this, items, json, ref, total, discountTotal)()
                else -> completePayment(items, "card", json, 0.0, ref) { sale ->
                    onCardSaleComplete(sale, basketReceiptForKind(items, total, discountTotal, 0.0, "Card"), paymentsJson = json)
                }
            }
        },
        onCancelled = { if (!cardPaymentCancelledByUser) CastleCardCancelAction(this)() else showPaymentCancelledDialog() },
        onDeclined = { msg -> showPaymentDeclinedDialog(msg, CardPaymentRetry(this, total, items)) },
    )
}

internal fun MainActivity.processCardRefund(refundDue: Double, items: List<BasketItem>) {
    // The refund amount is always negative, so a refund due of 12.50 or -12.50 both become -12.50.
    val totalNeg = -kotlin.math.abs(refundDue)
    val discountTotal = items.sumOf { it.discountAmount }
    // Provider types map to refund callbacks. A cancel always shows the cancelled dialog, and a
    // decline retries with the original refundDue.
    runCardLeg(
        totalNeg, refund = true,
        onApproved = { ref, json, digest, raw ->
            when (raw) {
                is com.veltevel.data.KineticSaleResult ->
                    completePayment(items, "card", raw.rawEventJson, 0.0, ref, hansDigest = digest, onSaleComplete = CardRefundSaleCallback(this, items, totalNeg, discountTotal, raw))
                is com.veltevel.data.positive.PositiveTransactionResult -> PositiveCardRefundCallback(this, items, totalNeg)(raw)
                is com.veltevel.data.renbeza.RenbeZaTransactionResult -> RenbeZaCardRefundCallback(this, items, totalNeg)(raw)
                is com.veltevel.data.positiveplus.PositivePlusTransactionResult -> positivePlusRefundCallback(this, items, totalNeg)(raw)
                is WebLinkCheckoutController.Outcome.Approved -> WebLinkRefundCompletion(items, this, totalNeg)(raw.result, raw.raw)
                else -> completePayment(items, "card", json, 0.0, ref, onSaleComplete = PositivePlusRefundSaleCallback(this, items, totalNeg, discountTotal, json))
            }
        },
        onCancelled = { showPaymentCancelledDialog() },
        onDeclined = { msg -> showPaymentDeclinedDialog(msg, CardRefundRetryOnDeclineAction(this, refundDue, items)) },
    )
}

internal fun MainActivity.processCardPaymentForSplit(
    amount: Double,
    items: List<BasketItem>,
    saleUuid: String,
    existingPayments: List<PartPayment>,
    onCardAdded: (List<PartPayment>) -> Unit,
    onCancel: () -> Unit,
) {
    // CastlePay till config sends split card legs to their own handler.
    if (tillConfigStore.isCastlePay) {
        processCastleCardPaymentForSplit(amount, items, saleUuid, existingPayments, onCardAdded, onCancel)
        return
    }
    // An approval adds a part payment of this amount to the existing ones through the provider
    // callback. A decline offers retry, or onCancel to return to the split.
    runCardLeg(
        amount, refund = false,
        onApproved = { ref, _, _, raw ->
            when (raw) {
                is com.veltevel.data.positive.PositiveTransactionResult -> PositiveCardSplitCallback(onCardAdded, existingPayments, amount)(raw)
                is com.veltevel.data.renbeza.RenbeZaTransactionResult -> RenbeZaCardSplitCallback(onCardAdded, existingPayments, amount)(raw)
                is com.veltevel.data.positiveplus.PositivePlusTransactionResult -> PositivePlusCardSplitCallback(onCardAdded, existingPayments, amount)(raw)
                is WebLinkCheckoutController.Outcome.Approved -> WebLinkSplitCardAddedHandler(onCardAdded, existingPayments, amount)(raw.result, raw.raw)
                else -> NearpayCardSplitCallback(onCardAdded, existingPayments, amount)(ref, null, "", null)
            }
        },
        onCancelled = { CastleCardSplitCancelAction(this, onCancel)() },
        onDeclined = { msg ->
            showPaymentDeclinedDialog(msg, CardSplitPaymentRetry(this, amount, items, saleUuid, existingPayments, onCardAdded, onCancel), onCancel)
        },
    )
}

internal fun MainActivity.processCastleCardPaymentForSplit(
    amount: Double,
    items: List<BasketItem>,
    saleUuid: String,
    existingPayments: List<PartPayment>,
    onCardAdded: (List<PartPayment>) -> Unit,
    onCancel: () -> Unit,
) {
    // The Castle split path turns approval, cancel and decline into its own actions. A decline is
    // wrapped as an Exception carrying the message.
    runCardLeg(
        amount, refund = false,
        onApproved = { ref, _, _, _ -> CastleCardSplitAddedAction(onCardAdded, existingPayments, amount, ref)() },
        onCancelled = { CastlePaymentCancelAction(this, onCancel)() },
        onDeclined = { msg ->
            CastleFailureAction(this, Exception(msg), onCancel, amount, items, saleUuid, existingPayments, onCardAdded)()
        },
    )
}

internal fun MainActivity.clearNearpayCheckoutPaymentStatus() {
    // The status view is nullable, so layouts without it are skipped.
    binding.nearpayCheckoutStatus?.visibility = View.GONE
}

internal fun MainActivity.updateNearpayCheckoutPaymentStatus(amountLabel: String, status: String) {
    // Shows "amount · status" and makes the view visible. Nothing happens when the view is absent.
    binding.nearpayCheckoutStatus?.let {
        it.text = "$amountLabel · $status"
        it.visibility = View.VISIBLE
    }
}

// ---- split payment ----

/** Running state of the split payment dialog, shared by its listeners. */
internal class SplitPaymentState(
    val binding: DialogSplitPaymentBinding,
    val dialog: Dialog,
    val items: List<BasketItem>,
    val payableTotal: Double,
    val saleUuid: String,
    val payments: MutableList<PartPayment>,
    val remaining: Ref.DoubleRef,
    val sharePaymentsDone: Ref.IntRef,
    val shareTotalCount: Ref.ObjectRef<Int?>,
    val entry: MoneyAmountEntry,
    val tableSplitPay: Boolean,
    val settlementTable: Pair<String, String>?,
    val deferredTableSplit: Boolean,
    val keepSourceTableOpen: Boolean,
)

internal fun MainActivity.showSplitPaymentDialog(
    total: Double,
    items: List<BasketItem>,
    tableSplitPay: Boolean = false,
    deferredTableSplit: Boolean = false,
    keepSourceTableOpen: Boolean = false,
) {
    val binding = DialogSplitPaymentBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    dialog.setCancelable(false)
    /**
     * Each dialog gets a new sale UUID, shown on screen and used when part payments are saved.
     */
    val saleUuid = com.veltevel.ui.generateSaleUuid()
    binding.splitSaleUuid.text = saleUuid
    val entry = MoneyAmountEntry()
    /**
     * Remaining starts at the full total, no share plan is set, and the table current at open time
     * becomes the settlement table.
     */
    val state = SplitPaymentState(
        binding, dialog, items, total, saleUuid, mutableListOf(), Ref.DoubleRef().apply { element = total },
        Ref.IntRef(), Ref.ObjectRef<Int?>(), entry, tableSplitPay, viewModel.currentTable.value, deferredTableSplit, keepSourceTableOpen,
    )
    /**
     * Stored in the activity so onSplitTender can find it. onSplitTender does nothing while the
     * field is null.
     */
    splitPaymentState = state
    setAmountField(entry, binding, total)
    /**
     * Shows, for example, "Remaining 30.00 of 30.00".
     */
    updateSplitRemaining(binding, total, total, tableSplitPay)
    /**
     * Complete starts disabled, because nothing has been paid yet.
     */
    binding.btnSplitComplete.isEnabled = false
    /**
     * Holds the list of method/amount pairs and the change after a cash tender, shared by the
     * listeners.
     */
    val result = Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>()
    val pad = binding.splitNumpadInclude
    /**
     * One listener handles all twelve numpad keys.
     */
    val keyListener = SplitPaymentEntryClickListener(state.remaining, this, result, state.sharePaymentsDone, entry, binding, listOf("cash", "card"))
    listOf(pad.splitNum0, pad.splitNum1, pad.splitNum2, pad.splitNum3, pad.splitNum4, pad.splitNum5, pad.splitNum6, pad.splitNum7, pad.splitNum8, pad.splitNum9, pad.splitNumDot, pad.splitNumClear)
        .forEach { it.setOnClickListener(keyListener) }
    val methods = "cash" to "card"
    binding.btnSplitCash.setOnClickListener(
        SplitPaymentConfirmListener(binding, state.remaining, this, state.sharePaymentsDone, items, total, result, false, entry, methods, dialog, false, "", emptyList(), false),
    )
    binding.btnSplitCard.setOnClickListener(
        SplitPaymentSecondaryListener(binding, state.remaining, this, state.sharePaymentsDone, dialog, items, "Cash", emptyList(), result, total, false, methods, false, false, entry),
    )
    /**
     * Share uses the amount field as a count of shares.
     */
    binding.btnSplitShare.setOnClickListener { startSharePlan(state) }
    binding.btnSplitComplete.setOnClickListener {
        // completeSaleAndClose returns at once while more than half a penny is still owed.
        completeSaleAndClose(state.remaining, state.payments, total, state.settlementTable, dialog, deferredTableSplit, saleUuid, items, tableSplitPay, keepSourceTableOpen)
    }
    /**
     * One cancel action serves both cancel buttons.
     */
    val cancel = View.OnClickListener {
        dialog.dismiss()
        splitPaymentState = null
        // A deferred table split is released in the view model so the table's lines are no longer
        // held for this payment.
        if (deferredTableSplit) viewModel.cancelPendingTableSplitPay()
        lifecycleScope.launch {
            // Part payments already taken are saved as cancelled under the sale UUID before the
            // cancel audit.
            if (state.payments.isNotEmpty()) viewModel.saveCancelledSplitPartPayments(items, state.payments.toList(), saleUuid)
            SplitPaymentCancelAudit(this@showSplitPaymentDialog, items).saveAudit()
        }
    }
    binding.btnSplitCancel.setOnClickListener(cancel)
    binding.btnSplitCancelCircle.setOnClickListener(cancel)
    dialog.showWithPaymentTheme()
}

/** Numpad key of the split dialog. */
internal fun MainActivity.onSplitNumpadKey(entry: MoneyAmountEntry, binding: DialogSplitPaymentBinding, v: View?) {
    // Dot and clear are matched by id. Every other key appends its trimmed button label as a
    // digit.
    val pad = binding.splitNumpadInclude
    when (v?.id) {
        pad.splitNumDot.id -> entry.appendDot()
        pad.splitNumClear.id -> entry.clear()
        else -> (v as? android.widget.Button)?.text?.toString()?.trim()?.let { entry.appendDigit(it) }
    }
    binding.splitAmountInput.setText(entry.text)
}

/** One tender of the split: cash is taken at once, card runs a card leg first. */
internal fun MainActivity.onSplitTender(
    method: String,
    binding: DialogSplitPaymentBinding,
    remaining: Ref.DoubleRef,
    sharePaymentsDone: Ref.IntRef,
    items: List<BasketItem>,
    total: Double,
    result: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
    entry: MoneyAmountEntry,
    splitDialog: Dialog,
) {
    // Tenders only work while a split dialog's state is registered.
    val state = splitPaymentState ?: return
    // The entry is rounded to pounds. Zero or negative amounts are ignored.
    val amount = Money.roundPounds(entry.toAmount())
    if (amount <= 0.0) return
    // The share index is 1-based: with three shares and one paid, the next part gets index 2. It
    // is null when no share plan is active.
    val shareIdx = if (shareSplitActive(state.shareTotalCount, sharePaymentsDone)) sharePaymentsDone.element + 1 else null
    val callback = SplitPaymentsCallback(
        state.payments, this, shareIdx, remaining, total, sharePaymentsDone, state.shareTotalCount, binding, state.tableSplitPay,
        splitDialog, state.settlementTable, state.deferredTableSplit, state.saleUuid, items, state.keepSourceTableOpen, entry,
    )
    if (method.equals("card", ignoreCase = true)) {
        // Card is capped at what remains, so 10.00 entered against 8.00 charges 8.00. Cash is not
        // capped.
        val cardAmount = minOf(amount, remaining.element)
        // The split dialog is hidden during the card leg. SplitPaymentThemeAction is the cancel
        // path back to it.
        splitDialog.hide()
        processCardPaymentForSplit(cardAmount, items, state.saleUuid, state.payments.toList(), callback, SplitPaymentThemeAction(this, splitDialog))
    } else {
        // Change is the cash amount minus what remains and never negative, so 20.00 on 17.50 gives
        // 2.50.
        result.element = (state.payments.map { it.method to it.amount } + (method to amount)) to (amount - remaining.element).coerceAtLeast(0.0)
        // A new list of existing parts plus this cash part is passed to the callback.
        // state.payments is not changed on this line.
        callback(state.payments.toList() + PartPayment(method, amount, shareIndex = shareIdx))
    }
}

private fun MainActivity.startSharePlan(state: SplitPaymentState) {
    // The amount field is read as the share count and truncated, so 3.7 means 3 shares.
    val count = state.entry.toAmount().toInt()
    if (count < 2) {
        TillToast.show(this, "Enter the number of shares (2 or more)", Toast.LENGTH_SHORT)
        return
    }
    // Starting a plan resets the paid-share count, even when shares had been paid before.
    state.shareTotalCount.element = count
    state.sharePaymentsDone.element = 0
    // Falls back to the whole remaining amount if no share amount is returned.
    val share = currentShareAmount(state.remaining, state.shareTotalCount, state.sharePaymentsDone) ?: state.remaining.element
    setAmountField(state.entry, state.binding, share)
    refreshShareButton(state.binding, state.remaining, state.shareTotalCount, state.sharePaymentsDone)
}

internal fun MainActivity.setAmountField(entry: MoneyAmountEntry, binding: DialogSplitPaymentBinding, amount: Double) {
    // Resetting from the value keeps the entry and the displayed text in step.
    entry.resetFromValue(amount)
    binding.splitAmountInput.setText(entry.text)
}

internal fun MainActivity.updateSplitRemaining(binding: DialogSplitPaymentBinding, remaining: Double, payableTotal: Double, tableSplitPay: Boolean) {
    // Table split payments get a prefix so the operator can see only the ticked lines are being
    // paid.
    val prefix = if (tableSplitPay) "Table split · " else ""
    binding.splitRemaining.text = "${prefix}Remaining ${fmt(remaining)} of ${fmt(payableTotal)}"
}

internal fun MainActivity.shareSplitActive(shareTotalCount: Ref.ObjectRef<Int?>, sharePaymentsDone: Ref.IntRef): Boolean {
    // With no plan this is false. It stays true until the paid count reaches the planned count.
    val total = shareTotalCount.element ?: return false
    return sharePaymentsDone.element < total
}

/** Equal share of what is left over the shares not yet paid; null without a share plan. */
internal fun MainActivity.currentShareAmount(remaining: Ref.DoubleRef, shareTotalCount: Ref.ObjectRef<Int?>, sharePaymentsDone: Ref.IntRef): Double? {
    val total = shareTotalCount.element ?: return null
    // At least 1 share is always left, so the division never hits zero. For example, 30.00 with 3
    // shares and 1 paid gives 15.00.
    val left = (total - sharePaymentsDone.element).coerceAtLeast(1)
    return Money.roundPounds(remaining.element / left)
}

internal fun MainActivity.clearSharePlan(shareTotalCount: Ref.ObjectRef<Int?>, sharePaymentsDone: Ref.IntRef) {
    shareTotalCount.element = null
    sharePaymentsDone.element = 0
}

internal fun MainActivity.refreshShareButton(binding: DialogSplitPaymentBinding, remaining: Ref.DoubleRef, shareTotalCount: Ref.ObjectRef<Int?>, sharePaymentsDone: Ref.IntRef) {
    val total = shareTotalCount.element
    // Share stays enabled while more than half a penny remains.
    binding.btnSplitShare.isEnabled = remaining.element > 0.005
    // During a plan, the label shows the next share, for example "Share 2/3".
    binding.btnSplitShare.text = if (total != null) "Share ${sharePaymentsDone.element + 1}/$total" else "Share"
}

internal fun MainActivity.refreshSplitPaymentsList(
    binding: DialogSplitPaymentBinding,
    shareTotalCount: Ref.ObjectRef<Int?>,
    payments: List<PartPayment>,
    sharePaymentsDone: Ref.IntRef,
    remaining: Ref.DoubleRef,
) {
    // The list is rebuilt from scratch on every refresh, so rows always match the payments passed
    // in.
    binding.splitPaymentsList.removeAllViews()
    payments.forEach { p ->
        val row = ItemSplitPaymentBinding.inflate(LayoutInflater.from(this), binding.splitPaymentsList, false)
        // Shared parts show their index against the plan, for example "CARD (2/3)". They show only
        // the method once the plan is cleared.
        row.itemSplitMethod.text = if (p.shareIndex != null && shareTotalCount.element != null) {
            "${p.method.uppercase()} (${p.shareIndex}/${shareTotalCount.element})"
        } else {
            p.method.uppercase()
        }
        row.itemSplitAmount.text = fmt(p.amount)
        binding.splitPaymentsList.addView(row.root)
    }
    // The panel is hidden while there are no payments.
    binding.splitPaymentsPanel.visibility = if (payments.isEmpty()) View.GONE else View.VISIBLE
}

internal fun MainActivity.completeSaleAndClose(
    remaining: Ref.DoubleRef,
    payments: List<PartPayment>,
    payableTotal: Double,
    settlementTable: Pair<String, String>?,
    dialog: Dialog,
    deferredTableSplit: Boolean,
    saleUuid: String,
    items: List<BasketItem>,
    tableSplitPay: Boolean,
    keepSourceTableOpen: Boolean,
) {
    // Does nothing until no more than 0.005 remains.
    if (remaining.element > 0.005) return
    // The split dialog is hidden, not dismissed, while the sale saves. It is dismissed after
    // completion.
    dialog.hide()
    splitPaymentState = null
    // Change is what was paid over the total, for example 20.00 + 15.00 on 32.50 gives 2.50.
    val change = Money.roundPounds(payments.sumOf { it.amount } - payableTotal)
    // A processing dialog covers the save, and its cancel does nothing.
    val (procDialog, _) = showCardProcessingDialog(payableTotal) {}
    // The payments are copied before the save, so later changes to the list do not affect it.
    lifecycleScope.launch {
        SplitPaymentCompletion(
            deferredTableSplit, this@completeSaleAndClose, payments.toList(), change, saleUuid, items, payableTotal,
            settlementTable, tableSplitPay, keepSourceTableOpen, dialog, procDialog,
        ).completeSaleAndClose()
        dialog.dismiss()
    }
}

/** Split mode on a table: the ticked lines are paid on their own. */
internal fun MainActivity.payTableSplitSelection() {
    // Reads the ticked line indices from the view model and turns them into line selections.
    val selections = viewModel.tableSplitLineSelectionsFor(viewModel.tableSplitSelectedIndices.value)
    // A null or empty selection shows a toast and pays nothing.
    if (selections.isNullOrEmpty()) {
        TillToast.show(this, R.string.journal_split_select_lines, Toast.LENGTH_SHORT)
        return
    }
    // A null preview from the view model stops the payment quietly.
    val preview = viewModel.beginTableSplitPayment(selections) ?: return
    // The ticked lines are paid through the split dialog. The table stays open and the split is
    // held until completion or cancel.
    showSplitPaymentDialog(preview.total, preview.items, tableSplitPay = true, deferredTableSplit = true, keepSourceTableOpen = true)
}

// ---- charge to room ----

internal fun MainActivity.showChargeToRoomDialog(total: Double, items: List<BasketItem>) {
    val store = com.veltevel.data.prefs.ElinaConfigStore(this)
    // A blank or missing base URL stops here, before any dialog is built.
    val url = store.getBaseUrl()
    if (url.isNullOrBlank()) {
        TillToast.show(this, "Charge to room is not configured", Toast.LENGTH_LONG)
        return
    }
    val binding = DialogChargeToRoomBinding.inflate(layoutInflater)
    val dialog = Dialog(this, R.style.DialogTheme)
    dialog.setContentView(binding.root)
    binding.chargeRoomTotal.text = fmt(total)
    // The spinner's positions map directly onto these two lookup types.
    val types = listOf("Room", "Name")
    binding.chargeRoomVerifyType.adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types)
    // Confirm stays disabled until a reservation has been verified.
    binding.btnChargeRoomConfirm.isEnabled = false
    // Holds the verified reservation. Confirm returns early while it is null.
    val selected = Ref.ObjectRef<com.veltevel.data.api.ElinaEposClient.Reservation?>()
    binding.btnChargeRoomVerify.setOnClickListener {
        val value = binding.chargeRoomInput.text.toString().trim()
        // An empty lookup value is ignored.
        if (value.isEmpty()) return@setOnClickListener
        binding.btnChargeRoomVerify.isEnabled = false
        // A missing selection of -1 is forced to 0, which means "Room".
        val type = types[binding.chargeRoomVerifyType.selectedItemPosition.coerceAtLeast(0)]
        // The verify task runs off the UI thread and receives the dialog views and the reservation
        // holder.
        lifecycleScope.launch(Dispatchers.IO) {
            ChargeRoomVerifyTask(this@showChargeToRoomDialog, url, store, type, value, dialog, binding, total, selected).run()
        }
    }
    binding.btnChargeRoomConfirm.setOnClickListener {
        val res = selected.element ?: return@setOnClickListener
        // Confirm is disabled to stop a second charge. It is re-enabled only on failure.
        binding.btnChargeRoomConfirm.isEnabled = false
        // The ticket id is the current time in milliseconds.
        val ticket = System.currentTimeMillis().toString()
        val details = items.map {
            // Line totals are rounded to whole cents, so 12.34 becomes 1234.
            val cents = Math.round(it.lineTotal * 100).toInt()
            // VAT charged is taken back out of the VAT-inclusive amount: 1200 cents at 20% gives
            // 1200 − 1000 = 200.
            com.veltevel.data.api.ElinaEposClient.TicketDetail(
                description = it.productName,
                amountCents = cents,
                quantity = it.quantity,
                vatPercentage = it.taxRate,
                vatChargedCents = Math.round(cents - cents / (1 + it.taxRate / 100.0)).toInt(),
            )
        }
        // The posting date is today's date on the device, formatted yyyy-MM-dd with US digits.
        val posDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        lifecycleScope.launch(Dispatchers.IO) {
            // The charge runs on IO. A failure re-enables Confirm and shows the error on the UI
            // thread.
            runCatching { chargeToRoom(this@showChargeToRoomDialog, store, res, ticket, details, posDate, binding, items, dialog) }
                .onFailure { e ->
                    runOnUiThread {
                        binding.btnChargeRoomConfirm.isEnabled = true
                        TillToast.show(this@showChargeToRoomDialog, e.message ?: "Charge failed", Toast.LENGTH_LONG)
                    }
                }
        }
    }
    // Cancel closes the dialog without writing any audit.
    binding.btnChargeRoomCancel.setOnClickListener { dialog.dismiss() }
    dialog.showWithPaymentTheme()
}
