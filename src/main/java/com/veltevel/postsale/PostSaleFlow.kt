/*
 * Runs the after-tender steps for a completed sale: optional phone capture, optional receipt QR,
 * then a finish callback. Refunds, and tills with both options off, only call flushStagedSale on
 * the IO dispatcher (when the view model reports a staged sale) before finishing. When an
 * integrated card receipt step applies, it runs first and receives the phone-then-QR chain as its
 * completion. The phone dialog saves the entered number or none before moving on. The QR dialog
 * calls the staged-sale upload, then asks the sync server every 1.5 s whether the receipt was
 * scanned, and records electronic delivery when it was.
 */
package com.veltevel.postsale

import android.app.Dialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltevel.R
import com.veltevel.compliance.receipts.ReceiptPrintPolicy
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.databinding.DialogPostSalePhoneBinding
import com.veltevel.databinding.DialogPostSaleQrBinding
import com.veltevel.ui.PhoneNumpadBinder
import com.veltevel.ui.ProductListViewModel
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.VenueCurrencyFormat
import com.veltevel.ui.startPhoneCaptureCountdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passed to the numpad binder as the limit on how many digits can be entered.
 */
private const val MAX_PHONE_DIGITS = 15
/**
 * The wait comes before each check, so the first check happens 1.5 s after polling starts, not at
 * once.
 */
private const val RECEIPT_SCAN_POLL_MS = 1500L
private const val TAG = "PostSaleFlow"

/** After tender: phone numpad and/or receipt QR. */
internal fun AppCompatActivity.needsPostSaleFlow(): Boolean {
    // Settings are read fresh on every call, so a change takes effect at the next sale.
    val config = TillConfigStore(this)
    return config.collectPhoneNumberEnabled || config.collectQrCodeEnabled
}

/** Card sales defer the save when a Hans digest is present (with Hans registration on) or phone capture is enabled. */
internal fun AppCompatActivity.shouldDeferTransactionSaveUntilPhone(
    paymentMethod: String,
    hansDigest: String?,
    saleTotal: Double? = null
): Boolean {
    // Only card payments can defer, and the match ignores case, so "Card" and "CARD" both qualify.
    if (!paymentMethod.equals("card", ignoreCase = true)) return false
    // A null total counts as 0.0 and goes on; any negative total, such as -5.0, never defers.
    if ((saleTotal ?: 0.0) < 0.0) return false
    val config = TillConfigStore(this)
    // A present digest with Hans registration on defers even when phone capture is off; a null or
    // blank digest falls through to the phone setting.
    if (config.hansRegistrationEnabled && !hansDigest.isNullOrBlank()) return true
    return config.collectPhoneNumberEnabled
}

/**
 * Orchestrates the post-sale flow. Presents phone capture and/or receipt QR, then calls
 * [onFinished]. Refunds (negative totals) skip the dialogs.
 */
internal fun AppCompatActivity.runPostSaleFlow(
    sale: CompletedSale,
    viewModel: ProductListViewModel,
    paymentContext: PostSalePaymentContext? = null,
    showCardReceiptStep: ((onComplete: () -> Unit) -> Unit)? = null,
    skipIntegratedReceiptStep: Boolean = false,
    onFinished: () -> Unit = {}
) {
    // The -0.001 margin treats tiny rounding negatives such as -0.0004 as normal sales, while
    // -0.01 takes the refund path with no dialogs.
    if (sale.total < -0.001) {
        lifecycleScope.launch {
            if (viewModel.hasStagedSale()) {
                withContext(Dispatchers.IO) { flushStagedSale(viewModel) }
            }
            // The finishing and destroyed check runs after the IO work returns, so onFinished is
            // not called on an activity that has closed meanwhile.
            if (!isFinishing && !isDestroyed) onFinished()
        }
        return
    }
    val config = TillConfigStore(this)
    if (!config.collectPhoneNumberEnabled && !config.collectQrCodeEnabled) {
        lifecycleScope.launch {
            if (viewModel.hasStagedSale()) {
                withContext(Dispatchers.IO) { flushStagedSale(viewModel) }
            }
            if (!isFinishing && !isDestroyed) onFinished()
        }
        return
    }

    // Built as a lambda so the same chain can either run now or be handed to the card receipt step
    // as its completion.
    val runPhoneThenQr: () -> Unit = {
        if (config.collectPhoneNumberEnabled) {
            showPostSalePhoneDialog(sale, viewModel, paymentContext) {
                if (config.collectQrCodeEnabled) {
                    showPostSaleQrDialog(sale, viewModel, onFinished)
                } else {
                    onFinished()
                }
            }
        } else if (config.collectQrCodeEnabled) {
            // Only this branch is wrapped in a launch, so it does not run if the lifecycle scope
            // is already cancelled.
            lifecycleScope.launch {
                showPostSaleQrDialog(sale, viewModel, onFinished)
            }
        } else {
            onFinished()
        }
    }

    // The integrated step runs only if it is not skipped, the payment context asks for it and a
    // callback was supplied; otherwise the chain runs directly.
    if (!skipIntegratedReceiptStep && paymentContext?.requiresIntegratedReceiptStep() == true &&
        showCardReceiptStep != null
    ) {
        showCardReceiptStep(runPhoneThenQr)
    } else {
        runPhoneThenQr()
    }
}

