/*
 * Runs when an awaitTerminalIdle wait is cancelled. It removes the pending timeout and poll
 * callbacks from the main-thread handler and unregisters the status receiver, ignoring any error
 * from unregistering.
 */
package com.veltevel.data.castlepay

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import kotlin.jvm.internal.Ref

internal class CleanupHandler(
    private val handler: Handler,
    private val timeoutRunnable: Ref.ObjectRef<Runnable>,
    private val pollRunnable: Ref.ObjectRef<Runnable>,
    private val registeredReceiver: Ref.ObjectRef<BroadcastReceiver>,
    private val app: Context,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Both boxes are filled before awaitTerminalIdleBlock attaches this handler, so the throw
        // branches are not reached from there.
        handler.removeCallbacks(
            timeoutRunnable.element
                ?: throw UninitializedPropertyAccessException("lateinit property timeoutRunnable has not been initialized")
        )
        handler.removeCallbacks(
            pollRunnable.element
                ?: throw UninitializedPropertyAccessException("lateinit property pollRunnable has not been initialized")
        )
        try { registeredReceiver.element?.let { app.unregisterReceiver(it) } } catch (_: Exception) {}
    }

}
