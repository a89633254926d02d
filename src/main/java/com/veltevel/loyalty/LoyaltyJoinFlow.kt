/*
 * Runs after a sale to optionally sign the customer up for HANS loyalty by phone number, and then
 * calls the caller's continuation. maybeShowLoyaltyJoinDialog filters out returns, disabled
 * registration, blank digests and already-registered customers. In each of those cases it commits
 * any staged sale on the IO dispatcher when no post-sale flow follows, then calls onContinue.
 * Otherwise it opens a non-cancelable numpad dialog whose digits and flags live in local variables
 * shared by nested closures. Yes registers the number and stores it through persistAndContinue; No
 * or an expired countdown goes through continueWithoutLoyaltyPhone. Both dialog exits dismiss
 * through finishDialog before calling onContinue.
 */
package com.veltevel.loyalty

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltevel.R
import com.veltevel.data.log.TillToast
import com.veltevel.data.loyalty.HansLoyaltyService
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.databinding.DialogLoyaltyJoinBinding
import com.veltevel.postsale.CompletedSale
import com.veltevel.postsale.flushStagedSale
import com.veltevel.postsale.needsPostSaleFlow
import com.veltevel.ui.PhoneNumpadBinder
import com.veltevel.ui.ProductListViewModel
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.startPhoneCaptureCountdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passed to the numpad as its length cap, so the display never holds more than 15 digits.
 */
private const val MAX_LOYALTY_PHONE_DIGITS = 15

/**
 * Prompts for cellphone to join HANS loyalty when [hanDigest] is a **new** customer on a **sale** (total ≥ 0).
 * Skips when [hanDigest] is blank or HANS registration is disabled.
 * Registered HANS customers skip the prompt.
 * Instant-return (negative total) skips the dialog and then invokes [onContinue].
 */
fun AppCompatActivity.maybeShowLoyaltyJoinDialog(
    hanDigest: String?,
    sale: CompletedSale?,
    viewModel: ProductListViewModel,
    onContinue: () -> Unit
) {
    // A null sale counts as 0.0 and so proceeds to the prompt; only a strictly negative total,
    // such as -5.0, takes the return path.
    if ((sale?.total ?: 0.0) < 0) {
        lifecycleScope.launch {
            if (viewModel.hasStagedSale() && !needsPostSaleFlow()) {
                withContext(Dispatchers.IO) { flushStagedSale(viewModel) }
            }
            runOnUiThread { onContinue() }
        }
        return
    }
    val context: Context = this
    if (!TillConfigStore(context).hansRegistrationEnabled) {
        lifecycleScope.launch {
            if (viewModel.hasStagedSale() && !needsPostSaleFlow()) {
                withContext(Dispatchers.IO) { flushStagedSale(viewModel) }
            }
            runOnUiThread { onContinue() }
        }
        return
    }
    // A whitespace-only digest trims to empty and is treated the same as null.
    val digest = hanDigest?.trim().orEmpty()
    if (digest.isEmpty()) {
        lifecycleScope.launch {
            if (viewModel.hasStagedSale() && !needsPostSaleFlow()) {
                withContext(Dispatchers.IO) { flushStagedSale(viewModel) }
            }
            runOnUiThread { onContinue() }
        }
        return
    }
    val loyalty = HansLoyaltyService(context)
    lifecycleScope.launch {
        // The lookup runs off the main thread; the resulting decision picks between continuing
        // directly and showing the dialog.
        val decision = withContext(Dispatchers.IO) { lookupLoyaltyPromptDecision(loyalty, digest) }
        if (decision is HansLoyaltyService.LoyaltyPromptDecision.RegisteredCustomer) {
            if (viewModel.hasStagedSale() && !needsPostSaleFlow()) {
                withContext(Dispatchers.IO) { flushStagedSale(viewModel) }
            }
            runOnUiThread { onContinue() }
            return@launch
        }
        // The dialog is given the digest carried by the decision, not the trimmed input.
        if (decision is HansLoyaltyService.LoyaltyPromptDecision.NeedsRegistration) {
            runOnUiThread {
                showLoyaltyJoinDialog(
                    activity = this@maybeShowLoyaltyJoinDialog,
                    loyalty = loyalty,
                    hanDigest = decision.hansDigest,
                    sale = sale,
                    viewModel = viewModel,
                    onContinue = onContinue
                )
            }
        }
    }
}

