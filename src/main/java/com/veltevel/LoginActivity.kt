/*
 * Runs the staff login screen, which opens the till once a PIN matches a staff member or once the
 * venue turns out to have no PIN staff. onCreate wires the PIN pad and starts loadStaff. That
 * hands the venue, a cached-list holder and the navigatedToPos flag to runStaffListLoad, which
 * calls back into applyStaffList, setLoading, showStaffLoadError, skipLoginNoStaffForVenue or
 * showTillRecoveryPrompt. submitPin checks the typed digits against a chosen preset or the whole
 * list, stores the session and calls openTill. openTill sets navigatedToPos before it starts
 * MainActivity and finishes this screen. The reset button leads through a confirm dialog to a full
 * wipe and QR setup.
 */
package com.veltevel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltevel.data.TillFactoryReset
import com.veltevel.data.api.StaffUser
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.StaffSyncService
import com.veltevel.databinding.ActivityLoginBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Staff login: the cached staff list first, then the server's. A PIN (or a staff preset and its
 * PIN) opens the till.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate. Every UI method here reads it, so none of them may run before
     * onCreate.
     */
    private lateinit var binding: ActivityLoginBinding
    val syncTokenStore: SyncTokenStore by lazy { SyncTokenStore(this) }
    /**
     * Holds the typed digits. appendPin caps it at MAX_PIN. It is cleared by the clear key, by a
     * preset tap and after a wrong PIN.
     */
    private val pin = StringBuilder()
    /**
     * The list last given to applyStaffList. setLoading uses it to keep Enter usable while a
     * reload runs over a list that is already shown.
     */
    private var staff: List<StaffUser> = emptyList()
    /**
     * When null, submitPin searches every staff member for the PIN. When set, only this user's
     * posPin is accepted.
     */
    private var selectedStaff: StaffUser? = null
    /**
     * A shared mutable flag rather than a plain Boolean, so runStaffListLoad holds the same object
     * and sees the true that openTill writes later.
     */
    private val navigatedToPos = Ref.BooleanRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val pinButtons = listOf(
            binding.btnPin0, binding.btnPin1, binding.btnPin2, binding.btnPin3, binding.btnPin4,
            binding.btnPin5, binding.btnPin6, binding.btnPin7, binding.btnPin8, binding.btnPin9,
        )
        // The list is ordered 0 to 9, so each button's index is the digit it appends.
        pinButtons.forEachIndexed { digit, b -> b.setOnClickListener { appendPin(digit) } }
        // Clear also drops a chosen preset, so the next PIN is matched against the whole list
        // again.
        binding.btnPinClear.setOnClickListener {
            pin.clear()
            selectedStaff = null
            renderPin()
        }
        binding.btnPinEnter.setOnClickListener { submitPin() }
        binding.btnRetryStaff.setOnClickListener { loadStaff(showToastOnEmpty = true) }
        binding.btnResetTillQr.setOnClickListener { confirmResetToQr() }
        // Shown at start only when the activity was launched with EXTRA_TILL_RECOVERY.
        // showTillRecoveryPrompt can reveal it later.
        binding.btnResetTillQr.visibility = if (shouldBlockAutoTillOpen()) View.VISIBLE else View.GONE
        binding.btnRetryStaff.visibility = View.GONE
        renderPin()
        // The first load passes false. Only the retry button asks for a toast when the list comes
        // back empty.
        loadStaff(showToastOnEmpty = false)
    }

    private fun loadStaff(showToastOnEmpty: Boolean) {
        setLoading(true)
        hideError()
        // Starts as an empty list. runStaffListLoad receives the holder itself, so it can replace
        // the list the loader works from.
        val cached = Ref.ObjectRef<List<StaffUser>>().apply { element = emptyList() }
        lifecycleScope.launch {
            // The loader is given setLoading(false) as a callback, so it decides when the spinner
            // stops.
            runStaffListLoad(this@LoginActivity, TillConfigStore(this@LoginActivity).venueId, cached, navigatedToPos, { setLoading(false) }, showToastOnEmpty)
        }
    }

    suspend fun staffSyncService(): StaffSyncService = createStaffSyncService()

    /**
     * A null or blank venue fails at once with no sync attempt. An exception thrown by the timed
     * sync is returned as a failure Result instead of being thrown to the caller.
     */
    suspend fun remoteStaffUsers(venueId: String?): Result<List<StaffUser>> =
        if (venueId.isNullOrBlank()) Result.failure(IllegalStateException("Till has no venue"))
        else runCatching { syncStaffRemotelyWithTimeout(venueId) }.getOrElse { Result.failure(it) }

    /** A till sent here to recover does not open by itself, even with no staff to log in. */
    fun shouldBlockAutoTillOpen(): Boolean = intent.getBooleanExtra(EXTRA_TILL_RECOVERY, false)

    /**
     * Only the first ten staff get preset buttons, and buttons with no user are hidden. A tap
     * picks that user and clears the digits. With tillConfigSaved and three users, the subtitle
     * reads "3 staff (saved)".
     */
    fun applyStaffList(list: List<StaffUser>, tillConfigSaved: Boolean) {
        staff = list
        val presets = listOf(
            binding.btnLoginPreset0, binding.btnLoginPreset1, binding.btnLoginPreset2, binding.btnLoginPreset3, binding.btnLoginPreset4,
            binding.btnLoginPreset5, binding.btnLoginPreset6, binding.btnLoginPreset7, binding.btnLoginPreset8, binding.btnLoginPreset9,
        )
        presets.forEachIndexed { i, button ->
            val user = list.getOrNull(i)
            button.visibility = if (user != null) View.VISIBLE else View.GONE
            button.text = user?.fullName.orEmpty()
            button.setOnClickListener {
                selectedStaff = user
                pin.clear()
                renderPin()
            }
        }
        binding.loginSubtitle.text = if (tillConfigSaved) "${list.size} staff (saved)" else getString(R.string.login_subtitle)
        binding.pinPadBlock.visibility = View.VISIBLE
    }

    fun setLoading(loading: Boolean) {
        binding.loginProgress.visibility = if (loading) View.VISIBLE else View.GONE
        // Enter stays enabled unless a load is running with no list shown. A retry over three
        // cached users keeps it usable, while the first load with an empty list disables it.
        binding.btnPinEnter.isEnabled = !loading || staff.isNotEmpty()
    }

    fun showTillRecoveryPrompt() {
        binding.btnResetTillQr.visibility = View.VISIBLE
    }

    /**
     * Either path hides the spinner and shows the retry button. fromToast only picks a long toast
     * or the inline error text.
     */
    fun showStaffLoadError(message: String, fromToast: Boolean = false) {
        setLoading(false)
        binding.btnRetryStaff.visibility = View.VISIBLE
        if (fromToast) {
            TillToast.show(this, message, Toast.LENGTH_LONG)
        } else {
            binding.loginError.text = message
            binding.loginError.visibility = View.VISIBLE
        }
    }

    fun hideError() {
        binding.loginError.visibility = View.GONE
        binding.btnRetryStaff.visibility = View.GONE
    }

    /** The venue has no PIN staff: the till opens without a login. */
    fun skipLoginNoStaffForVenue() {
        // The bypass is recorded in the session store before openTill starts MainActivity.
        StaffSessionStore(this).setNoStaffBypass()
        openTill()
    }

    /** Wipes the till and returns to QR setup. */
    suspend fun recoverToQrSetup(reason: String) {
        ComponentLogger.log(this, ComponentLogger.Component.ConfigSync, "LoginActivity: recover to QR setup ($reason)")
        // The reset runs after the log line and before setup starts. finish() then removes this
        // screen from the back stack.
        TillFactoryReset.performFullReset(applicationContext)
        startActivity(TillIdActivity.freshSetupIntent(this, true))
        finish()
    }

    private fun appendPin(digit: Int) {
        // Digits past MAX_PIN are ignored without any message.
        if (pin.length >= MAX_PIN) return
        pin.append(digit)
        renderPin()
    }

    private fun renderPin() {
        // With a preset chosen and four digits typed, the display shows the name, " · " and four
        // bullets. With no preset, it shows only the bullets.
        val who = selectedStaff?.fullName?.let { "$it · " }.orEmpty()
        binding.pinDisplay.text = who + "•".repeat(pin.length)
    }

    private fun submitPin() {
        val entered = pin.toString()
        // Enter with no digits does nothing and leaves any error text as it is.
        if (entered.isEmpty()) return
        lifecycleScope.launch {
            // The preset is read once, so the comparison below uses the choice made at the moment
            // Enter was pressed.
            val chosen = selectedStaff
            // A chosen preset must match its own posPin exactly. With no preset, findStaffMatching
            // decides which user, if any, owns the PIN.
            val user = if (chosen != null) chosen.takeIf { it.posPin == entered } else findStaffMatching(entered)
            if (user == null) {
                // A wrong PIN clears the digits but keeps the chosen preset, so the same user can
                // retry at once.
                pin.clear()
                renderPin()
                binding.loginError.text = "Wrong PIN"
                binding.loginError.visibility = View.VISIBLE
                return@launch
            }
            StaffSessionStore(this@LoginActivity).setSession(user)
            openTill()
        }
    }

    private fun openTill() {
        // The flag is set before the coroutine runs, so a staff load still in flight already sees
        // that navigation has begun.
        navigatedToPos.element = true
        lifecycleScope.launch {
            // An empty catalog is only logged. The login still opens the till.
            if (countProducts() == 0) {
                ComponentLogger.log(this@LoginActivity, ComponentLogger.Component.ConfigSync, "LoginActivity: catalog empty at login")
            }
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
            // Finishing here means Back from the till does not return to the login screen.
            finish()
        }
    }

    /**
     * Only the dialog's OK starts the wipe, and it runs in lifecycleScope. Cancel just closes the
     * dialog.
     */
    private fun confirmResetToQr() {
        AlertDialog.Builder(this)
            .setTitle(R.string.recover_qr_setup)
            .setMessage("Reset this till and return to QR setup?")
            .setPositiveButton(R.string.ok) { _, _ -> lifecycleScope.launch { recoverToQrSetupFromLogin() } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        const val EXTRA_TILL_RECOVERY = "till_recovery"
        /**
         * Upper bound on PIN length enforced by appendPin.
         */
        private const val MAX_PIN = 8
    }
}
