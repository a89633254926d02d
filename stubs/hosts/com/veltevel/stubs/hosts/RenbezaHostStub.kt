// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), the host that the vendored
// io.renbeza.client SDK binds to. install() makes it an installed package whose service
// (RemoteMessages.SERVICE_CLASS) answers the SDK's connect action; the service's onBind returns a
// Messenger that answers over the SDK's own Messenger protocol, decoding and building its messages
// with the SDK's Endpoint (decode, newReply, encode), the request record of bundle3/BundleCodec,
// the connection extras (Extra), FailureKeys and the transaction keys of DataKeys. It answers the
// connect handshake, ping and disconnect, and payment, refund and cancel requests. It keeps every
// request and every transaction it makes and answers from them: a payment or refund is approved
// (or declined, per nextCard) for the amount and currency it was sent, with a transaction id,
// audit number, batch, terminal and card of its own; a cancel cancels the kept transaction of the
// request id it names.
package com.veltevel.stubs.hosts

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.Tier
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.TransactionCvms
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.activity.BundleCodec
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.activity.Outcome2
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.meta.bundle.Protocols
import io.renbeza.client.meta.bundle3.Endpoint
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.chunkMapOf
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.bundle3.write
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging2.getDefaultLog
import io.renbeza.client.meta.protocol.keys.DataKeys
import io.renbeza.client.meta.protocol.keys.Keys
import io.renbeza.client.meta.protocol.keys.headers.HeaderKeys
import io.renbeza.client.meta.remote.RemoteMessages
import io.renbeza.client.meta.remote.keys.Extra
import io.renbeza.client.meta.schema.keys.FailureKeys
import io.renbeza.client.meta.schema.keys.domain.AcquirerKeys
import io.renbeza.client.meta.schema.keys.domain.AcquirerTerminalKeys
import io.renbeza.client.meta.schema.keys.domain.AidKeys
import io.renbeza.client.meta.schema.keys.domain.SchemeKeys
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.Locale

/** Installs the host's package and service in Robolectric's package manager and hands its binder to the SDK's binds. */
class RenbezaHostStub(private val context: Context) {

    private lateinit var controller: ServiceController<RenbezaHostService>

    val service: RenbezaHostService get() = controller.get()

    fun install(): RenbezaHostStub {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            versionName = VERSION
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val component = ComponentName(PACKAGE, RemoteMessages.SERVICE_CLASS)
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, IntentFilter(RemoteMessages.ACTION_CONNECT))
        val intent = Intent(RemoteMessages.ACTION_CONNECT).setComponent(component)
        controller = Robolectric.buildService(RenbezaHostService::class.java, intent).create()
        val binder = controller.get().onBind(intent)
        val app = shadowOf(context.applicationContext as Application)
        // The SDK binds the intent it resolved (the component), or the action and package alone.
        app.setComponentNameAndServiceForBindService(component, binder)
        app.setComponentNameAndServiceForBindServiceForIntent(Intent(RemoteMessages.ACTION_CONNECT).setPackage(PACKAGE), component, binder)
        return this
    }

    fun uninstall() {
        controller.destroy()
    }

    companion object {
        const val PACKAGE = "io.renbeza.sandbox"
        const val VERSION = "1.7.1"
    }
}

/** The host's bound service: one Messenger that answers every client of the SDK. */
class RenbezaHostService : Service() {

    /** What the "card holder" does at the terminal for the next payment or refund. */
    enum class Card { APPROVE, DECLINE }

    var nextCard: Card = Card.APPROVE

    /** Every message the host was sent, as the SDK's endpoint decoded it. */
    val requests = mutableListOf<Envelope>()

    /** The transaction bundles the host made, by the request id of the request that made them, oldest first. */
    val transactions = LinkedHashMap<String, PersistableBundle>()

