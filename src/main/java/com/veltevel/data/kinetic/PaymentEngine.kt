/*
 * Talks to the payment engine app through broadcasts. run stores a transaction's callbacks under
 * its id and then sends the request. Events arrive at one receiver, registered on the application
 * context in init, which routes them to those callbacks by id. A completed or error event removes
 * the callbacks before calling them. A request that no receiver takes ends with onError. Ready
 * events go to every listener added through addReadyListener and name no transaction.
 */
package com.veltevel.data.kinetic

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.veltevel.data.log.ComponentLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Client of the Kinetic payment engine (the Kinetic payment app on the device).
 *
 * Requests go out as ordered broadcasts [ACTION_REQUEST] with a JSON [EXTRA_PAYLOAD]; the engine
 * takes one by setting the result code to [Activity.RESULT_OK]. Events come back as
 * [ACTION_EVENT] broadcasts naming the transaction ([EXTRA_ID]) and the event ([EXTRA_EVENT]:
 * status_changed, completed, error, ready) with a JSON payload.
 */
class PaymentEngine(context: Context) {

    private class Listener(
        val onStatusChanged: (JSONObject) -> Unit,
        val onCompleted: (JSONObject) -> Unit,
        val onError: (JSONObject) -> Unit,
    )

    private val appContext = context.applicationContext
    /**
     * Concurrent map, because run, clearListeners, the event receiver and the ordered-broadcast
     * result receiver can all touch it from different threads.
     */
    private val listeners = ConcurrentHashMap<String, Listener>()
    /**
     * Copy-on-write, so forEach in onReceive iterates a snapshot even if a listener is added
     * meanwhile.
     */
    private val readyListeners = CopyOnWriteArrayList<() -> Unit>()

    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent ?: return
            val event = intent.getStringExtra(EXTRA_EVENT).orEmpty()
            // A missing or malformed payload becomes an empty JSONObject, so callbacks never
            // receive null.
            val payload = intent.getStringExtra(EXTRA_PAYLOAD)
                ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
            // Handled before the id lookup, because ready events carry no transaction id.
            if (event == EVENT_READY) {
                readyListeners.forEach { it() }
                return
            }
            // Events with no id, or for an id already ended or cleared, are dropped.
            val id = intent.getStringExtra(EXTRA_ID) ?: return
            val listener = listeners[id] ?: return
            when (event) {
                EVENT_STATUS -> listener.onStatusChanged(payload)
                EVENT_COMPLETED -> {
                    // Removing first means a repeated completed or error event for the same id
                    // finds nothing and is ignored, so each transaction ends once.
                    listeners.remove(id)
                    listener.onCompleted(payload)
                }
                EVENT_ERROR -> {
                    listeners.remove(id)
                    listener.onError(payload)
                }
                else -> Log.d(TAG, "Ignoring engine event $event for $id")
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_EVENT)
        // From API 33, runtime receivers must declare whether other apps may send to them;
        // EXPORTED lets the separate engine app deliver events.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(eventReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(eventReceiver, filter)
        }
    }

    internal fun run(
        txn: KineticTransaction,
        onStatusChanged: (JSONObject) -> Unit,
        onCompleted: (JSONObject) -> Unit,
        onError: (JSONObject) -> Unit,
    ) {
        // Registered before sending, so an event that arrives quickly still finds its callbacks.
        listeners[txn.id] = Listener(onStatusChanged, onCompleted, onError)
        val request = JSONObject()
            .put("command", "transaction")
            .put("id", txn.id)
            .put("type", txn.type)
            .put("amount", txn.amount)
        // taken is false unless a receiver set RESULT_OK. The remove check makes onError fire only
        // if no completed or error event, and no clearListeners, has already ended the
        // transaction.
        send(request) { taken ->
            if (!taken && listeners.remove(txn.id) != null) {
                onError(JSONObject().put("message", "Kinetic payment engine not available").put("id", txn.id))
            }
        }
    }

    /** Drops every transaction callback; later events for those transactions are ignored. */
    fun clearListeners() {
        // Transactions still running will never get a callback.
        listeners.clear()
    }

    /** Prints on the terminal's printer; [payload] is a JSON array of drawing commands. */
    fun print(payload: String) {
        // A payload that parses as a JSON array goes as commands; anything else, such as "Total
        // 12.50", goes as plain text.
        val commands = runCatching { JSONArray(payload) }.getOrNull()
        val request = JSONObject().put("command", "print")
        if (commands != null) request.put("commands", commands) else request.put("text", payload)
        // No result receiver: nothing reports whether the engine took the print.
        send(request, null)
    }

    /** Reprints the last transaction's receipt; [copy] is "merchant" or "customer". */
    fun printLastReceipt(copy: String) {
        send(JSONObject().put("command", "print_last_receipt").put("copy", copy), null)
    }

    internal fun addReadyListener(listener: () -> Unit) {
        readyListeners.add(listener)
    }

    internal fun requestStatus() {
        send(JSONObject().put("command", "status"), null)
    }

    private fun send(request: JSONObject, onTaken: ((Boolean) -> Unit)?) {
        ComponentLogger.log(appContext, ComponentLogger.Component.KineticTrace, "Engine request ${request.optString("command")}")
        val intent = Intent(ACTION_REQUEST)
            .putExtra(EXTRA_PAYLOAD, request.toString())
            .putExtra(EXTRA_REPLY_PACKAGE, appContext.packageName)
        val resultReceiver = onTaken?.let {
            object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    it(resultCode == Activity.RESULT_OK)
                }
            }
        }
        // Starts with RESULT_CANCELED, so the result receiver sees taken=false unless some ordered
        // receiver sets RESULT_OK before the broadcast finishes.
        appContext.sendOrderedBroadcast(intent, null, resultReceiver, null, Activity.RESULT_CANCELED, null, null)
    }

    companion object {
        private const val TAG = "PaymentEngine"
        const val ACTION_REQUEST = "com.kinetic.engine.action.REQUEST"
        const val ACTION_EVENT = "com.kinetic.engine.action.EVENT"
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_ID = "id"
        const val EXTRA_EVENT = "event"
        const val EXTRA_REPLY_PACKAGE = "reply_package"
        const val EVENT_STATUS = "status_changed"
        const val EVENT_COMPLETED = "completed"
        const val EVENT_ERROR = "error"
        const val EVENT_READY = "ready"
    }
}
