package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.clientHandler
import io.renbeza.client.meta.CallbackIds
import io.renbeza.client.meta.bundle.ClientConnection
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.meta.actions.createConfigManager
import io.renbeza.client.meta.log.MessageLogger
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.marshalling.createManager
import io.renbeza.client.meta.util.AppOptions
import io.renbeza.client.meta.util.AppOptionsImpl
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.transaction.TransactionManager

/**
 * The [Client] made by [ClientRegistry]: one request registry shared by its client, transaction and
 * config managers, the root logger, and what the connection reports about the payment app (the
 * time the connection came up and the server time of its last message).
 */
internal class RenbezaClient internal constructor(val options: ClientOptions) : Client {

    override val clientOptions: ClientOptions get() = options

    override val log: MessageLogger = MessageLogger(options)

    /**
     * Logger of the callback and request statistics, at the stats options' level; null without
     * stats options.
     */
    val statLogger: Logger2? get() = options.statsOptions?.let { log.withLevel(it.logLevel) }

    private val runtime by lazy { AppOptionsImpl(options.application, log) }

    internal val requests = RequestRegistry<Action<*>>(this)

    override val clientManager: RenbezaClientManager = RenbezaClientManager(requests)

    override val transactionManager: TransactionManager = createManager(requests)

    override val configManager: ConfigManager = createConfigManager(requests)

    /** Server time of the payment app's last message, set by the connection. */
    @Volatile
    var serverTimestamp: ServerTimestamp? = null

    /** When the connection to the payment app came up (ms), set by the connection. */
    @Volatile
    var connectedAt: Long? = null

    fun runtime(): AppOptions = runtime

    val logger: MessageLogger get() = log

    /** Statistics of one kind of callback ("wait" or "exec"), limited by the stats options. */
    internal fun newStats(name: String): CallbackStatistics {
        val stats = options.statsOptions
        val limit = if (name == "wait") stats?.waitLimit else stats?.execLimit
        return CallbackStatistics(name, limit ?: Long.MAX_VALUE, null, statLogger)
    }

    /**
     * The connection reports new capabilities of the payment app: the client handler gets them on
     * the callback handler (callback 25).
     */
    internal fun onCapabilitiesChanged(connection: ClientConnection, capabilities: RenbezaCapabilities?) {
        val handler = options.clientHandler() ?: return
        if (capabilities != null) clientManager.jsCallback(this, CallbackIds.CALLBACK_ON_CAPABILITIES) { handler.onCapabilities(it, capabilities) }
    }

    override fun toString(): String = "RenbezaClient(${options.integrator})"
}
