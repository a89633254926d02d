/*
 * Shows a dialog listing held sales, where tapping a row recalls that sale and a button discards
 * it. show builds the dialog and either binds a preloaded list or calls showReload, which fetches
 * the list through the view model in the lifecycle scope and passes it to bindList. bindList
 * inflates one row per sale. Each row's discard button goes through confirmDiscard, which calls a
 * reload lambda that reruns showReload with the same views. formatHeldAt uses parseInstant to turn
 * a sale's raw creation time into local display text.
 */
package com.veltevel.ui

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.veltevel.R
import com.veltevel.data.api.HeldSaleApi
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

/** Dialog listing held sales, which can be recalled or discarded. */
object HeldSalesDialog {

    /**
     * A non-null preloaded list, even an empty one, is bound at once with no fetch. Null triggers
     * a load. onRecalled runs only after a recall succeeds and the dialog has been dismissed.
     */
    fun show(
        activity: Activity,
        lifecycleOwner: LifecycleOwner,
        viewModel: ProductListViewModel,
        preloaded: List<HeldSaleApi.Summary>? = null,
        onRecalled: () -> Unit = {},
    ) {
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_held_sales)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)

        val subtitle = dialog.findViewById<TextView>(R.id.heldSalesSubtitle)
        val progress = dialog.findViewById<ProgressBar>(R.id.heldSalesProgress)
        val results = dialog.findViewById<LinearLayout>(R.id.heldSalesResults)
        dialog.findViewById<View>(R.id.btnHeldSalesClose).setOnClickListener { dialog.dismiss() }
        // The dialog is shown before any load starts, because showReload discards its result when
        // the dialog is not showing.
        dialog.show()

        // The reload lambda given to bindList is what a successful discard calls, so even a
        // preloaded list is refetched after a delete.
        if (preloaded != null) {
            progress.visibility = View.GONE
            bindList(
                activity, lifecycleOwner, viewModel, dialog, subtitle, results,
                preloaded, onRecalled,
            ) { showReload(progress, results, subtitle, lifecycleOwner, viewModel, dialog, activity, onRecalled) }
        } else {
            showReload(progress, results, subtitle, lifecycleOwner, viewModel, dialog, activity, onRecalled)
        }
    }

    /**
     * Clears the old rows and shows the loading text before the fetch, so stale rows never sit
     * beside the spinner.
     */
    internal fun showReload(
        progress: ProgressBar,
        results: LinearLayout,
        subtitle: TextView,
        lifecycleOwner: LifecycleOwner,
        viewModel: ProductListViewModel,
        dialog: Dialog,
        activity: Activity,
        onRecalled: () -> Unit,
    ) {
        progress.visibility = View.VISIBLE
        results.removeAllViews()
        subtitle.setText(R.string.hold_sale_list_loading)
        lifecycleOwner.lifecycleScope.launch {
            val result = viewModel.listHeldSalesForOperator()
            // If the dialog was closed while the fetch was suspended, the result is dropped and
            // the dismissed dialog's views are left untouched.
            if (!dialog.isShowing) return@launch
            progress.visibility = View.GONE
            // Listed binds the rows. NeedsStaff and the failure cases only set the subtitle. An
            // Error with a null or blank message falls back to the generic failure text, as does
            // any other result type.
            when (result) {
                is HeldSaleOpResult.Listed -> bindList(
                    activity, lifecycleOwner, viewModel, dialog, subtitle, results,
                    result.sales, onRecalled,
                ) {
                    // The lambda passes itself along again, so every later successful discard
                    // reloads through the same path.
                    showReload(progress, results, subtitle, lifecycleOwner, viewModel, dialog, activity, onRecalled)
                }
                HeldSaleOpResult.NeedsStaff -> subtitle.setText(R.string.hold_sale_needs_staff)
                is HeldSaleOpResult.Error -> subtitle.setText(
                    result.message?.takeIf { it.isNotBlank() }
                        ?: activity.getString(R.string.hold_sale_list_failed),
                )
                else -> subtitle.setText(R.string.hold_sale_list_failed)
            }
        }
    }

    /**
     * Expects results to be empty or replaceable. It clears it again anyway, so repeated calls
     * never duplicate rows.
     */
    private fun bindList(
        activity: Activity,
        lifecycleOwner: LifecycleOwner,
        viewModel: ProductListViewModel,
        dialog: Dialog,
        subtitle: TextView,
        results: LinearLayout,
        sales: List<HeldSaleApi.Summary>,
        onRecalled: () -> Unit,
        reload: () -> Unit,
    ) {
        // An empty list returns before clearing results. This is consistent because both callers
        // pass a fresh or already cleared container.
        if (sales.isEmpty()) {
            subtitle.setText(R.string.hold_sale_list_empty)
            return
        }
        subtitle.setText(R.string.hold_sale_list_hint)
        val inflater = LayoutInflater.from(activity)
        // This name is the fallback for sales with no operator name. It tries the staff session's
        // full name, then the till name, then a fixed string, skipping blank values at each step.
        // It is computed once per bind, not per row.
        val localOperator = StaffSessionStore(activity).fullName?.takeIf { it.isNotBlank() }
            ?: TillConfigStore(activity).tillName?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.hold_sale_unknown_operator)
        results.removeAllViews()
        for (sale in sales) {
            val row = inflater.inflate(R.layout.item_held_sale, results, false)
            // Prefers the first product's name, then the sale label, then a fixed string. Blank
            // values count as missing.
            val label = sale.firstProduct?.takeIf { it.isNotBlank() }
                ?: sale.label?.takeIf { it.isNotBlank() }
                ?: activity.getString(R.string.hold_sale_unknown_item)
            row.findViewById<TextView>(R.id.heldSaleOperator).text =
                sale.operatorName?.takeIf { it.isNotBlank() } ?: localOperator
            row.findViewById<TextView>(R.id.heldSaleProduct).text = label
            row.findViewById<TextView>(R.id.heldSaleTotal).text =
                VenueCurrencyFormat.format(activity, sale.displayTotal)
            // An unparseable time shows as the raw text, and a missing one shows as empty.
            row.findViewById<TextView>(R.id.heldSaleWhen).text = formatHeldAt(sale.createdAt)
            row.findViewById<Button>(R.id.btnHeldSaleDiscard).setOnClickListener {
                confirmDiscard(activity, lifecycleOwner, viewModel, sale.id, reload)
            }
            // Only Recalled dismisses the dialog and calls onRecalled. TableOpen, BasketBusy,
            // NeedsStaff and failures show a toast and leave the dialog open, so the user can pick
            // another sale.
            row.setOnClickListener {
                lifecycleOwner.lifecycleScope.launch {
                    when (val result = viewModel.recallHeldSale(sale.id)) {
                        is HeldSaleOpResult.Recalled -> {
                            TillToast.show(activity, R.string.hold_sale_recalled, Toast.LENGTH_SHORT)
                            dialog.dismiss()
                            onRecalled()
                        }
                        HeldSaleOpResult.TableOpen -> TillToast.show(
                            activity, R.string.hold_sale_table_open_recall, Toast.LENGTH_LONG,
                        )
                        HeldSaleOpResult.BasketBusy -> TillToast.show(
                            activity, R.string.hold_sale_basket_busy, Toast.LENGTH_LONG,
                        )
                        HeldSaleOpResult.NeedsStaff -> TillToast.show(
                            activity, R.string.hold_sale_needs_staff, Toast.LENGTH_SHORT,
                        )
                        is HeldSaleOpResult.Error -> TillToast.show(
                            activity,
                            result.message?.takeIf { it.isNotBlank() }
                                ?: activity.getString(R.string.hold_sale_recall_failed),
                            Toast.LENGTH_LONG,
                        )
                        else -> TillToast.show(
                            activity, R.string.hold_sale_recall_failed, Toast.LENGTH_SHORT,
                        )
                    }
                }
            }
            results.addView(row)
        }
    }

    /**
     * Cancel just closes the prompt. Discard launches the delete in the owner's lifecycle scope,
     * not the dialog's, so it can finish after the held-sales dialog closes.
     */
    private fun confirmDiscard(
        activity: Activity,
        lifecycleOwner: LifecycleOwner,
        viewModel: ProductListViewModel,
        saleId: String,
        reload: () -> Unit,
    ) {
        AlertDialog.Builder(activity, R.style.DialogTheme)
            .setMessage(R.string.hold_sale_discard_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.hold_sale_discard) { _, _ ->
                lifecycleOwner.lifecycleScope.launch {
                    // Unlike recall, an Error here always shows the fixed discard-failed text and
                    // ignores any message it carries.
                    when (viewModel.deleteHeldSale(saleId)) {
                        HeldSaleOpResult.Deleted -> {
                            TillToast.show(activity, R.string.hold_sale_discarded, Toast.LENGTH_SHORT)
                            // The list is refreshed only on Deleted. On any other result the
                            // rows stay as they were.
                            reload()
                        }
                        HeldSaleOpResult.NeedsStaff -> TillToast.show(
                            activity, R.string.hold_sale_needs_staff, Toast.LENGTH_SHORT,
                        )
                        is HeldSaleOpResult.Error -> TillToast.show(
                            activity,
                            R.string.hold_sale_discard_failed,
                            Toast.LENGTH_LONG,
                        )
                        else -> TillToast.show(
                            activity, R.string.hold_sale_discard_failed, Toast.LENGTH_SHORT,
                        )
                    }
                }
            }
            .show()
    }

    /**
     * Null, empty or whitespace input gives an empty string. Input that cannot be parsed is
     * returned untrimmed. A parsed instant is shown as a medium date with a short time, in the
     * default locale and system time zone.
     */
    fun formatHeldAt(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val instant = parseInstant(raw.trim()) ?: return raw
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }

    private fun parseInstant(raw: String): Instant? {
        // Large numbers are epoch milliseconds, smaller ones epoch seconds.
        raw.toLongOrNull()?.let {
            // For example, 1700000000 is read as seconds and 1700000000000 as milliseconds. Zero
            // and negative numbers always fall on the seconds side.
            return if (it > 10_000_000_000L) Instant.ofEpochMilli(it) else Instant.ofEpochSecond(it)
        }
        // Next it tries zoned forms: first an instant string, then an offset date-time. Each
        // parser that throws is skipped and the next one is tried.
        listOf(
            { Instant.parse(raw) },
            { OffsetDateTime.parse(raw).toInstant() },
        ).forEach { parse ->
            try {
                return parse()
            } catch (_: DateTimeParseException) {
            }
        }
        // Last come zone-less forms, which are read in the device's time zone. These are ISO local
        // with a T, possibly with fractional seconds, then a space-separated form, then a T form
        // with whole seconds only.
        listOf(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
        ).forEach { formatter ->
            try {
                return LocalDateTime.parse(raw, formatter).atZone(ZoneId.systemDefault()).toInstant()
            } catch (_: DateTimeParseException) {
            }
        }
        // Null tells formatHeldAt to show the raw text instead.
        return null
    }
}
