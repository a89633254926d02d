package io.renbeza.client.meta.dispatch

import android.content.Context
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.RenbezaOnTargetApps
import io.renbeza.client.RenbezaOnTargetsCallback
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Request
import io.renbeza.client.domain.Integrator

/**
 * Holds the one current client of the process. A new client replaces the current one, which is
 * closed first; a closed client is no longer current.
 */
internal object ClientRegistry {

    private val lock = Any()

    @Volatile
    private var client: RenbezaClient? = null

    val currentClient: RenbezaClient? get() = client

    fun requireClient(): RenbezaClient = client ?: throw illegalStateOf("!client", null)

    fun getClientIfAllowed(): Client? = client

    /** Closes the current client, if any, and makes a new one with [options]. */
    fun newClient(options: ClientOptions): Client {
        client?.clientManager?.dispose()
        return clientWithOptions { options }
    }

    /** Makes the client for [options] the current one, in place of any current client. */
    fun clientWithOptions(options: () -> ClientOptions): RenbezaClient = synchronized(lock) {
        RenbezaClient(options()).also { client = it }
    }

    fun clientOrCreate(options: () -> ClientOptions): Client = synchronized(lock) {
        client ?: clientWithOptions(options)
    }

    /** The current client changed to [options] (it decides whether it must be replaced), or a new one. */
    fun withOptionsOrNew(options: ClientOptions): Client = client?.clientManager?.withOptions(options) ?: newClient(options)

    /**
     * Ends [client]: it stops being current, and its requests not yet final are aborted with the
     * [closeables] mask as detailed code. Returns those requests.
     */
    fun closeClient(client: RenbezaClient, closeables: Int): List<Request> {
        synchronized(lock) {
            if (this.client === client) this.client = null
        }
        val open = client.requests.requested().filter { !it.state.final }
        open.forEach { it.abort(closeables, "client closed", null) }
        return open
    }

    /**
     * Finds the payment apps the current client can reach, narrowed to [targetApps] or to the
     * white-label [label], lets [onTargets] choose the options for them (without it, the current
     * options aimed at the apps found), and delivers the client for those options.
     */
    fun createClientForTarget(context: Context, targetApps: Collection<RenbezaTargetApp>?, label: String?, onTargets: RenbezaOnTargetApps?, callback: CallerCallback<Client>) {
        val current = requireClient()
        current.clientManager.targets(CallerCallback<Set<RenbezaTargetApp>?> { apps, failure ->
            if (apps == null || failure != null) {
                callback(null, failure)
                return@CallerCallback
            }
            val found = apps.filter { app ->
                (targetApps == null || app in targetApps) && (label == null || app.name.endsWith(".$label"))
            }.toSet()
            val deliver = object : RenbezaOnTargetsCallback {
                override fun invoke(options: ClientOptions?) {
                    // No options: no integrator fitted the targets, so no client is made.
                    if (options == null) {
                        callback(null, null)
                        return
                    }
                    val made = try {
                        withOptionsOrNew(options)
                    } catch (e: Exception) {
                        callback(null, failureOf(e))
                        return
                    }
                    callback(made, null)
                }
            }
            if (onTargets != null) {
                onTargets.onTargets(context, found, deliver)
            } else {
                val i = current.options.integrator
                deliver(current.options.builder().integrator(Integrator(i.id, i.merchant, i.secret, i.environment, i.target, found, label ?: i.label)).build())
            }
        })
    }
}