    private var sequence = 0L
    private var audit = 100

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            answer(msg)
        }
    }

    private val messenger = Messenger(handler)

    /** The SDK's own codec of its messages, for every protocol a client offers. */
    private val endpoint by lazy {
        Endpoint.create(1, "renbeza-host", object : MessagePolicy {
            override val application: Application get() = this@RenbezaHostService.application
            override val log: Logger2 = getDefaultLog(Log.WARN, "renbeza-host")
        }, setOf(Protocols.S1, Protocols.S2, Protocols.S3, Protocols.S4, Protocols.S5, Protocols.S6, Protocols.S7,
            Protocols.S8, Protocols.S9, Protocols.S10, Protocols.S11, Protocols.S12, Protocols.S13, Protocols.S14))
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun answer(msg: Message) {
        val request = endpoint.decode(msg)
        // Like the SDK, the host drops a message it can't answer or read; replies to the host's own messages don't come (it sends none).
        val client = request.replyTo ?: return
        if (request.isResponse() || request.status and (Envelope.FLAG_MISSING_DATA or Envelope.FLAG_PARSE_ERROR) != 0) return
        requests += request
        val protocol = request.protocol
        val state = (request as? BundleResponse)?.stateBundle

        fun reply(replyState: PersistableBundle?, failure: PersistableBundle? = null, at: ProtocolVersion = protocol, extra: PersistableBundle.() -> Unit = {}) {
            val payload = PersistableBundle()
            payload.putValue(BundleCodec.Response.REQUEST_ID, request.requestId.write(at))
            payload.putValue(Extra.timestamp, System.currentTimeMillis().let { now ->
                PersistableBundle().apply {
                    putValue(Extra.Timestamp.createdAt, now)
                    putValue(Extra.Timestamp.sentAt, now)
                }
            })
            payload.putValue(Extra.status, PersistableBundle().apply { putValue(Extra.Status.outcome, (if (failure == null) Outcome2.SUCCEEDED else Outcome2.FAILED).name) })
            payload.extra()
            val bundles = chunkMapOf(BundleResponse.bundleKey to payload, BundleResponse.stateKey to replyState, BundleResponse.failureKey to failure)
            client.send(endpoint.encode(endpoint.newReply(request, bundles, at), messenger))
        }

        when (request.id) {
            RemoteMessages.connect -> {
                // The host speaks every protocol the SDK offers and answers at the highest; it grants the privileges the till's jobs need.
                reply(value(true), at = Protocols.S14) {
                    putValue(Extra.target, PersistableBundle().apply {
                        putValue(Extra.Target.packageName, RenbezaHostStub.PACKAGE)
                        putValue(Extra.Target.target, RenbezaTarget.SANDBOX.name)
                        putValue(Extra.Target.version, RenbezaHostStub.VERSION)
                    })
                    putValue(Extra.status, PersistableBundle().apply {
                        putValue(Extra.Status.capabilities, true)
                        putValue(Extra.Status.outcome, Outcome2.SUCCEEDED.name)
                    })
                    putValue(Extra.options, PersistableBundle().apply {
                        putValue(Extra.Options.privileges, arrayOf(Privileges.PURCHASE.name, Privileges.REFUND.name, Privileges.CANCELLATION.name))
                    })
                }
            }
            RemoteMessages.heartbeat -> reply(null) { putValue(Extra.session, request.payload.getValue(Extra.session)) }
            // A client that says goodbye gets no reply.
            RemoteMessages.disconnect -> Unit
            ResponseMessages.paymentTransaction, ResponseMessages.refundTransaction -> {
                val type = if (request.id == ResponseMessages.paymentTransaction) TransactionTypes.PURCHASE else TransactionTypes.REFUND
                val transaction = charge(type, request.requestId, state)
                // A declined card comes back as the declined transaction with a failure.
                if (transaction.getValue(DataKeys.Transaction.STATE) == TransactionStates.COMPLETED.name) reply(transaction)
                else reply(transaction, failure(450, "declined by the card issuer"))
            }
            ResponseMessages.cancelTransaction -> {
                val cancelled = state?.getValue(HeaderKeys.REQUEST_ID)?.let { cancel(it) }
                if (cancelled != null) reply(cancelled) else reply(null, failure(1800, "no completed transaction to cancel"))
            }
            else -> reply(null, failure(310, "not supported here: ${request.id}"))
        }
    }

    /** A payment or refund of the amount the client sent, kept under the client's request id. */
    private fun charge(type: TransactionTypes, record: MessageRecord?, request: PersistableBundle?): PersistableBundle {
        val requestId = record?.requestIdString()
        val approved = nextCard == Card.APPROVE
        val number = ++sequence
        val auditNumber = String.format(Locale.US, "%06d", ++audit)
        val scheme = PersistableBundle().apply {
            putValue(SchemeKeys.ID, SCHEME_ID)
            putValue(SchemeKeys.NAME, SCHEME)
        }
        val aid = PersistableBundle().apply {
            putValue(AidKeys.ID, AID)
            putValue(AidKeys.CAPTION, AID_NAME)
            putValue(AidKeys.NAME, SCHEME)
        }
        val transaction = PersistableBundle().apply {
            putValue(DataKeys.Transaction.ID, "RZ-$BATCH-$number")
            putValue(DataKeys.Transaction.REQUEST_ID, requestId)
            putValue(DataKeys.Transaction.POS_REFERENCE_NUMBER, request?.getValue(DataKeys.Transaction.POS_REFERENCE_NUMBER))
            putValue(DataKeys.Transaction.BATCH_NUMBER, BATCH)
            putValue(DataKeys.Transaction.SEQUENCE_NUMBER, number)
            putValue(DataKeys.Transaction.TIME, System.currentTimeMillis())
            putValue(DataKeys.Transaction.TYPE, type.name)
            putValue(DataKeys.Transaction.CVM, TransactionCvms.NONE.name)
            putValue(DataKeys.Transaction.STATE, (if (approved) TransactionStates.COMPLETED else TransactionStates.DECLINED).name)
            putValue(DataKeys.Transaction.AID, aid)
            putValue(DataKeys.Transaction.AMOUNT, PersistableBundle().apply {
                putValue(DataKeys.Amount.MINOR, request?.getValue(DataKeys.Amount.MINOR))
                putValue(DataKeys.Amount.CURRENCY, request?.getValue(DataKeys.Amount.CURRENCY))
            })
            putValue(DataKeys.Transaction.SCHEME, scheme)
            // The card as read: its scheme and application, number and token.
            putValue(DataKeys.Transaction.CARD, PersistableBundle(scheme).apply {
                putAll(aid)
                putValue(DataKeys.Card.NUMBER, PAN)
                putValue(DataKeys.Card.TOKEN, CARD_TOKEN)
            })
            // The SDK reads the masked card number from LABEL and the terminal id from ACQUIRER_REFERENCE (TransactionMarshaller.readTransaction).
            putValue(DataKeys.Transaction.LABEL, PAN)
            putValue(DataKeys.Transaction.ACQUIRER_REFERENCE, TERMINAL)
            putValue(DataKeys.Transaction.ACQUIRER, PersistableBundle().apply {
                putValue(AcquirerKeys.PROCESSOR, PaymentProcessors.WORLDPAY.name)
                putValue(AcquirerKeys.MERCHANT_ID, MERCHANT)
                putValue(AcquirerKeys.TERMINAL_ID, TERMINAL)
                putValue(AcquirerTerminalKeys.ACQUIRER_STORE_ID, STORE)
            })
            putValue(DataKeys.Transaction.STAN, auditNumber)
            if (approved) putValue(DataKeys.Transaction.RECEIPT_TOKEN, PersistableBundle(scheme).apply {
                putValue(DataKeys.ReceiptToken.TOKEN, "$TERMINAL-$BATCH-$auditNumber")
            })
        }
        if (requestId != null) transactions[requestId] = transaction
        return PersistableBundle(transaction)
    }

    /** The kept transaction of [requestId], cancelled, or null when there is none or it didn't complete. */
    private fun cancel(requestId: String): PersistableBundle? {
        val transaction = transactions[requestId] ?: return null
        if (transaction.getValue(DataKeys.Transaction.STATE) != TransactionStates.COMPLETED.name) return null
        transaction.putValue(DataKeys.Transaction.STATE, TransactionStates.CANCELLED.name)
        return PersistableBundle(transaction)
    }

    private fun value(value: Any) = PersistableBundle().apply { putValue(Keys.VALUE, value) }

    /** A failure bundle as the SDK's FailureMarshaller reads it, from the host (Tier.REMOTE). */
    private fun failure(code: Int, message: String) = PersistableBundle().apply {
        putValue(FailureKeys.CODE, code)
        putValue(FailureKeys.ORIGIN, Tier.REMOTE.name)
        putValue(FailureKeys.MESSAGE, message)
    }

    private companion object {
        const val BATCH = "0001"
        const val TERMINAL = "TID00031"
        const val MERCHANT = "MID000000031"
        const val AID = "A0000000041010"
        const val AID_NAME = "Mastercard"
        const val SCHEME = "MASTERCARD"
        const val SCHEME_ID = 2
        const val PAN = "535522******4431"
        const val CARD_TOKEN = "CT-5355224431"
        const val STORE = "S00031"
    }
}
