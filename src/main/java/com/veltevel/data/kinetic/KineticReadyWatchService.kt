package com.veltevel.data.kinetic

import android.os.Handler
import android.os.Looper
import com.veltevel.FlintApplication
import com.veltevel.data.log.ComponentLogger

/**
 * On a gateway till, the Kinetic engine's ready signal brings the till back to the front, so card
 * captures requested by other tills can be shown. The engine is asked for its state on start.
 */
object KineticReadyWatchService {
    private const val RETURN_DELAY_MS = 500L

    @Volatile
    private var started = false

    fun start(app: FlintApplication) {
        val engine = app.paymentEngineIfKinetic() ?: return
        synchronized(this) {
            if (started) return
            started = true
        }
        val main = Handler(Looper.getMainLooper())
        engine.addReadyListener {
            ComponentLogger.log(app, ComponentLogger.Component.KineticTrace, "Engine ready (sale in flight=${KineticSaleInFlight.isActive})")
            if (!KineticSaleInFlight.isActive) {
                main.postDelayed({
                    if (!KineticSaleInFlight.isActive) KineticFlintLauncher.bringToFront(app, "kinetic_ready")
                }, RETURN_DELAY_MS)
            }
        }
        engine.requestStatus()
    }
}
