/*
 * Starts the till's app-wide services when the process launches and holds the shared Kinetic
 * payment engine and a background coroutine scope. onCreate installs the crash handler first, so
 * later start-up crashes are recorded. It then opens the database, runs journal provisioning and
 * chain validation off the main thread, and starts the local API, command polling, IP reporting,
 * CastlePay, the printer and the cashbox SDK. The payment engine is built once, on first request,
 * and only when the config says Kinetic. A lifecycle callback applies venue branding to AppCompat
 * activities other than the splash and main screens.
 */
package com.veltevel

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.compliance.provisioning.JournalProvisioner
import com.veltevel.compliance.redress.ChainRedressValidator
import com.veltevel.data.TillCrashGuard
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.kinetic.KineticReadyWatchService
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.nearpay.NearpayCrashRecorder
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.TillIpUpdateReporter
import com.veltevel.localapi.SyncCommandPoller
import com.veltevel.localapi.TillLocalApiController
import com.veltevel.print.SunmiInnerPrinter
import com.veltevel.ui.VenueBranding
import com.sankuai.mtcashboxsdk.MTCashboxSdkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FlintApplication : Application() {

    /** Single PaymentEngine instance. Only for Kinetic tills. */
    @Volatile
    private var kineticPaymentEngine: PaymentEngine? = null
    /** Lazily creates the PaymentEngine, only when the till is Kinetic; returns null otherwise. */
    fun paymentEngineIfKinetic(): PaymentEngine? {
        // The config is read again on every call, so a till that is no longer Kinetic gets null
        // even if an engine was already built.
        if (!TillConfigStore(this).isKinetic) return null
        // The volatile read skips the lock once the engine exists. The second check inside
        // synchronized stops two threads from building two engines.
        return kineticPaymentEngine ?: synchronized(this) {
            kineticPaymentEngine ?: PaymentEngine(this).also { kineticPaymentEngine = it }
        }
    }
    /** Same as paymentEngineIfKinetic(). */
    val paymentEngine: PaymentEngine? get() = paymentEngineIfKinetic()
    /** Application-scoped coroutine scope for long-lived background work. */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        installCrashRecorder()
        // A failure is logged rather than thrown, so a database problem does not stop the app from
        // starting.
        runCatching { com.veltevel.data.db.AppDatabase.getInstance(applicationContext) }.onFailure { e ->
            android.util.Log.e("FlintApplication", "Database open on app start failed", e)
        }
        applicationScope.launch {
            // Both checks share one runCatching, so if provisioning throws, chain validation is
            // skipped for this boot.
            runCatching {
                JournalProvisioner.provisionIfRequired(applicationContext)
                ChainRedressValidator.validateOnBoot(applicationContext)
            }.onFailure { e -> android.util.Log.e("FlintApplication", "Kassaloven boot check failed", e) }
        }
        registerActivityLifecycleCallbacks(BrandingLifecycleCallbacks())
        TillLocalApiController.start(this)
        SyncCommandPoller.startIfEnabled(this)
        TillIpUpdateReporter.startWatching(this)
        CastlePayServiceHelper.startIfConfigured(this, TillConfigStore(this))
        if (TillConfigStore(this).shouldUseSunmiInnerPrinter()) {
            SunmiInnerPrinter.bind(this)
        }
        runCatching { MTCashboxSdkHelper.Init() }.onFailure { e ->
            android.util.Log.e("FlintApplication", "MT cashbox SDK init failed", e)
        }
        val cfg = TillConfigStore(this)
        if (cfg.isKinetic) {
            // Requesting the engine here builds it at start-up rather than on first use.
            paymentEngineIfKinetic()
        }
        // The ready-watch service starts only on tills that are both gateway and Kinetic.
        if (cfg.isGateway && cfg.isKinetic) {
            KineticReadyWatchService.start(this)
        }
    }

    /**
     * Wraps the system crash handler to record uncaught exceptions
     * before delegating to the previous handler.
     * Best-effort — must never throw inside the crash path.
     */
    private fun installCrashRecorder() {
        // The earlier handler is kept so that the normal crash handling still runs after
        // recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            android.util.Log.e("FlintCrash", "Uncaught on ${thread.name}", throwable)
            // Each recording step sits in runCatching so that a failure there cannot stop the
            // handler from reaching the previous one.
            runCatching { NearpayCrashRecorder.record(this, throwable, "Flint") }
            if (isMainActivityCrash(throwable)) {
                runCatching { TillCrashGuard.recordMainLoadFailure(applicationContext) }
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Walks the cause chain and returns true if any stack frame at any level has a class name
     * containing MainActivity. For example, a wrapper exception whose cause was thrown in
     * MainActivity counts.
     */
    private fun isMainActivityCrash(throwable: Throwable?): Boolean {
        var current: Throwable? = throwable
        while (current != null) {
            if (current.stackTrace.any { it.className.contains("MainActivity") }) return true
            current = current.cause
        }
        return false
    }

    private class BrandingLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only AppCompat activities are branded, and the splash and main screens are left out.
            if (activity is AppCompatActivity &&
                activity !is SplashActivity &&
                activity !is MainActivity
            ) {
                // Posting defers branding until the view's message queue runs it. The isFinishing
                // check then skips activities that closed in the meantime.
                activity.window.decorView.post {
                    if (!activity.isFinishing) {
                        VenueBranding.applyActivity(activity)
                    }
                }
            }
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
