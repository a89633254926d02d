/*
 * Shows modal notices when receipt or table bill compliance rules block an action. Each public
 * method resolves a title and message from string resources and passes them to the shared show,
 * which inflates one common layout, applies venue branding and lets the user close the dialog.
 */
package com.veltevel.compliance.receipts

import android.app.Dialog
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.R
import com.veltevel.databinding.DialogReceiptComplianceBinding
import com.veltevel.ui.VenueBranding

object ReceiptComplianceDialogs {

    fun showCopyLimitReached(activity: AppCompatActivity) {
        show(
            activity,
            activity.getString(R.string.receipt_copy_limit_title),
            activity.getString(R.string.receipt_copy_limit_message),
        )
    }

    fun showElectronicDeliveryLocked(activity: AppCompatActivity) {
        show(
            activity,
            activity.getString(R.string.receipt_electronic_only_title),
            activity.getString(R.string.receipt_electronic_only_message),
        )
    }

    fun showTableBillRateLimited(activity: AppCompatActivity) {
        show(
            activity,
            activity.getString(R.string.table_bill_rate_limit_title),
            activity.getString(R.string.table_bill_rate_limit_message),
        )
    }

    fun showTableBillJournalBlocked(activity: AppCompatActivity) {
        show(
            activity,
            activity.getString(R.string.table_bill_journal_blocked_title),
            activity.getString(R.string.table_bill_journal_blocked_message),
        )
    }

    fun showZReportTableClearanceWarning(
        activity: AppCompatActivity,
        failedNames: List<String>,
    ) {
        // The names are joined with ", " and inserted as the format argument. For example, ["Table
        // 1", "Bar"] becomes "Table 1, Bar", and an empty list inserts an empty string.
        val names = failedNames.joinToString(", ")
        show(
            activity,
            activity.getString(R.string.z_report_table_clear_warning_title),
            activity.getString(R.string.z_report_table_clear_warning_message, names),
        )
    }

    private fun show(activity: AppCompatActivity, title: String, message: String) {
        // Skips the dialog when the activity is finishing or destroyed, since showing a window for
        // a dead activity can fail with a window token error.
        if (activity.isFinishing || activity.isDestroyed) return
        val binding = DialogReceiptComplianceBinding.inflate(LayoutInflater.from(activity))
        binding.complianceDialogTitle.text = title
        binding.complianceDialogMessage.text = message
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.setContentView(binding.root)
        // A transparent window background lets the inflated layout supply the dialog's visible
        // background.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        // Branding is applied after the content view is set and before the dialog is shown.
        VenueBranding.applyDialog(dialog)
        // OK only dismisses the dialog, and no result or callback reaches the caller; back or
        // outside taps also cancel because the dialog is cancelable.
        binding.btnComplianceOk.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