private fun AppCompatActivity.showPostSalePhoneDialog(
    sale: CompletedSale,
    viewModel: ProductListViewModel,
    paymentContext: PostSalePaymentContext?,
    onContinue: () -> Unit
) {
    val binding = DialogPostSalePhoneBinding.inflate(LayoutInflater.from(this))
    binding.root.findViewById<ImageView>(R.id.phoneScreenLogo)?.let { VenueBranding.loadLogo(it) }
    val dialog = Dialog(this, R.style.DialogTheme).apply {
        setContentView(binding.root)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Back and outside taps cannot close the dialog; only the buttons or the countdown end it.
        setCancelable(false)
    }
    VenueBranding.applyDialog(dialog)

    if (paymentContext?.integration == TillConfigStore.CardPaymentIntegration.KINETIC) {
        binding.postSalePhoneSubtitle.text = getString(R.string.post_sale_phone_after_kinetic)
    }

    // These locals belong to this one dialog and are shared by the numpad callbacks, complete and
    // finishDialog.
    var phoneDigits = ""
    var finishing = false
    var countdownJob: Job? = null

    fun refreshDisplay() {
        binding.postSalePhoneDisplay.text = phoneDigits
    }

    PhoneNumpadBinder.bind(
        binding.postSalePhoneNumpadInclude.root,
        getDigits = { phoneDigits },
        setDigits = {
            phoneDigits = it
            refreshDisplay()
        },
        MAX_PHONE_DIGITS
    )

    fun finishDialog() {
        // The flag makes dismissal run once and cancels the countdown, so it cannot fire complete
        // after the dialog is gone.
        if (finishing) return
        finishing = true
        countdownJob?.cancel()
        if (dialog.isShowing) dialog.dismiss()
    }

    fun complete(withPhone: Boolean) {
        if (finishing) return
        // Both buttons are disabled at once, so a second tap cannot start another save while the
        // IO call runs.
        binding.btnPostSalePhoneContinue.isEnabled = false
        binding.btnPostSalePhoneSkip.isEnabled = false
        // Digits are kept only for Continue with a non-empty entry; Skip, or Continue with nothing
        // typed, passes null.
        val phone = phoneDigits.trim().let { raw ->
            if (withPhone && raw.isNotEmpty()) raw else null
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                completePostSalePhone(viewModel, phone, this@showPostSalePhoneDialog, sale)
            }
            // The dialog closes only after completePostSalePhone returns, and onContinue comes
            // after that.
            finishDialog()
            runOnUiThread { onContinue() }
        }
    }

    binding.btnPostSalePhoneContinue.setOnClickListener { complete(withPhone = true) }
    binding.btnPostSalePhoneSkip.setOnClickListener { complete(withPhone = false) }

    // The dialog is shown before the countdown starts, because the countdown is given the dialog.
    dialog.show()
    // Countdown expiry behaves like Skip.
    countdownJob = startPhoneCaptureCountdown(dialog, binding.postSalePhoneCountdown) {
        complete(withPhone = false)
    }
}

