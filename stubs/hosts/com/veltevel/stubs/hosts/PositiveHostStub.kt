// Stand-in for the POSitive payment app (package com.brivaro.positive), the host that
// com.brivaro.libpositive talks to. It takes com.brivaro.TRANSACTION_REQUEST broadcasts and answers
// with the library's own host-side senders (Messages.sendTransactionAcknowledgeCreation,
// sendTransactionStatus, sendTransactionResults), built from the request it was sent.
package com.veltevel.stubs.hosts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.brivaro.libpositive.events.PositiveTransEvent
import com.brivaro.libpositive.messages.Messages
import java.util.UUID

class PositiveHostStub(private val context: Context) {

    /** What the "card holder" does at the terminal for the next transaction. */
    enum class Card { APPROVE, DECLINE, CANCEL }

    var nextCard: Card = Card.APPROVE
    val requests = mutableListOf<PositiveTransEvent>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val event = intent.getParcelableExtra<PositiveTransEvent>("ServiceEvent") ?: return
            requests += event
            answer(event)
        }
    }

    fun install(): PositiveHostStub {
        context.registerReceiver(receiver, IntentFilter("com.brivaro.TRANSACTION_REQUEST"), Context.RECEIVER_EXPORTED)
        return this
    }

    fun uninstall() {
        context.unregisterReceiver(receiver)
    }

    private fun answer(event: PositiveTransEvent) {
        val uti = UUID.randomUUID().toString()
        val transType = event.transType.orEmpty()
        val messages = Messages.getInstance()

        messages.sendTransactionAcknowledgeCreation(
            context,
            Intent()
                .putExtra("TransType", transType)
                .putExtra("UTI", uti)
                .putExtra("Amount", event.amount),
        )
        messages.sendTransactionStatus(context, uti, "PRESENT_CARD", 1)

        val card = nextCard
        val result = Intent()
            .putExtra("ServiceEvent", event)
            .putExtra("TransType", transType)
            .putExtra("TransResponse", true)
            .putExtra("Approved", card == Card.APPROVE)
            .putExtra("Cancelled", card == Card.CANCEL)
            .putExtra("UTI", uti)
            .putExtra("Amount", event.amount)
            .putExtra("Tid", "TID00001")
            .putExtra("Mid", "MID000000001")
            .putExtra("RRN", uti.takeLast(12))
            .putExtra("Currency", "GBP")
        when (card) {
            Card.APPROVE -> result
                .putExtra("AuthCode", "A" + uti.take(5).uppercase())
                .putExtra("ResponseCode", "00")
                .putExtra("PAN", "476173******0119")
                .putExtra("Scheme", "VISA")
                .putExtra("CardType", "DEBIT")
            Card.DECLINE -> result
                .putExtra("ResponseCode", "05")
                .putExtra("ErrorText", "DECLINED")
            Card.CANCEL -> result.putExtra("ErrorText", "CANCELLED")
        }
        messages.sendTransactionResults(context, result, false)
    }
}
