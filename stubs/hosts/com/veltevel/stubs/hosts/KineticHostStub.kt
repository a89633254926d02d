// Stand-in for the Kinetic payment app (the engine com.veltevel.data.kinetic.PaymentEngine talks
// to): takes the engine's ordered request broadcasts (com.kinetic.engine.action.REQUEST, JSON
// "payload"), accepts them by setting RESULT_OK, and answers with EVENT broadcasts
// (status_changed, then completed; ready for a status request) built from the request it was sent.
package com.veltevel.stubs.hosts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class KineticHostStub(private val context: Context) {

    enum class Card { APPROVE, DECLINE, CANCEL }

    @Volatile
    var nextCard: Card = Card.APPROVE
    val requests = CopyOnWriteArrayList<JSONObject>()
    private var sequence = 5000

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val request = intent.getStringExtra("payload")?.let { JSONObject(it) } ?: return
            requests += request
            resultCode = Activity.RESULT_OK
            when (request.optString("command")) {
                "transaction" -> runTransaction(request)
                "status" -> event(null, "ready", JSONObject().put("state", "idle"))
            }
        }
    }

    fun install(): KineticHostStub {
        context.registerReceiver(receiver, IntentFilter("com.kinetic.engine.action.REQUEST"), Context.RECEIVER_EXPORTED)
        return this
    }

    fun uninstall() {
        context.unregisterReceiver(receiver)
    }

    private fun runTransaction(request: JSONObject) {
        val id = request.getString("id")
        event(id, "status_changed", JSONObject().put("details", "Present card"))
        val txnNo = (++sequence).toString()
        val completed = JSONObject()
            .put("id", id)
            .put("type", request.optString("type"))
            .put("amount", request.optInt("amount"))
            .put("transaction_id", "K$txnNo")
            .put("terminal_id", "KT000001")
            .put("merchant_id", "KM000000001")
        when (nextCard) {
            Card.APPROVE -> completed
                .put("result", "approved")
                .put("status", "approved")
                .put("result_code", "00")
                .put("auth_code", "K${txnNo}A")
                .put("masked_pan", "************0119")
                .put("card_scheme", "VISA")
                .put("entry_mode", "contactless")
                .put("online_response", JSONObject().put("response_text", JSONObject().put("display", "Approved")))
            Card.DECLINE -> completed
                .put("result", "declined")
                .put("status", "declined")
                .put("result_code", "05")
                .put("online_response", JSONObject().put("response_text", JSONObject().put("display", "Do not honour")))
            Card.CANCEL -> completed
                .put("result", "cancelled")
                .put("status", "cancelled")
                .put("message", "Cancelled on terminal")
        }
        event(id, "completed", completed)
    }

    private fun event(id: String?, name: String, payload: JSONObject) {
        val intent = Intent("com.kinetic.engine.action.EVENT")
            .putExtra("event", name)
            .putExtra("payload", payload.toString())
        id?.let { intent.putExtra("id", it) }
        context.sendBroadcast(intent)
    }
}
