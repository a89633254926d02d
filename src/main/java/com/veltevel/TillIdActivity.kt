/*
 * Runs the till's first-run setup and every later start-up. When a till id is already stored, it
 * shows a boot layout, fills the staff cache if it is empty and loads the catalog if the product
 * table is empty, then opens MainActivity or LoginActivity. Otherwise it shows a form where the id
 * is typed or scanned from a QR code; the QR code can also supply the server URL and key for the
 * token store. Continue fetches the till config, stores it and starts the services and syncs that
 * depend on it, ending with staff sync and then catalog sync. All work runs in lifecycleScope, and
 * errors are shown in the form's error view.
 */
package com.veltevel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.veltevel.data.TillCrashGuard
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.data.nearpay.NearpayCheckoutController
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.sync.CatalogBootstrap
import com.veltevel.data.sync.StaffSyncService
import com.veltevel.data.sync.TillConfigPrinterSync
import com.veltevel.databinding.ActivityTillIdBinding
import com.veltevel.localapi.SyncCommandPoller
import com.veltevel.localapi.TillLocalTunnelSync
import com.veltevel.ui.SystemBarInsets
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Has two modes chosen in doOnCreate: the boot path, which sets a plain layout and never touches
 * binding, and the setup form, which inflates binding and registers the scan launchers.
 */
class TillIdActivity : AppCompatActivity() {

    /**
     * The stores are built lazily on first use, after the activity is attached, so passing this as
     * a Context is valid.
     */
    private val tillIdStore by lazy { TillIdStore(this) }
    private val tillConfigStore by lazy { TillConfigStore(this) }
    private val tokenStore by lazy { SyncTokenStore(this) }
    /**
     * Set only on the setup-form path, so any member that reads binding must be reachable only
     * from that path; the scan callback checks isInitialized for this reason.
     */
    private lateinit var binding: ActivityTillIdBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Catches Throwable, not just Exception, so an Error during setup also ends in the
        // recovery path instead of a crash.
        try {
            doOnCreate()
        } catch (e: Throwable) {
            Log.e("TillIdActivity", "onCreate failed", e)
            showRecoveryAndFinish(e)
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so the command poller is running whenever this screen is in the
        // foreground.
        SyncCommandPoller.ensureRunning(application as FlintApplication)
    }

    private fun showRecoveryAndFinish(e: Throwable) {
        try {
            // Clears every key in the haze_till preferences file and applies the change
            // asynchronously; any failure here is swallowed so finish() still runs.
            getSharedPreferences("haze_till", MODE_PRIVATE).edit().clear().apply()
            TillToast.show(this, "Reset. Please restart the app.", Toast.LENGTH_LONG)
        } catch (_: Exception) {}
        finish()
    }

    private fun doOnCreate() {
        try {
            // A stored till id selects the boot path; if reading it throws, the exception is
            // logged and the setup form is shown instead.
            if (tillIdStore.isConfigured) {
                setContentView(R.layout.activity_till_boot)
                lifecycleScope.launch {
                    maybeSyncStaffIfCacheEmpty()
                    // The product count is read on the IO dispatcher because Room does not allow
                    // database queries on the main thread.
                    val products = withContext(Dispatchers.IO) {
                        AppDatabase.getInstance(this@TillIdActivity).productDao().getCount()
                    }
                    // The blocking catalog sync runs only when the table is completely empty; any
                    // count above zero goes straight to routing.
                    if (products == 0) {
                        val err = syncCatalogForSetup()
                        if (err != null) {
                            TillToast.show(
                                this@TillIdActivity,
                                getString(R.string.till_setup_products_failed, err),
                                Toast.LENGTH_LONG,
                            )
                            // On catalog failure the user is sent to LoginActivity in a fresh task
                            // with the till_recovery extra, and this screen finishes; the stored
                            // till id is left as it is.
                            runOnUiThread {
                                startActivity(
                                    Intent(
                                        this@TillIdActivity,
                                        LoginActivity::class.java,
                                    ).apply {
                                        addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK,
                                        )
                                        putExtra("till_recovery", true)
                                    },
                                )
                                finish()
                            }
                            return@launch
                        }
                    }
                    runOnUiThread { startAfterTillConfigured() }
                }
                return
            }
        } catch (e: Exception) {
            Log.e("TillIdActivity", "isConfigured failed", e)
        }
        // The fallback layout is bound with the same binding class, so it must contain the same
        // view ids or bind() fails.
        binding = try {
            ActivityTillIdBinding.inflate(layoutInflater)
        } catch (e: Exception) {
            Log.e("TillIdActivity", "Main layout failed, using fallback", e)
            ActivityTillIdBinding.bind(layoutInflater.inflate(R.layout.activity_till_id_fallback, null))
        }
        setContentView(binding.root)
        SystemBarInsets.apply(this, binding.root)