private fun showLoyaltyJoinDialog(
    activity: AppCompatActivity,
    loyalty: HansLoyaltyService,
    hanDigest: String,
    sale: CompletedSale?,
    viewModel: ProductListViewModel,
    onContinue: () -> Unit
) {
    // The logo view is looked up by id and may be absent, hence the null check before branding it.
    val binding = DialogLoyaltyJoinBinding.inflate(LayoutInflater.from(activity))
    val logo = binding.root.findViewById<ImageView>(R.id.phoneScreenLogo)
    if (logo != null) VenueBranding.loadLogo(logo)
    val dialog = Dialog(activity, R.style.DialogTheme).apply {
        setContentView(binding.root)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Back presses and outside taps cannot dismiss the dialog, so it ends only through Yes, No
        // or the countdown.
        setCancelable(false)
    }
    VenueBranding.applyDialog(dialog)

    var phoneDigits = ""
    var countdownJob: Job? = null

    fun refreshDisplay() {
        binding.loyaltyPhoneDisplay.text = phoneDigits
    }

    // Set once by finishDialog, so a second dismissal or countdown cancel is a no-op and runSkip
    // returns early once the dialog is closing.
    var finishing = false

    fun finishDialog() {
        if (finishing) return
        finishing = true
        countdownJob?.cancel()
        if (dialog.isShowing) dialog.dismiss()
    }

    fun runSkip() {
        if (finishing) return
        // Both buttons are disabled before the coroutine starts, so a further tap cannot launch a
        // second skip while the IO work is running.
        binding.btnLoyaltyJoinNo.isEnabled = false
        binding.btnLoyaltyJoinYes.isEnabled = false
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                continueWithoutLoyaltyPhone(viewModel, activity, sale)
            }
            finishDialog()
            onContinue()
        }
    }

    // The numpad reads and writes phoneDigits through these lambdas, and every write refreshes the
    // on-screen number.
    PhoneNumpadBinder.bind(
        binding.loyaltyPhoneNumpadInclude.root,
        getDigits = { phoneDigits },
        setDigits = {
            phoneDigits = it
            refreshDisplay()
        },
        maxLength = MAX_LOYALTY_PHONE_DIGITS
    )

    binding.btnLoyaltyJoinYes.setOnClickListener {
        val raw = phoneDigits.trim()
        if (raw.isEmpty()) {
            TillToast.show(activity, R.string.loyalty_join_phone_required, 0)
            return@setOnClickListener
        }
        binding.btnLoyaltyJoinYes.isEnabled = false
        binding.btnLoyaltyJoinNo.isEnabled = false
        // Stops the countdown so it cannot fire runSkip while registration is in progress.
        countdownJob?.cancel()
        activity.lifecycleScope.launch {
            // Only the success flag is used; the second element of the returned pair is ignored.
            val (joined, _) = withContext(Dispatchers.IO) {
                registerLoyaltyWithPhone(loyalty, hanDigest, raw)
            }
            // The phone is stored whether or not registration succeeded, and the toast then
            // reports either success or a queued retry.
            withContext(Dispatchers.IO) {
                persistAndContinue(viewModel, activity, sale, raw)
            }
            finishDialog()
            if (joined) {
                TillToast.show(activity, R.string.loyalty_join_success, 0)
            } else {
                TillToast.show(activity, R.string.loyalty_join_queued_retry, 0)
            }
            onContinue()
        }
    }

    binding.btnLoyaltyJoinNo.setOnClickListener {
        runSkip()
    }

    dialog.show()
    // The countdown is started after show(), and its expiry is handled exactly like pressing No.
    countdownJob = activity.startPhoneCaptureCountdown(dialog, binding.loyaltyPhoneCountdown) { runSkip() }
}

/**
 * Stores [phone] on the staged sale (committing it unless a post-sale flow follows), or on the completed
 * [sale]'s transaction, uploading pending transactions right away when no post-sale flow follows.
 */
internal suspend fun persistAndContinue(
    viewModel: ProductListViewModel,
    activity: AppCompatActivity,
    sale: CompletedSale?,
    phone: String?
) {
    // A staged sale takes priority. The phone is only attached to it when a post-sale flow will
    // commit it later; otherwise the sale is committed now with the phone.
    if (viewModel.hasStagedSale()) {
        if (activity.needsPostSaleFlow()) {
            viewModel.setStagedPhoneForCommit(phone)
        } else {
            viewModel.commitStagedSale(phone)
        }
        return
    }
    // With no staged sale and no transaction id there is nothing to update, so the function
    // returns without uploading.
    val sid = sale?.clientTxnId ?: return
    viewModel.updateCustomerPhone(sid, phone)
    if (!activity.needsPostSaleFlow()) {
        viewModel.flushPendingTransactionUploadNow()
    }
}