internal fun AppCompatActivity.showPostSaleQrDialog(
    sale: CompletedSale,
    viewModel: ProductListViewModel,
    onFinished: () -> Unit
) {
    val binding = DialogPostSaleQrBinding.inflate(LayoutInflater.from(this))
    // The receipt URL is keyed by the sale's clientTxnId, and the same id is used later for the
    // scan check and the delivery record.
    val receiptUrl = com.veltevel.postsale.PostSaleReceiptUrl.buildFromContext(this, sale.clientTxnId)
    val bitmap = com.veltevel.postsale.PostSaleQrBitmap.encode(receiptUrl, 512)
    // If encoding fails, a toast is shown and the dialog still opens with the reference and total,
    // but no image.
    if (bitmap != null) {
        binding.postSaleQrImage.setImageBitmap(bitmap)
    } else {
        TillToast.show(this, R.string.post_sale_qr_title, 0)
    }
    binding.postSaleQrRef.text = getString(R.string.post_sale_qr_ref_fmt, sale.reference, VenueCurrencyFormat.format(this, sale.total))

    val dialog = Dialog(this, R.style.DialogTheme).apply {
        setContentView(binding.root)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)
    }
    VenueBranding.applyDialog(dialog)

    // Filled in by the onJob callback once polling starts; until then, dismissAndFinish has
    // nothing to cancel.
    var pollJob: Job? = null

    fun dismissAndFinish() {
        pollJob?.cancel()
        if (dialog.isShowing) dialog.dismiss()
        onFinished()
    }

    binding.btnPostSaleQrContinue.setOnClickListener { dismissAndFinish() }

    lifecycleScope.launch {
        val uploaded = withContext(Dispatchers.IO) { viewModel.uploadStagedSaleIfNeeded() }
        Log.d(TAG, "showPostSaleQrDialog: upload count=$uploaded clientTxnId=${sale.clientTxnId}")
        // The dialog appears only after the upload call returns; if the activity is finishing by
        // then, nothing is shown and onFinished is not called.
        if (isFinishing || isDestroyed) return@launch
        dialog.show()
        startReceiptScanPolling(
            sale = sale,
            binding = binding,
            dialog = dialog,
            onDismiss = { dismissAndFinish() },
            onJob = { job -> pollJob = job }
        )
    }
}

/** Polls the sync server until the receipt QR has been scanned or the dialog closes. */
private fun AppCompatActivity.startReceiptScanPolling(
    sale: CompletedSale,
    binding: DialogPostSaleQrBinding,
    dialog: Dialog,
    onDismiss: () -> Unit,
    onJob: (Job) -> Unit
) {
    val pollJob = lifecycleScope.launch {
        // Without a sync client, no polling happens and the dialog stays open until Continue is
        // pressed.
        val client = buildSyncClientOrNull() ?: return@launch
        // Pressing Continue dismisses the dialog, so this condition also stops the loop even apart
        // from job cancellation.
        while (isActive && dialog.isShowing) {
            delay(RECEIPT_SCAN_POLL_MS)
            val scanned = withContext(Dispatchers.IO) {
                scanReceiptDelivered(client, sale)
            }
            if (scanned) {
                binding.postSaleQrScanStatus.visibility = View.VISIBLE
                binding.postSaleQrScanStatus.text = getString(R.string.post_sale_qr_scanned)
                ReceiptPrintPolicy.recordElectronicDelivery(
                    this@startReceiptScanPolling,
                    sale.clientTxnId
                )
                // The 800 ms pause keeps the scanned status on screen before the dialog closes and
                // onFinished runs.
                delay(800)
                onDismiss()
                return@launch
            }
        }
    }
    // The job is handed back so dismissAndFinish can cancel polling when Continue is pressed.
    onJob(pollJob)
}

private fun AppCompatActivity.buildSyncClientOrNull(): HazeSyncApiClient? {
    val store = SyncTokenStore(this)
    // With no stored base URL, a fixed default is used, and the token is looked up for whichever
    // URL was chosen.
    val configured = store.baseUrl ?: "https://tills.example"
    // A missing token or till id returns null, which stops polling before it starts.
    val token = store.getTokenOrDefault(configured) ?: return null
    val tillId = TillIdStore(this).tillId ?: return null
    return HazeSyncApiClient(HazeSyncConfig(configured, token, tillId), applicationContext)
}