        // Both launchers are registered during onCreate, which the Activity Result API requires
        // before the activity is started.
        val scanLauncher =
            registerForActivityResult(ScanContract()) { result ->
                if (!::binding.isInitialized) return@registerForActivityResult
                // Contents are null when the scan is cancelled, in which case nothing changes.
                val contents = result.contents ?: return@registerForActivityResult
                onQrScanned(contents.trim())
            }

        val cameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) launchQrScan(scanLauncher) else {
                    TillToast.show(this, "Camera permission required to scan", Toast.LENGTH_SHORT)
                }
            }

        binding.btnContinue.setOnClickListener { onContinue() }
        binding.btnScanQr.setOnClickListener { launchTillSetupQrScan(scanLauncher, cameraPermissionLauncher) }
        // The click is posted to the root view so it runs after the layout is attached, and it
        // goes through the same permission check as a manual tap.
        if (intent.getBooleanExtra(EXTRA_AUTO_SCAN_QR, false)) {
            binding.root.post { binding.btnScanQr.performClick() }
        }
    }

    private fun launchQrScan(scanLauncher: ActivityResultLauncher<ScanOptions>) {
        try {
            // Sets the prompt text, turns off the beep and lets the scanner follow the device
            // orientation.
            val options = ScanOptions().apply {
                setPrompt("Scan till setup QR code")
                setBeepEnabled(false)
                setOrientationLocked(false)
            }
            // If launching throws, for example because no camera activity is available, the error
            // is logged and a toast is shown.
            scanLauncher.launch(options)
        } catch (e: Exception) {
            Log.e("TillIdActivity", "Scan launch failed", e)
            TillToast.show(this, "Camera unavailable", Toast.LENGTH_SHORT)
        }
    }

    private fun launchTillSetupQrScan(
        scanLauncher: ActivityResultLauncher<ScanOptions>,
        cameraPermissionLauncher: ActivityResultLauncher<String>,
    ) {
        // Asks for permission only when it is missing; the permission callback then starts the
        // scan.
        val hasCamera =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (hasCamera) {
            launchQrScan(scanLauncher)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Expects a JSON object with server_url, api_key and till_id; for example
     * {"server_url":"S","api_key":"K","till_id":"T1"} stores S and K, fills T1 and continues. If
     * the text is not JSON or any of the three values is blank, the raw text is put in the field
     * as the till id and nothing is submitted.
     */
    private fun onQrScanned(contents: String) {
        binding.tillIdError.visibility = View.GONE
        try {
            val json = JSONObject(contents)
            // ifBlank turns values that are empty or only whitespace into null, so they count as
            // missing.
            val serverUrl = json.optString("server_url", "").trim().ifBlank { null }
            val apiKey = json.optString("api_key", "").trim().ifBlank { null }
            val tillId = json.optString("till_id", "").trim().ifBlank { null }
            if (!serverUrl.isNullOrBlank() && !apiKey.isNullOrBlank() && !tillId.isNullOrBlank()) {
                // These are written before onContinue so that the config fetch uses the scanned
                // server and key.
                tokenStore.baseUrl = serverUrl
                tokenStore.token = apiKey
                binding.tillIdInput.setText(tillId)
                TillToast.show(this, "Till configured from QR", Toast.LENGTH_SHORT)
                onContinue()
                return
            }
        } catch (_: Exception) {}
        binding.tillIdInput.setText(contents)
    }

    private fun onContinue() {
        val tillId = binding.tillIdInput.text.toString().trim()
        if (tillId.isBlank()) {
            binding.tillIdError.text = "Enter a Till ID"
            binding.tillIdError.visibility = View.VISIBLE
            return
        }
        binding.tillIdError.visibility = View.GONE
        // The button is disabled while the coroutine runs; every exit below, including success,
        // enables it again.
        binding.btnContinue.isEnabled = false

        lifecycleScope.launch {
            try {
                // Without a stored base URL a default is used; if no token is available for that
                // URL, setup stops with an error message.
                val baseUrl = tokenStore.baseUrl ?: "https://sync.example"
                val apiKey = tokenStore.getTokenOrDefault(baseUrl)
                if (apiKey == null) {
                    runOnUiThread {
                        binding.btnContinue.isEnabled = true
                        binding.tillIdError.text = "Sync not configured. Set up in Admin."
                        binding.tillIdError.visibility = View.VISIBLE
                    }
                    return@launch
                }
                val api = TillConfigApi(baseUrl, apiKey, this@TillIdActivity)
                ComponentLogger.log(this@TillIdActivity, ComponentLogger.Component.ConfigSync, "TillIdActivity: fetching config tillId=$tillId")
                // Nothing is stored before this call succeeds; if it throws, control jumps to the
                // catch at the end and the exception message is shown.
                val config = api.fetchConfig(tillId)
                ComponentLogger.log(
                    this@TillIdActivity,
                    ComponentLogger.Component.ConfigSync,
                    "TillIdActivity: config success venue=${config.venueId} tillName=${config.tillName}; " +
                        TillConfigApi.configSyncSummaryForLog(config),
                )
                // The till id and config are stored before the payment helpers start, because
                // those helpers read their settings from tillConfigStore.
                tillIdStore.tillId = tillId
                tillConfigStore.applyTillConfigFromFetch(this@TillIdActivity, config)
                CastlePayServiceHelper.startIfConfigured(this@TillIdActivity, tillConfigStore)
                NearpayCheckoutController.startIfConfigured(this@TillIdActivity, tillConfigStore)

                TillLocalTunnelSync.applyFromTillConfig(this@TillIdActivity, config)

                // Only non-null config fields are written, so a missing field leaves the existing
                // stored value unchanged.
                ElinaConfigStore(this@TillIdActivity).apply {
                    config.elinaBaseUrl?.let { setBaseUrl(it) }
                    config.elinaUsername?.let { setUsername(it) }
                    config.elinaPassword?.let {
                        setPassword(it)
                    }
                }

                // A config with no venue clears the assigned printer connection; otherwise
                // printers are cached for that venue.
                if (config.venueId.isNullOrBlank()) {
                    tillConfigStore.setAssignedPrinterConnection(null)
                } else {
                    TillConfigPrinterSync.cachePrintersAndAssignedConnection(
                        this@TillIdActivity,
                        config,
                        baseUrl,
                        apiKey,
                        tillId,
                        tillConfigStore,
                        "TillIdActivity",
                        true,
                    )
                }

                TillCrashGuard.clear(applicationContext)

                // Staff sync is bounded by a timeout; setup continues if it runs out.
                try {
                    withTimeout(STAFF_SYNC_TIMEOUT_MS) {
                        // syncStaffForTill logs and swallows its own errors, so a failed staff
                        // sync does not stop setup.
                        syncStaffForTill(baseUrl, apiKey, tillId, config.venueId)
                    }
                } catch (e: TimeoutCancellationException) {
                    ComponentLogger.log(this@TillIdActivity, ComponentLogger.Component.ConfigSync, "TillIdActivity: staff sync timed out during setup — continuing")
                }

                // A catalog failure leaves the user on the form with the message, while the till
                // id and config stored above are kept.
                val setupErr = syncCatalogForSetup()
                if (setupErr != null) {
                    runOnUiThread {
                        binding.btnContinue.isEnabled = true
                        binding.tillIdError.text = getString(R.string.till_setup_products_failed, setupErr)
                        binding.tillIdError.visibility = View.VISIBLE
                    }
                    return@launch
                }

                runOnUiThread {
                    binding.btnContinue.isEnabled = true
                    startAfterTillConfigured()
                }
            } catch (e: Exception) {
                ComponentLogger.log(this@TillIdActivity, ComponentLogger.Component.ConfigSync, "TillIdActivity: config fetch failed", e)
                runOnUiThread {
                    binding.btnContinue.isEnabled = true
                    binding.tillIdError.text = e.message ?: "Failed to load config"
                    binding.tillIdError.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Opens MainActivity when a staff session is active, otherwise LoginActivity, and finishes so
     * Back does not return to setup.
     */
    private fun startAfterTillConfigured() {
        startActivity(
            if (StaffSessionStore(this).isLoggedIn()) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            },
        )
        finish()
    }

    /** Fills staff when [tillIdStore] has an id but the staff cache is empty. */
    private suspend fun maybeSyncStaffIfCacheEmpty() {
        // Returns early if staff are already cached, if no till id is stored or if no token is
        // available; only then does a remote sync run.
        if (StaffSyncService.fromContext(applicationContext).cachedStaffCount() > 0) return
        val tillId = tillIdStore.tillId ?: return
        val baseUrl = tokenStore.baseUrl ?: "https://sync.example"
        val apiKey = tokenStore.getTokenOrDefault(baseUrl) ?: return
        syncStaffForTill(baseUrl, apiKey, tillId, tillConfigStore.venueId)
    }

    /**
     * Builds a sync client for this till and pulls staff for the given venue; exceptions are
     * logged and not rethrown, so callers always go on.
     */
    internal suspend fun syncStaffForTill(baseUrl: String, apiKey: String, tillId: String, venueId: String?) {
        try {
            val client = HazeSyncApiClient(
                HazeSyncConfig(baseUrl, apiKey, tillId),
                applicationContext,
            )
            val svc = StaffSyncService.fromContext(applicationContext, client)
            svc.syncStaffFromRemote(venueId)
        } catch (e: Exception) {
            ComponentLogger.log(this, ComponentLogger.Component.ConfigSync, "TillIdActivity: staff sync failed", e)
        }
    }

    /**
     * Returns null on success and otherwise an error message for display. The dialog job waits
     * LOADING_DIALOG_DELAY_MS first, so a sync that takes 300 ms shows no dialog, while one that
     * takes 2 s shows the dialog at 500 ms and dismisses it when the sync finishes.
     */
    private suspend fun syncCatalogForSetup(): String? {
        var loadingDialog: AlertDialog? = null
        // Show a loading dialog only when the sync takes longer than LOADING_DIALOG_DELAY_MS.
        val dialogJob =
            lifecycleScope.launch {
                delay(LOADING_DIALOG_DELAY_MS)
                loadingDialog =
                    AlertDialog.Builder(this@TillIdActivity)
                        .setMessage("Loading products…")
                        .setCancelable(false)
                        .show()
            }
        return try {
            CatalogBootstrap.ensureLoaded(
                applicationContext,
                CATALOG_SYNC_TIMEOUT_MS,
                "TillIdActivity",
            )
        } catch (_: TimeoutCancellationException) {
            ComponentLogger.log(
                this,
                ComponentLogger.Component.ProductSync,
                "TillIdActivity: catalog sync timed out after ${CATALOG_SYNC_TIMEOUT_MS}ms",
            )
            "Product sync timed out — check network and try again"
        } catch (e: Exception) {
            ComponentLogger.log(this, ComponentLogger.Component.ProductSync, "TillIdActivity: catalog sync failed", e)
            e.message ?: "Product sync failed"
        } finally {
            // The job is cancelled before dismissing; both run on the main thread, so the dialog
            // has either already been shown and is dismissed here, or is never created.
            dialogJob.cancel()
            runOnUiThread { loadingDialog?.dismiss() }
        }
    }

    private fun scheduleBackgroundCatalogSync(baseUrl: String, token: String, tillId: String) {
        (application as FlintApplication).applicationScope.launch {
            runCatalogSyncIfEmpty(applicationContext, baseUrl, token, tillId)
        }
    }

    private suspend fun runCatalogSyncIfEmpty(
        appContext: Context,
        baseUrl: String,
        apiKey: String,
        tillId: String,
    ) {
        val ctx = appContext
        val db = AppDatabase.getInstance(ctx)
        val count = withContext(Dispatchers.IO) { db.productDao().getCount() }
        if (count > 0) return

        ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "TillIdActivity: background catalog sync starting tillId=$tillId")
        try {
            val err = com.veltevel.data.sync.CatalogBootstrap.ensureLoaded(ctx, timeoutMs = CATALOG_SYNC_TIMEOUT_MS, logTag = "TillIdActivity")
            if (err != null) {
                ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "TillIdActivity: background catalog sync failed: $err")
            }
        } catch (e: TimeoutCancellationException) {
            ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "TillIdActivity: background catalog sync timed out after ${CATALOG_SYNC_TIMEOUT_MS}ms")
        } catch (e: Exception) {
            ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "TillIdActivity: background catalog sync error", e)
        }
    }
    
    companion object {
        /** Extra on [freshSetupIntent]: open barcode scanner once on launch. */
        const val EXTRA_AUTO_SCAN_QR = "auto_scan_qr"

        /** Opens this screen as a fresh task, optionally starting the QR scan right away. */
        fun freshSetupIntent(context: Context, autoScanQr: Boolean = false): Intent {
            // Clears the existing task so this screen becomes its only activity.
            return Intent(context, TillIdActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra(EXTRA_AUTO_SCAN_QR, autoScanQr)
            }
        }
        /**
         * Upper limit passed to the catalog bootstrap; when it is exceeded, the user sees the
         * timed-out message.
         */
        private const val CATALOG_SYNC_TIMEOUT_MS = 90_000L
        /**
         * Catalog syncs that finish within this time never show the loading dialog.
         */
        private const val LOADING_DIALOG_DELAY_MS = 500L
        /**
         * Limits how long setup waits for staff sync before moving on to catalog sync.
         */
        private const val STAFF_SYNC_TIMEOUT_MS = 20_000L
    }
}
