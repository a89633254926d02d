/*
 * Registers a shopper's phone for loyalty after a sale, then either closes the join prompt or
 * hands control back to the cashier. Both the registration call and the persistence step run on
 * the IO dispatcher. On success, the shared finishing flag lets the countdown be cancelled and the
 * dialog dismissed only once. After that, onContinue is posted to the UI thread.
 */
package com.veltevel.loyalty

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.R
import com.veltevel.data.log.TillToast
import com.veltevel.data.loyalty.HansLoyaltyService
import com.veltevel.databinding.DialogLoyaltyJoinBinding
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.ProductListViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun registerLoyaltyJoin(
    activity: AppCompatActivity,
    binding: DialogLoyaltyJoinBinding,
    loyalty: HansLoyaltyService,
    hanDigest: String,
    phone: String,
    viewModel: ProductListViewModel,
    sale: CompletedSale,
    finishing: Ref.BooleanRef,
    countdownJob: Ref.ObjectRef<Job?>,
    dialog: Dialog,
    onContinue: () -> Unit
) {
    val reg = withContext(Dispatchers.IO) { registerLoyaltyWithPhone(loyalty, hanDigest, phone) }
    if (reg.success) {
        withContext(Dispatchers.IO) { loyaltyJoinPersistAndContinue(phone, viewModel, activity, sale) }
        // If finishing was already set elsewhere, cancellation and dismissal are skipped, but
        // onContinue still runs.
        if (!finishing.element) {
            finishing.element = true
            countdownJob.element?.cancel()
            if (dialog.isShowing) dialog.dismiss()
        }
        activity.runOnUiThread { onContinue() }
    } else {
        // Let the cashier retry or skip after a failed registration
        binding.btnLoyaltyJoinYes.isEnabled = true
        binding.btnLoyaltyJoinNo.isEnabled = true
        TillToast.show(activity, reg.errorMessage ?: activity.getString(R.string.loyalty_join_register_failed), 1)
    }
}
